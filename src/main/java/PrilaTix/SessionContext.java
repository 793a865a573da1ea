package PrilaTix;

import java.io.OutputStream;

/** A client's TDS session as its procedures see it: its id, the connection of its database, its row encoder and output. */
public class SessionContext {
  private final long sessionId;
  private final AbstractJiraConnection connection;
  private final RowCodec encoder;
  private final OutputStream output;

  public SessionContext(long sessionId, AbstractJiraConnection connection, RowCodec encoder, OutputStream output) {
    this.sessionId = sessionId;
    this.connection = connection;
    this.encoder = encoder;
    this.output = output;
  }

  public long getSessionId() {
    return this.sessionId;
  }

  /** The connection serving a catalog (the session's own when none is named), or null when it has no such database. */
  public AbstractJiraConnection getConnection(String catalog) {
    return catalog == null || catalog.equalsIgnoreCase(this.connection.getCatalog()) ? this.connection : null;
  }

  public RowCodec getEncoder() {
    return this.encoder;
  }

  public OutputStream getOutput() {
    return this.output;
  }
}
