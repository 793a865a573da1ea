package PrilaTix;

/**
 * The op jiraadoListTables: a row per table script of the schema and for Issues (whose columns come from
 * jiraadoListColumns). Issues and the scripts with a write method are TABLEs, the read-only scripts VIEWs.
 */
public class ListTablesAction implements OperationInfo {

  @Override
  public void execute(RequestContext context) throws QueryException {
    ConnectionInfo connection = (ConnectionInfo)context.getAttribute("connection");
    addTable(context, connection, "Issues", "TABLE");
    for (String name : RsbSchemaRegistry.forJira().getTableNames()) {
      if (name.startsWith("SYS_")) {
        continue;
      }
      RsbScript script = RsbScript.load(name);
      boolean writable = script.hasMethod("POST") || script.hasMethod("MERGE") || script.hasMethod("DELETE");
      addTable(context, connection, script.getTitle(), writable ? "TABLE" : "VIEW");
    }
  }

  private static void addTable(RequestContext context, ConnectionInfo connection, String name, String type) throws QueryException {
    context.put("Id", name);
    context.put("TableName", name);
    context.put("CatalogName", connection.getCatalog());
    context.put("SchemaName", connection.getSchema());
    context.put("Type", type);
    context.addRow();
  }

  @Override
  public String describe() {
    return "<rsb:info desc='Lists the tables and views of JIRA.'></rsb:info>";
  }
}
