/*
 * Encryptor using 8-byte blocks through the shared cipher-mode base: the key is expanded once and
 * each buffered block is transformed with that schedule.
 */
package PrilaTix;

class DesEncryptor extends CipherModeBase
{
  private int keySchedule[];

  DesEncryptor(byte key[], byte iv[], int mode, int padding)
  {
    super(iv, 8, 8, mode, padding);
    keySchedule = DesCore.expandKey(key);

    initialized = true;
    keyed = true;
  }

  @Override
  protected void transformBlock() 
  throws Exception
  {
    DesCore.transform(buffer, keySchedule);
  }
}
