/*
 * Turns the rows held in the session state into a query result. It looks up metadata for the
 * stored query name and builds a SELECT of the selectable columns only. It sets that statement and
 * binds it through a SchemaTableSource over the same metadata. Then it copies each row's values
 * for the bound columns into a RowBuilder. With no session state it returns null; with an empty
 * query name it returns a result with no rows.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class TableQueryCursor extends PreparedQuery {
  public TableQueryCursor(AbstractJiraConnection session) {
    this.session = session;
  }
  
  @Override
  protected ResultSet2 createResult() throws Exception {
    return null;
  }
  
  @Override
  public ResultSet2 execute(List<ParameterValue> parameters) throws Exception {
    ResultFetcher sessionState = session.getSessionState();
    if (sessionState == null)
      return null;
    
    List<ColumnDefinition> resultRows = new ArrayList<ColumnDefinition>();
    String queryName = sessionState.getQueryName();
    if (!StringUtil.isEmpty(queryName)) {
      // Setup the query against the specified query name.
      QueryStatement schemaQuery = QueryStatement.parse("SELECT * FROM [" + queryName + "]");
      // Metadata comes from the column lookup for a SELECT * on the query name, keyed by that name
      // in lower case.
      Hashtable<String, TableMetadata> schema = session.getReferenceColumns(schemaQuery.getQuery());
      TableMetadata metaTable = schema.get(queryName.toLowerCase());
      StringBuilder selectedColumns = new StringBuilder();
      for (int i = 0; i < metaTable.size(); i++) {
        if (metaTable.isSelectable(i)) {
          if (selectedColumns.length() > 0)
            selectedColumns.append(", ");
          // Column labels are bracket-quoted and comma-joined, for example [Key], [Summary].
          selectedColumns.append("[").append(metaTable.getColumnLabel(i)).append("]");
        }
      }
      
      // Select only the selectable columns of the cursor table.
      String queryStr = "SELECT " + selectedColumns.toString() + " FROM [" + queryName + "] ";
      QueryStatement statement = QueryStatement.parse(queryStr);
      setStatement(statement);

      Hashtable<String, TableMetadata> schemas = new Hashtable<String, TableMetadata>();
      schemas.put(queryName.toLowerCase(), metaTable);
      TableResult table = new TableResult(session, null, 
          null, null, queryName, schemas);
      
      jiraService.getStatementNode().setResultTable(table);
            
      List<ColumnDefinition> rows = sessionState.getRows();
      ((SelectBase)jiraService.getStatementNode()).accept(new SchemaTableSource(queryName, rows, metaTable));
      if (rows != null) {
        for (ColumnDefinition row : rows) {
          EntityMetadata group = new EntityMetadata();
          RowBuilder rowBuilder = new RowBuilder(group);
          rowBuilder.setReady(true);
          for (ColumnRef columnInfo : jiraService.getStatementNode().getColumns()) {
            String attr = columnInfo.getName();
            // Values are read from the stored row by column name; the name is passed as it is.
            rowBuilder.put(attr, row.get(attr));
          }
          resultRows.add(rowBuilder);
        }
      }
    }
    
    try {
      return new QueryResultSet(resultRows, jiraService.getStatementNode(), session, this);
    } catch (Exception tex) {
      // A failure to build the result set is logged, and the method then returns null.
      session.logMessage(CryptoException.messageOf(tex), 0);
    }
    
    return null;
  }
}
