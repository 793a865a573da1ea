/*
 * Derives a mask of any requested length from a seed. It hashes the seed followed by a 4-byte
 * big-endian counter starting at 0 and concatenates the digests, cutting the last one to fit. The
 * hash algorithm defaults to SHA1 and can be changed with setHashAlgorithm.
 */
package PrilaTix;

public class Mgf1KeyDerivation extends KeyDerivation {
  private String hashAlgorithm;

  public Mgf1KeyDerivation() {
    this.hashAlgorithm = "SHA1";
  }

  public void setHashAlgorithm(String algorithm) throws Exception {
    if (algorithm == null) {
      throw new NullArgumentException("value");
    }
    this.hashAlgorithm = algorithm;
  }

  public byte[] deriveBytes(byte[] seed, int length) throws HashAlgorithmException {
    if (seed == null) {
      throw new NullArgumentException("rgbSeed");
    }
    if (length < 0) {
      throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
    }

    byte[] result = new byte[length];
    HashFunction hash = CryptoSupport.createHash(this.hashAlgorithm);
    byte[] counterBytes = new byte[4];
    int hashSize = CryptoSupport.getHashSize(hash) / 8;
    int counter = 0;

    int offset;
    for (offset = 0; offset < length; offset += hashSize) {
      // The counter is written big-endian, so counter 1 gives the bytes 00 00 00 01.
      counterBytes[0] = (byte) (counter >> 24); 
      counterBytes[1] = (byte) (counter >> 16);
      counterBytes[2] = (byte) (counter >> 8);
      counterBytes[3] = (byte) counter;

      byte[] copy = new byte[seed.length];

      hash.transformBlock(seed, 0, seed.length, copy, 0);
      hash.transformFinalBlock(counterBytes, 0, 4);

      byte[] hashValue = CryptoSupport.finishHash(hash);

      // Only the final block is cut short. With SHA1 (20 bytes) and length 50, blocks start at 0,
      // 20 and 40, and the last one copies 10 bytes.
      if (hashSize <= length - offset) {
        System.arraycopy(hashValue, 0, result, offset, hashSize);
      } else {
        System.arraycopy(hashValue, 0, result, offset, length - offset);
      }

      // The hash is reset so that each block hashes the seed and counter from scratch. A length of
      // 0 skips the loop and returns an empty array.
      hash.initialize();
      counter += 1;
    }

    return result;
  }
}
