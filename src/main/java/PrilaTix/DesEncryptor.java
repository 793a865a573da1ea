package PrilaTix;

class DesEncryptor extends CipherModeBase
{
  private int keySchedule[];

  DesEncryptor(byte key[], byte iv[], int numHashIterations, int style)
  {
    super(iv, 8, 8, numHashIterations, style);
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
