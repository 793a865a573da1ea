package PrilaTix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES encryption of one 8-byte block, run by the JDK; the schedule holds the 8 key bytes. */
final class DesCore {
  private DesCore() {
  }

  static int[] expandKey(byte[] key) {
    // The key's first 8 bytes are packed into two words and unpacked again in transform, so later
    // key bytes play no part.
    return new int[] {BlowfishCore.word(key, 0), BlowfishCore.word(key, 4)};
  }

  static void transform(byte[] block, int[] schedule) throws Exception {
    byte[] key = new byte[8];
    BlowfishCore.put(key, 0, schedule[0]);
    BlowfishCore.put(key, 4, schedule[1]);
    Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
    // Encrypts the 8-byte block in place. Only the encrypt direction is offered.
    des.doFinal(block, 0, 8, block, 0);
  }
}
