/*
 * Block-mode object working on 8-byte blocks: the key is expanded into round keys at construction,
 * and transformBlock applies BlockTransform to the shared buffer with them.
 */
package PrilaTix;

class BlowfishDecryptor extends CipherModeBase
{
    private int[] roundKeys;

    BlowfishDecryptor(byte[] key, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding, false);

        if (this.mode != 4 &&
            this.mode != 3)
        {
            this.roundKeys = BlockTransform.expandKey(key);
        }
        else
        {
            this.roundKeys = BlockTransform.expandKey(key);
        }

        // Both flags are set here, so blocks can be transformed as soon as construction ends.
        this.initialized = true;
        this.keyed = true;
    }

    @Override
    protected void transformBlock()
        throws Exception
    {
        // Modes 3 and 4 run the encrypt transform on the buffer; every other mode runs decrypt.
        if (this.mode != 4 &&
            this.mode != 3)
        {
            BlockTransform.decryptBlock(this.buffer, this.roundKeys);
        }
        else
        {
            BlockTransform.encryptBlock(this.buffer, this.roundKeys);
        }
    }
}
