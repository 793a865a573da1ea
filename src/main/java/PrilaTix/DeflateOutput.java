package PrilaTix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Writes raw deflate data (RFC 1951) to the wrapped stream, which it closes only when told. */
class DeflateOutput extends OutputStream {
  private final OutputStream wrapped;
  private OutputStream deflated;
  private boolean closeWrapped;
  private int bufferSize = 512;

  DeflateOutput(OutputStream wrapped) {
    this.wrapped = wrapped;
  }

  void setCloseWrapped(boolean closeWrapped) {
    this.closeWrapped = closeWrapped;
  }

  /** Size in bytes of the compressor's output buffer. */
  void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  /** The encoding stream over {@code out}; subclasses write other formats. */
  protected OutputStream open(OutputStream out, int size) throws IOException {
    return new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), size);
  }

  private OutputStream deflated() throws IOException {
    if (deflated == null) {
      deflated = open(new FilterOutputStream(wrapped) {
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
          flush();
        }
      }, bufferSize);
    }
    return deflated;
  }

  @Override
  public void write(int b) throws IOException {
    deflated().write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    deflated().write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    deflated().close();
    if (closeWrapped) {
      wrapped.close();
    }
  }
}
