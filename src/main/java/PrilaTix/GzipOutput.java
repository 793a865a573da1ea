/*
 * Supplies the DeflateOutput base with a JDK GZIPOutputStream that uses the buffer size the base
 * passes in.
 */
package PrilaTix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** Writes gzip data (RFC 1952). */
class GzipOutput extends DeflateOutput {
  GzipOutput(OutputStream wrapped) {
    super(wrapped);
  }

  @Override
  protected OutputStream open(OutputStream out, int size) throws IOException {
    return new GZIPOutputStream(out, size);
  }
}
