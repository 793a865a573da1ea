package PrilaTix;

/** The op jiraadoTestConnection: asks JIRA for the signed-in user, which fails on a wrong url or credentials. */
public class TestConnectionAction extends JiraQueryBuilder implements OperationInfo {

  @Override
  public void execute(RequestContext ctx) throws QueryException {
    initialize(ctx);

    settings.put("url", restUrl + "myself");
    settings.put("requesttype", "GET");

    context.run(new JiraConnector(), settings);
  }

  @Override
  public String describe() {
    return "<rsb:info desc='Tests the connection to JIRA.'></rsb:info>";
  }
}
