package PrilaTix;

/** Encrypting block transform whose subclass works on {@code blockBuffer} in {@link #doCrypt}. */
abstract class BlockCipherMode extends BlockChainTransform {
  protected boolean canReuseTransform;
  protected boolean canTransformMultipleBlocks;
  protected byte[] blockBuffer;

  protected BlockCipherMode(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding) {
    super(iv, blockBytes, feedbackBytes, mode, padding, true);
    blockBuffer = work;
  }

  protected abstract void doCrypt() throws Exception;

  @Override
  protected void crypt() throws Exception {
    doCrypt();
  }
}
