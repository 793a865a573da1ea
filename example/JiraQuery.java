import PrilaTix.ColumnInfo2;
import PrilaTix.JiraConnection;
import PrilaTix.ParameterValue;
import PrilaTix.ResultSet2;
import PrilaTix.StatementFactory;
import java.util.ArrayList;

/**
 * Opens a JIRA connection from the connection string given, runs the statement given and prints a header line and the
 * rows (for an INSERT the new item), then for an INSERT, UPDATE or DELETE the affected row count.
 */
public class JiraQuery {
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: JiraQuery \"Url=http://host:port;User=...;Password=...\" \"SELECT ...\"");
      System.exit(2);
    }
    JiraConnection connection = new JiraConnection(args[0]);
    connection.open();
    try {
      ResultSet2 rows = new StatementFactory().createQuery(connection, 1, args[1]).execute(new ArrayList<ParameterValue>());
      ColumnInfo2[] columns = rows.getColumns();
      StringBuilder line = new StringBuilder();
      for (ColumnInfo2 column : columns) {
        line.append(line.length() > 0 ? " | " : "").append(column.getColumnName());
      }
      if (columns.length > 0) {
        System.out.println(line);
        while (rows.next()) {
          line.setLength(0);
          for (int i = 0; i < columns.length; i++) {
            line.append(i > 0 ? " | " : "").append(rows.getValue(i));
          }
          System.out.println(line);
        }
      }
      if (rows.getUpdateCount() >= 0) {
        System.out.println(rows.getUpdateCount() + " row(s) affected.");
      }
    } finally {
      connection.close();
    }
  }
}
