/*
 * Turns a one-block primitive into a streaming cipher: transformBlock handles whole blocks as they
 * arrive, and transformFinalBlock pads or unpads the end, then resets to the IV. Both prepend the
 * held bytes and hand whole blocks to run, which keeps the chaining state in register and calls
 * crypt on work. Each instance keeps one direction, mode and padding.
 */
package PrilaTix;

import java.util.Arrays;

/**
 * Runs a block cipher over data: chaining modes 1 CBC, 2 ECB, 3 OFB, 4 CFB (the .NET
 * CipherMode codes; OFB/CFB with a full-block feedback) and padding 0 none, 1 PKCS#7.
 * Subclasses transform {@code work} in place: in OFB/CFB always with the forward cipher.
 * A decryptor with padding keeps the last block back until the final call.
 */
public abstract class BlockChainTransform implements CryptoTransform {
  protected int mode;
  protected int padding;
  protected final byte[] work;
  private final boolean encrypting;
  private final byte[] start;
  private byte[] register;
  private byte[] held = new byte[0];

  protected BlockChainTransform(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding, boolean encrypting) {
    // Only full-block feedback is supported, so feedbackBytes must equal blockBytes.
    if (mode < 1 || mode > 4 || feedbackBytes != blockBytes) {
      throw new CryptoException("Unsupported cipher mode " + mode + ".");
    }
    if (padding != 0 && padding != 1) {
      throw new CryptoException("Unsupported padding mode " + padding + ".");
    }
    this.mode = mode;
    this.padding = padding;
    this.encrypting = encrypting;
    work = new byte[blockBytes];
    // ECB ignores the IV; every other mode needs at least one block of it, and bytes beyond a
    // block are dropped.
    if (mode != 2 && (iv == null || iv.length < blockBytes)) {
      throw new CryptoException("The IV must be " + blockBytes + " bytes long.");
    }
    start = mode == 2 ? work.clone() : Arrays.copyOf(iv, blockBytes);
    register = start.clone();
  }

  protected abstract void crypt() throws Exception;

  @Override
  public int transformBlock(byte[] in, int offset, int length, byte[] out, int outOffset) {
    byte[] data = concat(held, in, offset, length);
    // A padded decryptor holds back the last block, since only transformFinalBlock can strip its
    // padding: 48 bytes in 16-byte blocks give 32 out and 16 held.
    int keep = !encrypting && padding == 1 ? work.length : 0;
    // The length must be whole blocks, and a padded decryptor needs at least one block to hold
    // back.
    if (data.length % work.length != 0 || data.length < keep) {
      throw new CryptoException("The data length must be a multiple of the block size.");
    }
    held = Arrays.copyOfRange(data, data.length - keep, data.length);
    run(data, data.length - keep, out, outOffset);
    return data.length - keep;
  }

  @Override
  public byte[] transformFinalBlock(byte[] in, int offset, int length) {
    byte[] data = concat(held, in, offset, length);
    int n = work.length;
    if (encrypting && padding == 1) {
      // PKCS#7 always adds 1 to n bytes, each equal to the count: 20 bytes in 16-byte blocks get
      // 12 bytes of 12, while 32 bytes get a full block of 16s.
      int pad = n - data.length % n;
      data = Arrays.copyOf(data, data.length + pad);
      Arrays.fill(data, data.length - pad, data.length, (byte) pad);
    }
    if (data.length % n != 0) {
      throw new CryptoException("Length of the data to transform is invalid.");
    }
    byte[] out = new byte[data.length];
    run(data, data.length, out, 0);
    // Resets before unpadding, so the transform is back at the IV even when the padding check
    // throws.
    reset();
    if (encrypting || padding == 0) {
      return out;
    }
    // The last byte gives the pad length; each of the last pad bytes must equal it, or pad becomes
    // 0 and the loop stops.
    int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xff;
    for (int i = 1; i <= pad && pad <= n; i++) {
      if (out[out.length - i] != (byte) pad) {
        pad = 0;
      }
    }
    if (pad < 1 || pad > n) {
      throw new CryptoException("Padding is invalid and cannot be removed.");
    }
    return Arrays.copyOf(out, out.length - pad);
  }

  /** Back to the IV, for the next message. */
  public void reset() {
    register = start.clone();
    held = new byte[0];
  }

  private void run(byte[] data, int length, byte[] out, int outOffset) {
    int n = work.length;
    try {
      for (int p = 0; p < length; p += n) {
        if (mode == 3 || mode == 4) {
          // OFB and CFB encrypt the register into a keystream block and XOR it with the data; OFB
          // feeds back the keystream, CFB the ciphertext.
          System.arraycopy(register, 0, work, 0, n);
          crypt();
          for (int i = 0; i < n; i++) {
            byte c = data[p + i];
            out[outOffset + p + i] = (byte) (c ^ work[i]);
            register[i] = mode == 3 ? work[i] : encrypting ? (byte) (c ^ work[i]) : c;
          }
          continue;
        }
        for (int i = 0; i < n; i++) {
          // CBC encryption XORs the plaintext with the previous ciphertext block (the IV at first)
          // before the cipher; ECB passes the block straight through.
          work[i] = (byte) (mode == 1 && encrypting ? data[p + i] ^ register[i] : data[p + i]);
        }
        crypt();
        for (int i = 0; i < n; i++) {
          out[outOffset + p + i] = (byte) (mode == 1 && !encrypting ? work[i] ^ register[i] : work[i]);
          // register takes this block's ciphertext: the output when encrypting, the input when
          // decrypting; ECB never reads it.
          register[i] = encrypting ? work[i] : data[p + i];
        }
      }
    } catch (CryptoException e) {
      // A CryptoException passes unchanged; any other exception from crypt is wrapped.
      throw e;
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /**
   * Returns head followed by the given slice of in as a new array, so held is never changed in
   * place.
   */
  private static byte[] concat(byte[] head, byte[] in, int offset, int length) {
    byte[] data = Arrays.copyOf(head, head.length + length);
    System.arraycopy(in, offset, data, head.length, length);
    return data;
  }
}
