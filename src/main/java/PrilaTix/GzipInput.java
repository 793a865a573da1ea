/*
 * Supplies the DeflateInput base with a JDK GZIPInputStream, so the base reads gzip-framed data.
 */
package PrilaTix;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads gzip data (RFC 1952). */
class GzipInput extends DeflateInput {
  GzipInput(InputStream wrapped) throws IOException {
    super(wrapped);
  }

  @Override
  protected InputStream open(InputStream in) throws IOException {
    return new GZIPInputStream(in);
  }
}
