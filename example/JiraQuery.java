import PrilaTix.ColumnInfo2;
import PrilaTix.DataStatement;
import PrilaTix.JiraConnection;
import PrilaTix.ParameterValue;
import PrilaTix.ResultSet2;
import PrilaTix.TableInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a JIRA connection from the connection string given. With no statement it prints each table and view with its
 * columns; with one it runs the statements given (separated by ';') and prints, for each, a header line and the rows
 * (for an INSERT the new item), or, for a statement that gives no columns, the affected row count.
 */
public class JiraQuery {
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: JiraQuery \"Url=http://host:port;User=...;Password=...\" [\"SELECT ...\"]");
      System.exit(2);
    }
    JiraConnection connection = new JiraConnection(args[0]);
    connection.open();
    try {
      if (args.length < 2) {
        for (TableInfo[] list : new TableInfo[][] { connection.getTables(null, null), connection.getViews(null, null) }) {
          for (TableInfo table : list) {
            System.out.println(table.getType() + " " + table.getName());
            for (ColumnInfo2 column : connection.getColumns(null, null, table.getName())) {
              System.out.println("  " + column.getColumnName() + " " + column.getTypeName() + (column.isReferenced() ? " KEY" : "")
                  + (column.getReference() != null ? " -> " + column.getReference() : ""));
            }
          }
        }
        return;
      }
      List<ParameterValue> parameters = new ArrayList<>();
      DataStatement statements = new DataStatement(connection, args[1], parameters);
      while (statements.moveNext()) {
        ResultSet2 rows = statements.getCurrentQuery().execute(parameters);
        ColumnInfo2[] columns = rows.getColumns();
        if (columns.length == 0) {
          System.out.println(rows.getUpdateCount() + " row(s) affected.");
          continue;
        }
        StringBuilder line = new StringBuilder();
        for (ColumnInfo2 column : columns) {
          line.append(line.length() > 0 ? " | " : "").append(column.getColumnName());
        }
        System.out.println(line);
        while (rows.next()) {
          line.setLength(0);
          for (int i = 0; i < columns.length; i++) {
            line.append(i > 0 ? " | " : "").append(rows.getValue(i));
          }
          System.out.println(line);
        }
      }
    } finally {
      connection.close();
    }
  }
}
