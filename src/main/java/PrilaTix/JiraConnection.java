package PrilaTix;

/** A connection to JIRA, made from a connection string such as "Url=http://host:8080;User=admin;Password=secret". */
public class JiraConnection extends AbstractJiraConnection {
  public JiraConnection() {
    super();
  }

  public JiraConnection(String connectionString) {
    super(connectionString);
  }

  @Override
  public SqlDialect getDialect() {
    return SqlDialect.getInstance();
  }
}
