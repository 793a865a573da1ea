package PrilaTix;

/** Decrypting block transform whose subclass works on {@code block} in {@link #transform}. */
abstract class CipherBase extends BlockChainTransform {
  protected boolean ready;
  protected boolean started;
  protected byte[] block;

  protected CipherBase(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding) {
    super(iv, blockBytes, feedbackBytes, mode, padding, false);
    block = work;
  }

  protected abstract void transform() throws Exception;

  @Override
  protected void crypt() throws Exception {
    transform();
  }
}
