package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A write statement run through its table's script: the rsb:script block for the statement's kind (INSERT = POST,
 * UPDATE = MERGE, DELETE = DELETE), or Sys_Data's for a table without a script (Issues). A table whose script has no
 * such block is read-only. The result has a row per item written (for an insert the new item, with its id; empty when JIRA
 * returns nothing), so its row count is the affected row count, as CursorProcedure and QueryExecutor read it.
 */
public class SqlCommand {
  protected String commandType;
  private final ConnectionInfo connection;
  private AbstractJiraConnection session;

  public SqlCommand(ConnectionInfo info) {
    this.connection = info;
  }

  /**
   * The session is optional. Without one, nothing is logged.
   */
  public SqlCommand(AbstractJiraConnection session, ConnectionInfo info) throws Exception {
    this(info);
    this.session = session;
  }

  public ListResult execute(QueryStatement statement) throws QueryException {
    SqlCommandType type = kindOf(statement);
    // Only INSERT, UPDATE and DELETE map to a script method. Any other kind gets null and is
    // refused below as not supported.
    String method = type == SqlCommandType.INSERT ? "POST" : type == SqlCommandType.UPDATE ? "MERGE" : type == SqlCommandType.DELETE ? "DELETE" : null;
    String table = statement.getFrom().getName();
    RsbScript script = RsbScript.load(table + ".rsd");
    EntityMetadata inputs = new EntityMetadata();
    // With no script of its own, the table runs through sys_data.rsd, with the table name passed
    // in as the Table input.
    if (script == null) {
      script = RsbScript.load("sys_data.rsd");
      inputs.put("Table", table);
    }
    // Messages name the command (for example UPSERT) rather than the kind it runs as.
    String kind = (this.commandType == null) ? type.toString() : this.commandType;
    if (method == null || !script.hasMethod(method)) {
      throw new QueryException("Invalid Statement", "'{0}' statement is not supported.", kind);
    }
    if (this.session != null) {
      this.session.logMessage("Executing " + kind + ": " + statement.getQuery(), 2);
    }
    Hashtable<String, Object> attributes = new Hashtable<>();
    attributes.put("connection", this.connection);
    // When kindOf turned an UPSERT into an UPDATE, the statement is rebuilt with that type.
    // Otherwise it is passed on unchanged.
    attributes.put("query", (type == statement.getType()) ? statement : new QueryStatement(statement, statement.getQuery(), type));
    List<ColumnDefinition> rows = new ArrayList<>();
    for (ConfigSource row : script.run(method, inputs, attributes).getRows()) {
      rows.add(row);
    }
    if (rows.isEmpty()) {
      rows.add(new EntityMetadata()); // JIRA answered 204: the item written, with nothing returned
    }
    // The affected row count is the number of rows, which is at least 1.
    return new ListResult(rows, rows.size());
  }

  /** The kind the statement runs as: an UPSERT command runs an INSERT that gives the key as an UPDATE. */
  private SqlCommandType kindOf(QueryStatement statement) throws QueryException {
    // Only an UPSERT command given an INSERT statement is checked. Anything else keeps its own
    // type.
    if (!"UPSERT".equals(this.commandType) || statement.getType() != SqlCommandType.INSERT) {
      return statement.getType();
    }
    ColumnInfo2[] columns;
    try {
      columns = this.connection.getColumns(null, null, statement.getFrom().getName());
    } catch (QueryException e) {
      throw e;
    } catch (Exception e) {
      throw new QueryException("ExecuteException", CodedException.messageOf(e));
    }
    for (ColumnRef given : statement.getQuery().getColumns()) {
      for (ColumnInfo2 column : columns) {
        // Column names match case-insensitively. One given column that getColumns flags with
        // isReferenced is enough to run the statement as UPDATE.
        if (column.isReferenced() && column.getColumnName().equalsIgnoreCase(given.getName())) {
          return SqlCommandType.UPDATE;
        }
      }
    }
    return SqlCommandType.INSERT;
  }
}
