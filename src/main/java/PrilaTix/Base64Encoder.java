package PrilaTix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of credentials.
 */
class Base64Encoder
{
  /** Returns the text, or "" for null. */
  static String normalize(String text)
  {
    return text == null ? "" : text;
  }

  /** Standard base64 of the UTF-8 bytes of the text; the format number is the callers' (1 = standard). */
  static String encode(int format, String text)
  {
    // format is not read; the output is always standard padded base64. text must not be null, so
    // pass it through normalize first.
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
