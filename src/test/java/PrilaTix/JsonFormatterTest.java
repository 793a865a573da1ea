/*
 * Drives JsonFormatter through its full call order: setWriter, writeHeader, writeData once per
 * row, then writeFooter. It uses a two-column operation and compares the text written. The
 * expected output shows each row as an array of strings and the column names lowercased. An empty
 * declared type is reported as "string", and the callback name wraps the object when one is set.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class JsonFormatterTest {

  private static String format(String callback) throws QueryException {
    OperationXml op = new OperationXml("items");
    op.outputs.add(new SchemaColumn("Id", "int"));
    op.outputs.add(new SchemaColumn("name", ""));
    ConnectionConfig cfg = new ConnectionConfig();
    cfg.state.containers.push(new OperationScope(op));
    cfg.state.callback = callback;
    EntityMetadata row = new EntityMetadata();
    row.setAttribute("id", "1");
    row.setAttribute("name", "a\"b");
    JsonFormatter f = new JsonFormatter();
    StringWriter out = new StringWriter();
    f.setWriter(out);
    f.writeHeader(cfg);
    f.writeData(cfg, row);
    f.writeData(cfg, row);
    f.writeFooter(cfg);
    return out.toString();
  }

  @Test
  void callbackWrapsTheJson() throws Exception {
    // "c<b>" comes out as cb, so the angle brackets are dropped from the callback name.
    assertEquals("cb({\"data\":[[\"1\",\"a\\\"b\"],[\"1\",\"a\\\"b\"]],\"columnnames\":[\"id\",\"name\"],"
        + "\"columntypes\":[\"int\",\"string\"]})", format("c<b>"));
  }

  @Test
  void noCallbackGivesPlainJson() throws Exception {
    assertEquals("{\"data\":[[\"1\",\"a\\\"b\"],[\"1\",\"a\\\"b\"]],\"columnnames\":[\"id\",\"name\"],"
        + "\"columntypes\":[\"int\",\"string\"]}", format(null));
  }
}
