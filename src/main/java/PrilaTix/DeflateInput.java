/*
 * Decodes deflate data lazily: the first read opens the decoder over the wrapped input, and later
 * reads go through it. The decoder sees the wrapped stream behind a filter whose close does
 * nothing. Closing the decoder therefore leaves the wrapped stream open unless
 * setCloseWrapped(true) was called before close.
 */
package PrilaTix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Reads raw deflate data (RFC 1951) from the wrapped stream, which it closes only when told. */
class DeflateInput extends InputStream {
  protected final InputStream wrapped;
  private InputStream inflated;
  private boolean closeWrapped;

  DeflateInput(InputStream wrapped) throws IOException {
    this.wrapped = wrapped;
  }

  void setCloseWrapped(boolean closeWrapped) {
    this.closeWrapped = closeWrapped;
  }

  /** The decoding stream over {@code in}; subclasses read other formats. */
  protected InputStream open(InputStream in) throws IOException {
    // Inflater(true) expects no zlib header or checksum, only raw deflate blocks.
    return new InflaterInputStream(in, new Inflater(true));
  }

  private InputStream inflated() throws IOException {
    if (inflated == null) {
      inflated = open(new FilterInputStream(wrapped) {
        @Override
        public void close() {
        }
      });
    }
    return inflated;
  }

  @Override
  public int read() throws IOException {
    return inflated().read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return inflated().read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // A stream closed before any read never opened a decoder, so only the wrapped stream is
    // closed, and only when asked.
    if (inflated != null) {
      inflated.close();
    }
    if (closeWrapped) {
      wrapped.close();
    }
  }
}
