/*
 * Builds a parameterised WHERE clause that matches the current row by its key columns. The
 * constructor reads key names and the cursor's values once. Later cursor moves do not change them.
 * The first call to either getter builds the clause and the parameter list together. For keys id
 * and region the clause is "id=@id AND region=@region", with two parameters. Without key columns
 * both are empty.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

class WhereClauseBuilder extends Predicate {

    private ArrayList<Object> values = new ArrayList<Object>();
    private ArrayList<String> columnNames = new ArrayList<String>();
    private String whereClause;
    private List<ParameterValue> parameters;

    public WhereClauseBuilder(ResultCursor cursor, TdsColumn[] columns) throws DataException {
        for(int i=0; i < columns.length; i++) {
            if(columns[i].isKey) {
                columnNames.add(columns[i].name);
                // The value is taken by column index, so it must line up with the columns array.
                values.add(cursor.getValue(i));
            }
        }
    }

    @Override
    public String getWhereClause() {
        // buildClause sets both fields, so whichever getter runs first also prepares the other.
        if (whereClause == null) {
            buildClause();
        }
        return whereClause;
    }

    @Override
    public List<ParameterValue> getParameters() {
        if (parameters == null) {
            buildClause();
        }
        return parameters;
    }

    private void buildClause() {
        StringBuffer clause = new StringBuffer();
        List params = new ArrayList();
        for(int i=0; i < columnNames.size(); i++) {
            if (i!=0) {
                clause.append(" AND ");
            }
            String s = columnNames.get(i) + "=@" + columnNames.get(i);
            clause.append(s);
            params.add(new ParameterValue(columnNames.get(i), values.get(i)));
        }
        parameters = params;
        whereClause = clause.toString();
    }
}
