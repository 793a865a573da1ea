/*
 * Checks that the buffering input stream pulls bytes from a callback source until that source
 * returns 0, and that it fails with code 105 when it has no source. It also checks that the buffer
 * wrapper passes written bytes, events and the end call to its listener in a fixed order.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BufferTest {

  @Test
  void streamReadsChannelUntilItEnds() throws Exception {
    byte[][] blocks = { "ab".getBytes(), "c".getBytes() };
    // A one-element array lets the lambda advance its block index, because a captured local must
    // be effectively final.
    int[] next = { 0 };
    BufferingInputStream in = new BufferingInputStream((buf, max) -> {
      // Returning 0 once both blocks are handed out ends the channel, and the stream then reports
      // -1.
      if (next[0] == blocks.length) {
        return 0;
      }
      byte[] b = blocks[next[0]++];
      System.arraycopy(b, 0, buf, 0, b.length);
      return b.length;
    });
    assertEquals('a', in.read());
    byte[] rest = new byte[10];
    // The read into ten bytes yields 2 bytes: the 'b' left from the first block, then the 'c' from
    // the second.
    assertEquals(2, in.read(rest));
    assertEquals("bc", new String(rest, 0, 2));
    assertEquals(-1, in.read());
  }

  @Test
  void streamWithoutSourceFails() {
    AsnException e = assertThrows(AsnException.class, () -> new BufferingInputStream(null).read());
    assertEquals(105, e.getCode());
  }

  @Test
  void wrapperRelaysDataAndEventsToListener() {
    List<String> events = new ArrayList<>();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    BufferWrapper w = new BufferWrapper(new BufferListener() {
      public void onData(byte[] d, String label, int count) {
        data.writeBytes(d);
        events.add("data " + label + " " + count);
      }

      public void onEvent(int id, String message) {
        events.add("event " + id);
      }

      public void onEnd() {
        events.add("end");
      }
    });
    w.setLabel("L");
    w.setFlag(true);
    assertTrue(w.isFlagSet());
    w.setFlag(false);
    w.setText("hé");
    // "hé" takes three bytes in UTF-8, 0x68 then 0xC3 0xA9, and the flush hands exactly those
    // bytes to onData.
    assertEquals(3, w.getSize());
    w.flush();
    assertArrayEquals(new byte[] { 0x68, (byte) 0xC3, (byte) 0xA9 }, data.toByteArray());
    w.setBytes(new byte[] { 1, 2 });
    w.reset();
    w.write(new byte[] { 3 });
    w.close();
    assertFalse(w.isOpen());
    // There are two data deliveries labelled L with count 1, one event with id 1, and the end call
    // last.
    assertEquals(List.of("data L 1", "event 1", "data L 1", "end"), events);
  }
}
