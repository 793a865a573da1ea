package PrilaTix;

import java.nio.charset.Charset;

/** The session's encoding of character data: the collation sent with text columns and the charset of varchar values. */
public class RowCodec {
  final byte[] collation;
  final Charset charset;

  public RowCodec(byte[] collation, Charset charset) {
    this.collation = collation;
    this.charset = charset;
  }
}
