/*
 * Block encryptor for 8-byte blocks. The key is expanded once into a four-word schedule, and each
 * buffered block goes through XteaCore using the given round count.
 */
package PrilaTix;

class XteaEncryptor extends CipherModeBase
{
  private int keySchedule[] = new int[4];
  private int rounds = 32;

  XteaEncryptor(byte key[], byte iv[], 
    int mode, int padding, int numRounds)
  {
    super(iv, 8, 8, mode, padding);

    XteaCore.expand(key, keySchedule);
    // numRounds always replaces the default of 32.
    rounds = numRounds;

    initialized = true;
    keyed = true;
  }

  @Override
  protected void transformBlock()
  throws Exception
  {
    XteaCore.transform(buffer, keySchedule, rounds);
  }
}
