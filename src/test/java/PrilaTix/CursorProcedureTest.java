/*
 * Drives the cursor procedures directly and reads back what they write to an in-memory wire. Each
 * test calls open, fetch or update with positional RPC parameters, then tokens() splits the bytes
 * into TDS packets, joins their payloads and turns each token into one readable line. Column types
 * read from a full COLMETADATA token stay in the types field, so ROW tokens of later fetches are
 * decoded with the types from the cursor's open. The update test runs on its own stub so its
 * writes leave the rows other tests expect.
 */
package PrilaTix;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import jira.JiraStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The TDS cursor procedures, with the test in the listener's place: RPC parameters in, the response's tokens decoded. */
class CursorProcedureTest extends JiraStubFixture {
  static JiraConnection conn;
  /**
   * Collects every byte the session writes; tokens() empties it after each read.
   */
  final ByteArrayOutputStream wire = new ByteArrayOutputStream();
  /**
   * Type code and length of each column from the last full COLMETADATA, reused by every later ROW
   * token.
   */
  final List<int[]> types = new ArrayList<>();
  /**
   * Built per test instance after conn is open; the update test reuses its encoder for a second
   * session.
   */
  final SessionContext ctx = new SessionContext(51, conn, new RowCodec(new byte[] { 9, 4, (byte)0xD0, 0, 0x34 }, UTF_8), wire);

  @BeforeAll
  static void connect() throws Exception {
    conn = open("");
  }

  @AfterAll
  static void disconnect() throws Exception {
    conn.close();
  }

  /** Parameters sent by position, as a SQL Server client sends sp_cursoropen/sp_cursorfetch. */
  static RpcParam[] rpc(Object... values) {
    RpcParam[] params = new RpcParam[values.length];
    for (int i = 0; i < values.length; i++) {
      params[i] = new RpcParam(null, values[i]);
    }
    return params;
  }

  /** The tokens written since the last call, one line each; checks that only the last packet ends the message. */
  List<String> tokens() {
    byte[] w = wire.toByteArray();
    wire.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (int i = 0; i < w.length;) {
      // Bytes 2 and 3 of each 8-byte header hold the packet length, big-endian and including the
      // header; e.g. 0x00, 0x2A gives 42 bytes, 34 of them payload.
      int length = (w[i + 2] & 0xff) << 8 | (w[i + 3] & 0xff);
      // The status byte must be 1 on the packet that ends exactly at the buffer's end and 0 on
      // each one before it.
      assertEquals(i + length == w.length ? 1 : 0, w[i + 1], "EOM status");
      assertEquals(4, w[i]);
      payload.write(w, i + 8, length - 8);
      i += length;
    }
    // Values inside the payload are little-endian, unlike the length in the header.
    ByteBuffer b = ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    List<String> out = new ArrayList<>();
    while (b.hasRemaining()) {
      int token = b.get() & 0xff;
      StringBuilder s = new StringBuilder();
      switch (token) {
        case 0x81:
          int count = b.getShort() & 0xffff;
          // A count of 0xffff means no metadata follows; types keeps the previous columns and the
          // line reads just COLMETADATA, as after each fetch below.
          if (count != 0xffff) {
            types.clear();
            for (int i = 0; i < count; i++) {
              // Skips the 4-byte user type before the 2-byte flags.
              b.getInt();
              int flags = b.getShort();
              types.add(typeInfo(b));
              // A name gets ? when flag bit 1 is set and ! when bit 0x4000 is set, so Id?! has
              // both.
              s.append(i == 0 ? "" : ",").append(text(b, b.get() & 0xff)).append((flags & 1) != 0 ? "?" : "").append((flags & 0x4000) != 0 ? "!" : "");
            }
          }
          out.add("COLMETADATA " + s);
          break;
        case 0xA4:
          // Skips the total length; then come a part count and each part as a 2-byte length in
          // characters plus UTF-16 text, joined with dots.
          b.getShort();
          for (int n = b.get(), i = 0; i < n; i++) {
            s.append(i == 0 ? "" : ".").append(text(b, b.getShort()));
          }
          out.add("TABNAME " + s);
          break;
        case 0xA5:
          // A 2-byte byte count, then three bytes per column printed in decimal, so 1,1,8 2,1,8 is
          // two columns.
          for (int n = b.getShort(), i = 0; i < n; i++) {
            s.append(i % 3 == 0 ? " " : ",").append(b.get());
          }
          out.add("COLINFO" + s);
          break;
        case 0xD1:
          List<Object> row = new ArrayList<>();
          for (int[] t : types) {
            row.add(value(b, t));
          }
          out.add("ROW " + row);
          break;
        case 0x79:
          out.add("RETURNSTATUS " + b.getInt());
          break;
        case 0xAC:
          int ordinal = b.getShort();
          // Skips the parameter name at 2 bytes per character plus 7 bytes: status 1, user type 4
          // and flags 2; an unnamed value skips exactly 7.
          int skip = 2 * b.get() + 7;
          b.position(b.position() + skip);
          out.add("RETURNVALUE " + ordinal + "=" + value(b, typeInfo(b)));
          break;
        default:
          assertTrue(token == 0xFE || token == 0xFF, "token " + token + " after " + out);
          // Each DONE token is status, current command and an 8-byte row count, so the last number
          // on the line is the row count.
          out.add((token == 0xFE ? "DONEPROC " : "DONEINPROC ") + b.getShort() + " " + b.getShort() + " " + b.getLong());
      }
    }
    return out;
  }

  static String text(ByteBuffer b, int chars) {
    byte[] x = new byte[2 * chars];
    b.get(x);
    return new String(x, UTF_16LE);
  }

  /**
   * Returns {type code, length}; the two text types carry a 2-byte maximum length and then the
   * five-byte collation, which is skipped, and the others a 1-byte length.
   */
  static int[] typeInfo(ByteBuffer b) {
    int code = b.get() & 0xff;
    if (code == 0xE7 || code == 0xA7) {
      int length = b.getShort() & 0xffff;
      b.position(b.position() + 5);
      return new int[] { code, length };
    }
    return new int[] { code, b.get() };
  }

  static Object value(ByteBuffer b, int[] type) {
    if (type[0] == 0xE7 || type[0] == 0xA7) {
      int n = b.getShort() & 0xffff;
      // A length of 0xffff marks a null text value, while the other types use 0 below.
      if (n == 0xffff) return null;
      byte[] x = new byte[n];
      b.get(x);
      return new String(x, type[0] == 0xE7 ? UTF_16LE : UTF_8);
    }
    int n = b.get();
    if (n == 0) return null;
    switch (type[0]) {
      case 0x6D:
        return n == 4 ? (double)b.getFloat() : b.getDouble();
      case 0x6F:
        // Days since 1900-01-01, then 1/300-second ticks turned into nanoseconds: 300 ticks give
        // 300 × 10,000,000 / 3 = 1,000,000,000 ns, one second.
        return LocalDate.of(1900, 1, 1).plusDays(b.getInt()).atStartOfDay().plusNanos(b.getInt() * 10_000_000L / 3);
      case 0x68:
        return b.get() != 0;
      default:
        // Integers by width: 1 byte unsigned, then 2, 4 and otherwise 8 bytes signed.
        return n == 1 ? b.get() & 0xff : n == 2 ? b.getShort() : n == 4 ? b.getInt() : b.getLong();
    }
  }

  @Test
  void openMoreThanFiveParametersOrAnUnknownDatabaseFails() {
    ProcedureException e = assertThrows(ProcedureException.class,
        () -> new CursorProcedure(ctx, rpc(null, "SELECT Key FROM Issues WHERE Key = @k", 4, 1, 0, "@k nvarchar(10)")));
    assertEquals(16, e.getCode());
    assertEquals("Parameters are invalid.", e.getMessage());
    // A database part other than the connection's is reported by its name.
    e = assertThrows(ProcedureException.class, () -> new CursorProcedure(ctx, rpc(null, "SELECT Key FROM Other.JIRA.Issues", 4, 1, 0)));
    assertEquals("The database 'Other' doesn't exist.", e.getMessage());
  }

  @Test
  void closeEndsTheProcedure() throws Exception {
    // close on a cursor that was never opened still writes a return status and a DONEPROC.
    CursorProcedure cursor = new CursorProcedure(ctx, rpc(null, "SELECT Key, Summary FROM Issues", 0x20004, 4, 0));
    cursor.close();
    assertEquals(List.of("RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
  }

  CursorProcedure open(String sql, int scrollopt) throws Exception {
    CursorProcedure cursor = new CursorProcedure(ctx, rpc(null, sql, scrollopt, 4, 0));
    cursor.open();
    return cursor;
  }

  @Test
  void openWritesTheColumnsAndReturnsTheHandle() throws Exception {
    CursorProcedure cursor = open("SELECT Key, Summary FROM Issues", 0x20004);
    // The open response lists the selected columns plus a trailing ROWSTAT column, then the return
    // values with the handle first.
    assertEquals(List.of("COLMETADATA Key?,Summary?,ROWSTAT", "TABNAME Issues", "COLINFO 1,1,8 2,1,8 3,0,20", "DONEINPROC 17 193 0",
        "RETURNSTATUS 0", "RETURNVALUE 0=" + cursor.getHandle(), "RETURNVALUE 2=2", "RETURNVALUE 3=4", "RETURNVALUE 4=2147483647",
        "DONEPROC 0 224 0"), tokens());
    CursorProcedure all = open("SELECT * FROM Issues", 0x10004);
    List<String> t = tokens();
    int included = 0;
    for (ColumnInfo2 c : conn.getColumns(null, null, "Issues")) {
      included += c.isIncluded() ? 1 : 0;
    }
    // Each included column plus ROWSTAT is one comma-separated entry in the first line; the names
    // hold no commas.
    assertEquals(included + 1, t.get(0).split(",").length, t.get(0));
    assertTrue(t.get(0).startsWith("COLMETADATA Id?!,Key?,"), t.get(0));
    // The slot that held 2 for the other scroll option holds 1 here.
    assertEquals("RETURNVALUE 2=1", t.get(6));
    assertNotEquals(cursor.getHandle(), all.getHandle());
    // Asks for 8 rows from row 1: COLMETADATA, 8 ROW lines, DONEINPROC, RETURNSTATUS and DONEPROC
    // make 12 lines.
    all.fetchPage(rpc(all.getHandle(), 0x10, 1, 8), true);
    t = tokens();
    assertEquals(12, t.size());
    String row = t.get(1);
    assertTrue(row.startsWith("ROW [10001, P-1, 10000, Bug, 10800, ") && row.contains(", true, 2024-01-02T09:00, ") && row.endsWith(", 1]"), row);
  }

  @Test
  void fetchReturnsPagesOfRows() throws Exception {
    CursorProcedure cursor = open("SELECT Key, Summary FROM Issues", 0x20004);
    // Reading the open response first fills types with Key, Summary and ROWSTAT for the fetches
    // below.
    tokens();
    cursor.fetchPage(rpc(cursor.getHandle(), 0x10, 1, 3), true);
    assertEquals(List.of("COLMETADATA ", "ROW [P-1, Login fails with SSO, 1]", "ROW [P-2, Write release notes, 1]", "ROW [P-3, Dark mode, 1]",
        "DONEINPROC 17 193 3", "RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
    // Starting at row 7 and asking for 3 gives only 2 rows, since the data holds 8.
    cursor.fetchPage(rpc(cursor.getHandle(), 0x10, 7, 3), true);
    assertEquals(List.of("COLMETADATA ", "ROW [Q-3, Pagination for search, 1]", "ROW [R-1, Evaluate vector databases, 1]",
        "DONEINPROC 17 193 2", "RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
    // Fetch type 1 returns the first row.
    cursor.fetch(rpc(cursor.getHandle(), 1));
    assertEquals(List.of("COLMETADATA ", "ROW [P-1, Login fails with SSO, 1]", "DONEINPROC 17 193 1", "RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
    // Fetch type 0x100 returns no rows, only the two return values shown.
    cursor.fetchPage(rpc(cursor.getHandle(), 0x100, 4, 2), true);
    assertEquals(List.of("DONEINPROC 17 193 0", "RETURNSTATUS 0", "RETURNVALUE 0=4", "RETURNVALUE 1=2", "DONEPROC 0 224 0"), tokens());
    ProcedureException e = assertThrows(ProcedureException.class, () -> cursor.fetchPage(rpc(cursor.getHandle(), 0x20, 1, 1), true));
    assertEquals("Not support TDS Exception", e.getMessage());
  }

  @Test
  void textReturnValueCarriesTheSessionCollation() {
    TdsPacketBuffer buf = new TdsPacketBuffer();
    // Writes a VARCHAR return value with the session's encoder and frames it by hand as one
    // packet: type 4, status 1 and the length in the low byte.
    PacketWriter.writeReturnValue(buf, 51, (short)1, null, (byte)1, 0, (short)0, TypeInfo.of((short)java.sql.Types.VARCHAR), ctx.getEncoder(), "abc");
    byte[] b = buf.toBytes();
    wire.write(new byte[] { 4, 1, 0, (byte)(b.length + 8), 0, 0, 0, 0 }, 0, 8);
    wire.write(b, 0, b.length);
    assertEquals(List.of("RETURNVALUE 1=abc"), tokens());
  }

  @Test
  void positionedUpdateAndInsertChangeJira() throws Exception {
    // Its own stub, so the writes here leave the shared data the other tests read untouched.
    JiraStub own = JiraStub.start(0, Path.of("stubs/jira/data.json"));
    JiraConnection c = new JiraConnection("Url=http://127.0.0.1:" + own.port() + ";User=admin;Password=secret");
    c.open();
    SessionContext session = new SessionContext(52, c, ctx.getEncoder(), wire);
    CursorProcedure cursor = new CursorProcedure(session, rpc(null, "SELECT Key, Summary FROM Issues", 0x20004, 4, 0));
    cursor.open();
    tokens();
    // The fetch buffer now holds only row 2, P-2, so row 1 in the update below means issue 10002.
    cursor.fetchPage(rpc(cursor.getHandle(), 0x10, 2, 1), true);
    tokens();
    RpcParam[] update = rpc(cursor.getHandle(), 0x21, 1, "Issues", "Release notes v2");
    // Columns to change are named parameters after the table name; the value at position 2 is the
    // row within the last fetch buffer.
    update[4].name = "@Summary";
    cursor.cursorUpdate(update);
    assertEquals(List.of("DONEINPROC 17 195 1", "RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
    assertTrue(own.requests().contains("PUT /rest/api/2/issue/10002"), own.requests().toString());
    // Operation 4 inserts; afterwards the full fetch finds 9 rows, one more than before.
    RpcParam[] insert = rpc(cursor.getHandle(), 4, 0, "Issues", "Audit log", "P", "Task");
    insert[4].name = "@Summary";
    insert[5].name = "@ProjectKey";
    insert[6].name = "@IssueTypeName";
    cursor.cursorUpdate(insert);
    assertEquals(List.of("DONEINPROC 17 195 1", "RETURNSTATUS 0", "DONEPROC 0 224 0"), tokens());
    cursor.fetchPage(rpc(cursor.getHandle(), 0x10, 1, 20), true);
    List<String> rows = tokens();
    // Index 0 is COLMETADATA, so the changed P-2 is the second row and the DONEINPROC after the
    // ninth row sits at index 10.
    assertEquals("ROW [P-2, Release notes v2, 1]", rows.get(2));
    assertEquals("DONEINPROC 17 193 9", rows.get(10));
    CursorProcedure unfetched = new CursorProcedure(session, rpc(null, "SELECT Id, Summary FROM Issues", 0x20004, 4, 0));
    // The update array is reused and changed in place, so it keeps @Summary and the table name for
    // every later call.
    update[2].value = 2;
    // This cursor was never opened or fetched; row 2 still reads the first row, as the request for
    // 10001 shows, so P-1 changes.
    unfetched.cursorUpdate(update);
    assertEquals("DONEINPROC 17 195 1", tokens().get(0));
    assertTrue(own.requests().contains("PUT /rest/api/2/issue/10001"), "an unfetched row is read first: the first one here");
    CursorProcedure first = new CursorProcedure(session, rpc(null, "SELECT Key, Summary FROM Issues", 0x20004, 4, 0));
    first.open();
    tokens();
    first.fetch(rpc(first.getHandle(), 1));
    assertEquals("ROW [P-1, Release notes v2, 1]", tokens().get(1));
    update[4].value = "SSO login fixed";
    update[2].value = 1;
    first.cursorUpdate(update);
    assertEquals("DONEINPROC 17 195 1", tokens().get(0), "FETCH FIRST keeps the key columns");
    String read = "SELECT Summary FROM Issues WHERE Key = 'P-1'";
    assertEquals("[[SSO login fixed]]", SelectTest.rows(c, read).toString());
    update[4].value = "SSO login v2";
    update[2].value = 2;
    // Another fresh, unopened cursor asked for row 2 again updates P-1.
    new CursorProcedure(session, rpc(null, "SELECT Key, Summary FROM Issues", 0x20004, 4, 0)).cursorUpdate(update);
    assertEquals("DONEINPROC 17 195 1", tokens().get(0), "so does reading an unfetched row");
    assertEquals("[[SSO login v2]]", SelectTest.rows(c, read).toString());
    update[4].value = "Dark mode v2";
    update[2].value = 3;
    // This cursor's last fetch covered rows 1 to 20, so row 3 of its buffer is P-3.
    cursor.cursorUpdate(update);
    assertEquals("DONEINPROC 17 195 1", tokens().get(0));
    assertEquals("[[Dark mode v2]]", SelectTest.rows(c, "SELECT Summary FROM Issues WHERE Key = 'P-3'").toString(), "row 3 of the fetch buffer");
    c.close();
    own.stop();
  }
}
