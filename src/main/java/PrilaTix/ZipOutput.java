/*
 * Overrides open with a JDK DeflaterOutputStream whose default Deflater writes zlib's header and
 * checksum around the deflate data.
 */
package PrilaTix;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/** Writes zlib data (RFC 1950). */
class ZipOutput extends DeflateOutput {
  ZipOutput(OutputStream wrapped) {
    super(wrapped);
  }

  @Override
  protected OutputStream open(OutputStream out, int size) {
    return new DeflaterOutputStream(out, new java.util.zip.Deflater(), size);
  }
}
