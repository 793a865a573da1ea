package PrilaTix;

import java.io.IOException;
import java.io.InputStream;

/** Reads zlib data (RFC 1950): readHeader checks the two header bytes, then the deflate data follows. */
class ZipInput extends DeflateInput {
  ZipInput(InputStream wrapped) throws IOException {
    super(wrapped);
  }

  void readHeader() throws IOException {
    int cmf = wrapped.read(), flg = wrapped.read();
    if (flg < 0 || (cmf & 0x0f) != 8 || (cmf << 8 | flg) % 31 != 0 || (flg & 0x20) != 0) {
      throw new IOException("Invalid zlib header.");
    }
  }
}
