/*
 * Routes the chaining mode's crypt step into transformBlock of the subclass. The subclass works in
 * place on the block held in buffer.
 */
package PrilaTix;

/** Block transform whose subclass works on {@code buffer} in {@link #transformBlock}; encrypting unless told. */
abstract class CipherModeBase extends BlockChainTransform {
  protected boolean initialized;
  protected boolean keyed;
  protected byte[] buffer;

  protected CipherModeBase(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding) {
    // Without the flag, the mode encrypts.
    this(iv, blockBytes, feedbackBytes, mode, padding, true);
  }

  protected CipherModeBase(byte[] iv, int blockBytes, int feedbackBytes, int mode, int padding, boolean encrypting) {
    super(iv, blockBytes, feedbackBytes, mode, padding, encrypting);
    // buffer is the same array as the inherited work block, not a copy, so transformBlock's
    // changes land in work.
    buffer = work;
  }

  protected abstract void transformBlock() throws Exception;

  @Override
  protected void crypt() throws Exception {
    transformBlock();
  }
}
