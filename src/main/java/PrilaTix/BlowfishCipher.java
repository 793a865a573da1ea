/*
 * Sets fixed size limits and defaults for a Blowfish symmetric cipher. It passes its mode and
 * padding to new encryptor and decryptor objects, and fills the key or IV with random bytes sized
 * from the configured bit lengths.
 */
package PrilaTix;

public class BlowfishCipher extends SymmetricCipher
    
{

    public BlowfishCipher()
    {
        // Key sizes are in bits, because generateKey divides keySize by 8; the default of 128 lies
        // inside the 1 to 448 range.
        this.legalKeySizes = new KeySizes[] { new KeySizes(1, 448, 1)};
        this.legalBlockSizes = new KeySizes[] { new KeySizes(64, 64, 0)};
        this.blockSize = 64;
        this.ivSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
        
    }
    
    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException
    {
        // Mode and padding are passed by value when the encryptor is created, so changing them
        // later does not alter a transform that already exists.
        return new BlowfishEncryptor(key, iv, mode, padding);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException
    {
        return new BlowfishDecryptor(key, iv, mode, padding);
    }

    @Override
    public void generateKey() throws CryptoException
    {
        // A keySize of 128 bits becomes 16 random bytes here.
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIV() throws CryptoException
    {
        // An ivSize of 64 bits becomes 8 random bytes, one 64-bit block.
        setIV(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public void setKey(byte[] key)
        throws CryptoException
    {
        super.setKey(key);
    }
}
