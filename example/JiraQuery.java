import PrilaTix.ColumnInfo2;
import PrilaTix.JiraConnection;
import PrilaTix.TableInfo;

/** Opens a JIRA connection from the connection string given and prints each table and view with its columns. */
public class JiraQuery {
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: JiraQuery \"Url=http://host:port;User=...;Password=...\"");
      System.exit(2);
    }
    JiraConnection connection = new JiraConnection(args[0]);
    connection.open();
    try {
      for (TableInfo[] list : new TableInfo[][] { connection.getTables(null, null), connection.getViews(null, null) }) {
        for (TableInfo table : list) {
          System.out.println(table.getType() + " " + table.getName());
          for (ColumnInfo2 column : connection.getColumns(null, null, table.getName())) {
            System.out.println("  " + column.getColumnName() + " " + column.getTypeName() + (column.isReferenced() ? " KEY" : "")
                + (column.getReference() != null ? " -> " + column.getReference() : ""));
          }
        }
      }
    } finally {
      connection.close();
    }
  }
}
