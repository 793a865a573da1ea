/*
 * Sends a DELETE request whose URL is restUrl followed by the statement text, through a new
 * JiraConnector using the shared settings, and describes itself as an rsb:info fragment that
 * accepts and returns any fields.
 */
package PrilaTix;

public class DeleteRequestAction extends JiraQueryBuilder implements OperationInfo {

    @Override
    public void execute(RequestContext ctx) throws QueryException {
        initialize(ctx);

        // Runs after initialize(ctx). The statement text is appended with no separator, so restUrl
        // and the text together must form the full path.
        settings.put("url",     restUrl + statementInfo.getText());
        settings.put("requesttype",  "DELETE");

        context.run(new JiraConnector(), settings);
    }

    @Override
    public String describe() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<rsb:info                     desc='Executes a request against JIRA.'>");
        buffer.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
        buffer.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
        buffer.append("</rsb:info>");

        return buffer.toString();
    }
}
