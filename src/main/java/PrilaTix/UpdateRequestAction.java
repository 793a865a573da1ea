package PrilaTix;

/** The jiraadoUpdate op: PUTs the JSON of the values written to the item's resource. */
public class UpdateRequestAction extends InsertRequestAction {

    @Override
    protected String requestType() {
        return "PUT";
    }

    @Override
    public String describe() {
        return "<rsb:info desc='Updates an item in JIRA.'><input name='*' desc='The key of the item and the values to set.' /></rsb:info>";
    }
}
