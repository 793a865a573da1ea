/*
 * Setters configure the algorithm, counts and seed; random() builds the generator lazily, and
 * nextBytes, nextInts and nextString all draw from it. setSeed and setAlgorithm drop the
 * generator, so the next draw rebuilds it from the current seed and algorithm. count holds the
 * number of draws since the last seed and drives auto reseeding.
 */
package PrilaTix;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Random;

/**
 * The engine behind RandomGenerator. Algorithms: 0 ISAAC and 4 RC4 keystream, keyed by the
 * seed; 2 java.util.Random seeded with the seed's last 8 bytes; 1 and 3 SecureRandom (the seed
 * is added to its own). Each nextBytes/nextInts call makes {@code counter} values, keeps them as
 * the state and reports them in hex (event 1 bytes, 2 ints). With auto seeding, an empty seed and
 * every {@code reseedCount} calls take a fresh secure seed of {@code seedLength} bytes (32 if 0).
 */
class RandomEngine {
  boolean initializing;
  private final RandomEventListener events;
  private boolean autoSeed;
  private int algorithm;
  private int reseedCount;
  private int seedLength;
  private int counter;
  /**
   * Number of random() calls since the seed was last set; setSeed resets it to 0.
   */
  private int count;
  private byte[] seed = new byte[0];
  /**
   * Output of the last nextBytes or nextInts; nextString does not store its output here.
   */
  private byte[] state = new byte[0];
  /**
   * Null until the next draw builds it from the current algorithm and seed.
   */
  private Random source;

  RandomEngine(RandomGenerator owner, RandomEventListener events) {
    this.events = events;
  }

  void setAutoSeed(boolean autoSeed) {
    this.autoSeed = autoSeed;
  }

  int getAlgorithm() {
    return algorithm;
  }

  void setAlgorithm(int algorithm) throws AsnException {
    if (algorithm < 0 || algorithm > 4) {
      throw new AsnException("The Enum value '" + algorithm + "' is invalid.");
    }
    this.algorithm = algorithm;
    // The seed is kept, but the generator must be rebuilt for the new algorithm.
    source = null;
  }

  int getReseedCount() {
    return reseedCount;
  }

  void setReseedCount(int reseedCount) throws AsnException {
    this.reseedCount = notNegative(reseedCount);
  }

  int getSeedLength() {
    return seedLength;
  }

  void setSeedLength(int seedLength) throws AsnException {
    this.seedLength = notNegative(seedLength);
  }

  int getCounter() {
    return counter;
  }

  void setCounter(int counter) throws AsnException {
    this.counter = notNegative(counter);
  }

  byte[] getSeed() {
    // A clone is returned so the caller cannot alter the seed in use.
    return seed.clone();
  }

  void setSeed(byte[] seed) throws AsnException {
    this.seed = seed == null ? new byte[0] : seed;
    source = null;
    // Resetting count restarts the reseed interval from this seed.
    count = 0;
  }

  int getCount() {
    return count;
  }

  byte[] getState() {
    return state.clone();
  }

  String getSeedCharset() {
    return "UTF-8";
  }

  /** {@code counter} random bytes as "hex" or "base64" text. */
  String nextString(String type) throws AsnException {
    byte[] bytes = new byte[counter];
    random().nextBytes(bytes);
    if ("hex".equalsIgnoreCase(type)) {
      return HexFormat.of().formatHex(bytes);
    }
    if ("base64".equalsIgnoreCase(type)) {
      return java.util.Base64.getEncoder().encodeToString(bytes);
    }
    throw new AsnException("Unknown string type: " + type + ".");
  }

  void reseed() throws AsnException {
    // setSeed also clears the generator and count, so the fresh seed takes effect on this same
    // draw.
    setSeed(RandomBytes.generate(seedLength > 0 ? seedLength : 32));
  }

  void nextBytes() throws AsnException {
    state = new byte[counter];
    random().nextBytes(state);
    events.reportStatus(1, HexFormat.of().formatHex(state));
  }

  void nextInts() throws AsnException {
    Random r = random();
    state = new byte[4 * counter];
    for (int i = 0; i < counter; i++) {
      BlowfishCore.put(state, 4 * i, r.nextInt());
    }
    events.reportStatus(2, HexFormat.of().formatHex(state));
  }

  void close() throws AsnException {
    source = null;
    state = new byte[0];
  }

  private Random random() throws AsnException {
    // && binds tighter than ||: with reseedCount 3, draws one to three raise count to 3, and the
    // fourth draw sees 3 >= 3 and reseeds first.
    if (autoSeed && (seed.length == 0 || reseedCount > 0 && count >= reseedCount)) {
      reseed();
    }
    if (source == null) {
      // Packs the seed big-endian, with older bytes shifted out, so only the last 8 bytes remain;
      // seed {1, 2} gives 258.
      long value = 0;
      for (byte b : seed) {
        value = value << 8 | (b & 0xff);
      }
      source = algorithm == 0 ? new Isaac(seed) : algorithm == 2 ? new Random(value) : algorithm == 4 ? new Rc4(seed) : new SecureRandom();
      // Odd algorithms (1 and 3) are exactly the ones given a SecureRandom, so the cast holds; an
      // empty seed leaves it self-seeded.
      if (algorithm % 2 == 1 && seed.length > 0) {
        ((SecureRandom) source).setSeed(seed);
      }
    }
    // Counted once per call, not once per value produced.
    count++;
    return source;
  }

  private static int notNegative(int value) throws AsnException {
    if (value < 0) {
      throw new AsnException("The value " + value + " must not be negative.");
    }
    return value;
  }

  /** RC4 keystream; next(32) packs four keystream bytes first byte lowest, so nextBytes yields them in order. */
  private static final class Rc4 extends Random {
    private final int[] s = new int[256];
    private int i;
    private int j;

    Rc4(byte[] key) {
      // An empty key is replaced by a one-byte key so the n % k.length below never divides by
      // zero.
      byte[] k = key.length == 0 ? new byte[1] : key;
      for (int n = 0; n < 256; n++) {
        s[n] = n;
      }
      for (int n = 0, m = 0; n < 256; n++) {
        m = (m + s[n] + (k[n % k.length] & 0xff)) & 255;
        int t = s[n];
        s[n] = s[m];
        s[m] = t;
      }
    }

    @Override
    protected int next(int bits) {
      int v = 0;
      for (int n = 0; n < 4; n++) {
        i = (i + 1) & 255;
        j = (j + s[i]) & 255;
        int t = s[i];
        s[i] = s[j];
        s[j] = t;
        // Keystream byte n lands in bits 8n to 8n+7.
        v |= s[(s[i] + s[j]) & 255] << (8 * n);
      }
      return v >>> (32 - bits);
    }
  }

  /** ISAAC (Jenkins 1996); the seed bytes fill the 256 seed words big-endian, zero padded. */
  private static final class Isaac extends Random {
    private final int[] rsl = new int[256];
    private final int[] mem = new int[256];
    private int a;
    private int b;
    private int c;
    private int left;

    Isaac(byte[] seed) {
      // At most 1024 bytes are used; byte n goes into word n/4 at shift 24 - 8*(n%4), so bytes {1,
      // 2} give rsl[0] = 0x01020000.
      for (int n = 0; n < seed.length && n < 1024; n++) {
        rsl[n / 4] |= (seed[n] & 0xff) << (24 - 8 * (n % 4));
      }
      int[] x = new int[8];
      java.util.Arrays.fill(x, 0x9e3779b9);
      for (int n = 0; n < 4; n++) {
        mix(x);
      }
      // The first pass folds the seed words into mem, and the second folds mem back into itself so
      // each seed word reaches later mem words.
      for (int pass = 0; pass < 2; pass++) {
        int[] from = pass == 0 ? rsl : mem;
        for (int n = 0; n < 256; n += 8) {
          for (int k = 0; k < 8; k++) {
            x[k] += from[n + k];
          }
          mix(x);
          System.arraycopy(x, 0, mem, n, 8);
        }
      }
      generate();
    }

    private static void mix(int[] x) {
      // A positive entry is a left shift, and a negative one an unsigned right shift by its
      // magnitude.
      int[] shifts = {11, -2, 8, -16, 10, -4, 8, -9};
      for (int k = 0; k < 8; k++) {
        int s = shifts[k];
        x[k] ^= s > 0 ? x[(k + 1) % 8] << s : x[(k + 1) % 8] >>> -s;
        x[(k + 3) % 8] += x[k];
        x[(k + 1) % 8] += x[(k + 2) % 8];
      }
    }

    private void generate() {
      // c counts batches, so b differs on every batch.
      b += ++c;
      for (int n = 0; n < 256; n++) {
        int x = mem[n];
        // The shift applied to a cycles through four patterns by n mod 4.
        switch (n & 3) {
          case 0: a ^= a << 13; break;
          case 1: a ^= a >>> 6; break;
          case 2: a ^= a << 2; break;
          default: a ^= a >>> 16;
        }
        a += mem[(n + 128) & 255];
        int y = mem[(x >>> 2) & 255] + a + b;
        mem[n] = y;
        b = mem[(y >>> 10) & 255] + x;
        rsl[n] = b;
      }
      // next() hands out rsl from index 255 down to 0 before a new batch is generated.
      left = 256;
    }

    @Override
    protected int next(int bits) {
      if (left == 0) {
        generate();
      }
      return rsl[--left] >>> (32 - bits);
    }
  }
}
