/*
 * Unit tests for RandomGenerator covering four things: how algorithm names map to numeric codes,
 * how seeding works, that equal seeds give equal output, and two known-answer checks. In the
 * known-answer checks, ISAAC output is compared with an independent ISAAC implementation, and RC4
 * output is compared with the platform RC4 cipher. Each test builds its own generator, so no state
 * is shared between tests.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class RandomGeneratorTest {
  @Test
  void namesAndCodes() {
    RandomGenerator r = new RandomGenerator();
    // A fresh generator starts on ISAAC with a reseed count of 100 and a counter of 16, which the
    // other tests rely on when they size their output.
    assertEquals("ISAAC", r.getAlgorithmName());
    assertEquals(100, r.getReseedCount());
    assertEquals(16, r.getCounter());
    String[] names = {"ISAAC", "MSCRYPTO_API", "PLATFORM", "SECURE_PLATFORM", "RC4RANDOM"};
    // The lowercase names prove that setAlgorithmName ignores case, and the loop index proves the
    // codes run 0 to 4 in the order of the array. That makes 5 the first code past the end, which
    // setAlgorithm rejects.
    for (int i = 0; i < names.length; i++) {
      r.setAlgorithmName(names[i].toLowerCase());
      assertEquals(i, r.getAlgorithm());
      assertEquals(names[i], r.getAlgorithmName());
    }
    AsnRuntimeException e = assertThrows(AsnRuntimeException.class, () -> r.setAlgorithmName("x"));
    assertEquals("The Enum string value 'x' is invalid.", e.getMessage());
    assertThrows(AsnRuntimeException.class, () -> r.setAlgorithm(5));
  }

  @Test
  void sameSeedSameSequence() {
    List<String> events = new ArrayList<>();
    // Only a gets a listener, and the listener records the data string of each event it receives.
    RandomGenerator a = new RandomGenerator((type, data) -> events.add(data)), b = new RandomGenerator();
    byte[] seed = "seed bytes".getBytes();
    a.setSeed(seed);
    // Zeroing the caller's array after setSeed still leaves getSeed equal to the original text, so
    // the generator keeps its own copy of the seed.
    seed[0] = 0;
    // The offset-and-length overload with 0 and 10 covers the whole 10-byte string, so b ends up
    // with the same seed as a and must produce the same state.
    b.setSeed("seed bytes".getBytes(), 0, 10);
    assertArrayEquals("seed bytes".getBytes(), a.getSeed());
    a.nextBytes();
    b.nextBytes();
    assertArrayEquals(a.getState(), b.getState());
    a.nextInts();
    // With the default counter of 16, nextInts yields 16 ints of 4 bytes each, which gives 64
    // bytes of state.
    assertEquals(64, a.getState().length);
    // One event was recorded for nextBytes and one for nextInts.
    assertEquals(2, events.size());
    b.setSeedString("other");
    b.nextBytes();
    assertFalse(java.util.Arrays.equals(a.getState(), b.getState()));
  }

  @Test
  void isaacMatchesCommonsMath() {
    // commons-math3 ISAACRandom(int[] {0, 1, ..., 255}).nextInt() x 4
    byte[] seed = new byte[1024];
    for (int i = 0; i < 256; i++) {
      // Only the last byte of each 4-byte group is set, so the seed reads as big-endian ints 0 to
      // 255. For example, i = 1 sets byte 7, which makes the second int equal to 1.
      seed[4 * i + 3] = (byte) i;
    }
    RandomGenerator r = new RandomGenerator();
    r.setSeed(seed);
    // A counter of 4 limits nextInts to 4 ints, which is 16 bytes and therefore the 32 hex
    // characters compared below.
    r.setCounter(4);
    r.nextInts();
    assertEquals("c84fc6124d58347b6f386fd30b236a25", java.util.HexFormat.of().formatHex(r.getState()));
  }

  @Test
  void rc4RandomIsTheRc4Keystream() throws Exception {
    RandomGenerator r = new RandomGenerator();
    r.setAlgorithm(RandomGenerator.ALGORITHM_RC4RANDOM);
    r.setSeedString("Secret");
    r.nextBytes();
    Cipher rc4 = Cipher.getInstance("RC4");
    rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Secret".getBytes(), "RC4"));
    // Encrypting 16 zero bytes with RC4 returns the bare keystream, because XOR with zero changes
    // nothing, so the generator's 16 bytes must equal that keystream.
    assertArrayEquals(rc4.doFinal(new byte[16]), r.getState());
  }
}
