/*
 * Compresses and decompresses whole byte arrays with a deflate, gzip or zip stream wrapper chosen
 * by mode. compress pushes the input through wrapOutput into an in-memory buffer. decompress
 * drains wrapInput in 2000-byte chunks until end of stream. Each wrapper gets closeWrapped when it
 * is built, and output wrappers also get bufferSize, so these settings and mode must be set before
 * wrapping. Changing them later does not affect wrappers that already exist.
 */
package PrilaTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionTransform extends DataTransform {
  public static int MODE_DEFLATE = 0;
  public static int MODE_GZIP = 1;
  public static int MODE_ZIP = 2;
  public int mode = 0;
  private int bufferSize = 4;
  private boolean closeWrapped = false;

  public CompressionTransform(Object unused, Object source) {
    super(source);
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public boolean isCloseWrapped() {
    return this.closeWrapped;
  }

  public void setCloseWrapped(boolean closeWrapped) {
    this.closeWrapped = closeWrapped;
  }

  public int getMode() {
    return this.mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void initialize() throws CryptoException {
  }

  public void finish() throws CryptoException {
  }

  public InputStream wrapInput(InputStream stream) throws CryptoException {
    try {
      DeflateInput input = null;

      // A zip input wrapper has its header consumed right after it is built, before the caller
      // reads any data. The gzip and deflate wrappers are returned without such a step.
      if (this.mode == MODE_ZIP) {
        input = new ZipInput(stream);
        ((ZipInput)input).readHeader();
      } else if (this.mode == MODE_GZIP) {
        input = new GzipInput(stream);
      } else if (this.mode == MODE_DEFLATE) {
        input = new DeflateInput(stream);
      }

      if (input != null) {
        input.setCloseWrapped(this.closeWrapped);
      }

      return input;
    } catch (IOException e) {
      throw new CryptoException(e);
    }
  }

  public OutputStream wrapOutput(OutputStream stream) throws CryptoException {
    DeflateOutput output = null;

    if (this.mode == MODE_ZIP) {
      output = new ZipOutput(stream);
    } else if (this.mode == MODE_GZIP) {
      output = new GzipOutput(stream);
    } else if (this.mode == MODE_DEFLATE) {
      output = new DeflateOutput(stream);
    }

    // The wrapper is null when mode matches none of the three constants. This guard skips
    // configuring it, and the null is returned as is.
    if (output != null) {
      output.setCloseWrapped(this.closeWrapped);
      output.setBufferSize(this.bufferSize);
    }

    return output;
  }

  public byte[] compress(byte[] data) throws CryptoException {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      OutputStream stream = wrapOutput(buffer);
      stream.write(data, 0, data.length);
      // The wrapper is closed before toByteArray is called, so anything it still holds has reached
      // buffer when the result is taken.
      stream.close();

      // With closeWrapped set, closing the wrapper is expected to close buffer as well, so buffer
      // is closed directly only otherwise. Closing a ByteArrayOutputStream leaves its contents
      // readable.
      if (!this.closeWrapped) {
        buffer.close();
      }

      return buffer.toByteArray();
    } catch (IOException e) {
      throw new CryptoException(e);
    }
  }

  public byte[] decompress(byte[] data) throws CryptoException {
    try {
      ByteArrayInputStream buffer = new ByteArrayInputStream(data);

      InputStream stream = wrapInput(buffer);
      byte[] chunk = new byte[2000];
      ByteArrayOutputStream result = new ByteArrayOutputStream();

      int read;
      // Only a return of -1 ends the loop. A read of 0 bytes writes nothing and reads again.
      while ((read = stream.read(chunk, 0, chunk.length)) != -1) {
        if (read > 0) {
          result.write(chunk, 0, read);
        }
      }

      stream.close();
      if (!this.closeWrapped) {
        buffer.close();
      }

      return result.toByteArray();
    } catch (IOException e) {
      throw new CryptoException(e);
    } 
  } 
}
