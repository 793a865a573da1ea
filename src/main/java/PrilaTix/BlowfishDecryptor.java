package PrilaTix;

class BlowfishDecryptor extends CipherBase
{
    private int[] roundKeys;

    BlowfishDecryptor(byte[] key, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding);

        if (this.mode != 4 &&
            this.mode != 3)
        {
            this.roundKeys = BlockTransform.expandKey(key);
        }
        else
        {
            this.roundKeys = BlockTransform.expandKey(key);
        }

        this.ready = true;
        this.started = true;
    }

    @Override
    protected void transform()
        throws Exception
    {
        if (this.mode != 4 &&
            this.mode != 3)
        {
            BlockTransform.decryptBlock(this.block, this.roundKeys);
        }
        else
        {
            BlockTransform.encryptBlock(this.block, this.roundKeys);
        }
    }
}
