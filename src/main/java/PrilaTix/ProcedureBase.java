package PrilaTix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** A system procedure answered over TDS: runs statements on the session's connection and sends the response packets. */
public abstract class ProcedureBase {
  /**
   * Each 4096-byte TDS packet carries an 8-byte header, which leaves 4088 bytes of data.
   */
  private static final int PACKET_DATA = 4096 - 8;
  protected int[] columnTypes;
  protected int[] columnFlags;
  protected int[] columnLengths;
  protected int[] columnScales;
  private int packetId;

  public abstract void execute(SessionContext ctx, QueryStatement stmt, Object[] parameters) throws ProcedureException;

  /** Sends the buffered tokens in packets of the given type (the last one ends the message when last is set) and empties the buffer. */
  protected void sendPacket(SessionContext ctx, short type, TdsPacketBuffer buf, boolean last) throws ProcedureException {
    byte[] data = buf.toBytes();
    buf.reset();
    send(ctx, type, data, 0, data.length, last);
  }

  /** Sends the full packets the tokens after offset make; the bytes before offset and the rest stay buffered. */
  protected void sendPacketWithOffset(SessionContext ctx, short type, TdsPacketBuffer buf, int offset) throws ProcedureException {
    byte[] data = buf.toBytes();
    // Only whole packets are sent. E.g. 10000 bytes after offset give 2 packets (8176 bytes), and
    // 1824 bytes stay buffered.
    int full = (data.length - offset) / PACKET_DATA * PACKET_DATA;
    // With less than one packet after offset, nothing is sent and the buffer is left as it was.
    if (full == 0) return;
    send(ctx, type, data, offset, offset + full, false);
    buf.reset();
    // The bytes before offset go back first and the unsent tail after them, so their order is
    // kept.
    buf.writeBytes(Arrays.copyOfRange(data, 0, offset));
    buf.writeBytes(Arrays.copyOfRange(data, offset + full, data.length));
  }

  private void send(SessionContext ctx, short type, byte[] data, int from, int to, boolean last) throws ProcedureException {
    OutputStream out = ctx.getOutput();
    try {
      // do/while sends at least one packet, so an empty message with last set still goes out as a
      // header-only packet that ends it.
      do {
        int n = Math.min(PACKET_DATA, to - from);
        // Only the final packet of a last send carries status 1 (end of message).
        boolean end = last && from + n == to;
        int length = n + 8;
        long spid = ctx.getSessionId();
        // Header layout: type, status, length including the header (big-endian), the session id in
        // two bytes, packet id (only its low byte), and window 0.
        out.write(new byte[]{(byte)type, (byte)(end ? 1 : 0), (byte)(length >> 8), (byte)length, (byte)(spid >> 8), (byte)spid, (byte)(++this.packetId), 0});
        out.write(data, from, n);
        from += n;
      } while (from < to);
      out.flush();
    }
    catch (IOException ex) {
      throw new ProcedureException(0, CodedException.messageOf(ex));
    }
    // Packet numbering starts again for the next message.
    if (last) {
      this.packetId = 0;
    }
  }

  /** Runs a statement on the connection and opens a cursor over its rows; params are its parameter values, if any. */
  @SuppressWarnings("unchecked")
  protected CursorResult openCursor(SessionContext ctx, QueryStatement stmt, int mode, AbstractJiraConnection connection, Object params) throws Exception {
    PreparedQueryImpl query = new PreparedQueryImpl(connection, stmt);
    query.setMode(mode);
    // A null params value is allowed; execute treats it as an empty list.
    return new CursorResult(query.execute((List<ParameterValue>)params), stmt.getQuery().getFrom());
  }

  protected PreparedQuery openPrepared(AbstractJiraConnection connection, int mode, String sql) throws QueryException {
    PreparedQuery query = new StatementFactory().createQuery(connection, mode, sql);
    query.setMode(mode);
    return query;
  }

  /** COLMETADATA for the columns of a cursor; their types, flags, lengths and scales are kept for the rows. */
  protected void writeRows(SessionContext ctx, FromClause key, TdsColumn[] columns, TdsPacketBuffer buf) {
    int count = columns.length;
    this.columnTypes = new int[count];
    this.columnFlags = new int[count];
    this.columnLengths = new int[count];
    this.columnScales = new int[count];
    // COLMETADATA token followed by a two-byte column count.
    buf.writeByte(0x81);
    buf.writeShort(count);
    for (int i = 0; i < count; ++i) {
      TdsColumn column = columns[i];
      this.columnTypes[i] = column.typeCode;
      // 0x01 marks a nullable column and 0x4000 a key column. The kept flags match the ones
      // written.
      this.columnFlags[i] = (column.nullable ? 0x01 : 0) | (column.isKey ? 0x4000 : 0);
      this.columnLengths[i] = column.length;
      this.columnScales[i] = column.scale;
      // The user type is always 0.
      buf.writeInt(0);
      buf.writeShort(this.columnFlags[i]);
      PacketWriter.writeType(buf, column.typeCode, column.length, ctx.getEncoder());
      byte[] name = column.name.getBytes(StandardCharsets.UTF_16LE);
      // The name length is one byte counting UTF-16 code units, not bytes.
      buf.writeByte(name.length / 2);
      buf.writeBytes(name);
    }
  }
}
