/*
 * Packs a Blowfish key schedule into one int array of 1042 entries. P sits at 0..17, S1 at
 * 18..273, S2 at 274..529, S3 at 530..785 and S4 at 786..1041. Decryption reuses the encryption
 * rounds with P reversed.
 */
package PrilaTix;

import java.util.Arrays;

/** Blowfish in both directions on one packed key schedule: P (18 words), then S1..S4. */
final class BlockTransform {
  private BlockTransform() {
  }

  static int[] expandKey(byte[] key) {
    int[] p = new int[18], s1 = new int[256], s2 = new int[256], s3 = new int[256], s4 = new int[256];
    BlowfishCore.setupKey(key, p, s1, s2, s3, s4);
    // copyOf keeps P in the first 18 entries and leaves room for the four 256-entry S-boxes.
    int[] schedule = Arrays.copyOf(p, 18 + 1024);
    for (int i = 0; i < 256; i++) {
      schedule[18 + i] = s1[i];
      schedule[274 + i] = s2[i];
      schedule[530 + i] = s3[i];
      schedule[786 + i] = s4[i];
    }
    return schedule;
  }

  static void encryptBlock(byte[] block, int[] schedule) {
    run(block, Arrays.copyOf(schedule, 18), schedule);
  }

  static void decryptBlock(byte[] block, int[] schedule) {
    int[] p = new int[18];
    for (int i = 0; i < 18; i++) {
      // Decryption is the same Feistel network with the subkeys in reverse order.
      p[i] = schedule[17 - i];
    }
    run(block, p, schedule);
  }

  private static void run(byte[] block, int[] p, int[] s) {
    // The S-boxes are copied out of the schedule for each block, so a caller's schedule is never
    // changed.
    BlowfishCore.processBlock(block, p, Arrays.copyOfRange(s, 18, 274), Arrays.copyOfRange(s, 274, 530),
        Arrays.copyOfRange(s, 530, 786), Arrays.copyOfRange(s, 786, 1042));
  }
}
