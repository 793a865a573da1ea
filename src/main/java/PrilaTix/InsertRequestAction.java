package PrilaTix;

/** The jiraadoInsert op: sends the JSON of the values written to the table's resource; the item JIRA returns is its row. */
public class InsertRequestAction extends JiraQueryBuilder implements OperationInfo {

    @Override
    public void execute(RequestContext ctx) throws QueryException {
        initialize(ctx);
        String body = buildUpdateJson(getFieldValues());

        settings.put("url",          restUrl + statementInfo.getText());
        settings.put("requesttype",  requestType());
        settings.put("postdata",     body);

        context.run(new JiraConnector(), settings);
    }

    protected String requestType() {
        return "POST";
    }

    @Override
    public String describe() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<rsb:info                     desc='Creates an item in JIRA.'>");
        buffer.append("<input name='*'               desc='The values of the columns of the new item.' />");
        buffer.append("<output name='*'              desc='The item created, with its id.' />");
        buffer.append("</rsb:info>");

        return buffer.toString();
    }
}
