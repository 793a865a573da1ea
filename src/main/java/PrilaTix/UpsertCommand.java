/*
 * SqlCommand variant whose two constructors, with or without a session, each set the command type
 * to UPSERT after the superclass setup.
 */
package PrilaTix;

public class UpsertCommand extends SqlCommand {
    public UpsertCommand(ConnectionInfo info) {
        super(info);
        this.commandType = "UPSERT";
    }

    public UpsertCommand(AbstractJiraConnection session, ConnectionInfo info) throws Exception {
        super(session, info);
        this.commandType = "UPSERT";
    }
}
