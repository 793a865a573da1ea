/*
 * Sets a 128-bit block and a 256-bit default key, fills keys and IVs with random bytes, and passes
 * key, IV, mode and padding to separate encryptor and decryptor objects.
 */
package PrilaTix;

/**
 * Size settings for a symmetric cipher with a 128-bit block and a
 * 256-bit default key.
 */
public class AesCipher extends SymmetricAlgorithm
{
    public AesCipher()
    {
        legalKeySizes = new KeySizes[] { new KeySizes( 128, 256, 64 ) };
        legalBlockSizes = new KeySizes[] { new KeySizes( 128, 128, 0 ) };
        blockSize = 128;
        feedbackSize= 128;
        keySize= 256;
        mode = 1; 
        padding = 1;        
    }
    
    @Override
    public void initKey() throws AlgorithmException
    {
        // Key length in bytes is keySize / 8, so the default 256 gives 32 random bytes.
        setKey( RandomBytes.generate( keySize / 8 ) );
    }
    
    @Override
    public void initIv() throws AlgorithmException
    {
        // The IV length comes from feedbackSize rather than blockSize; both are 128 here, so 16
        // bytes.
        setIv ( RandomBytes.generate( feedbackSize / 8 ) );    
    }
    
    @Override
    public CryptoTransform createEncryptor( byte[] key, byte[] iv ) throws AlgorithmException
    {
        return new AesEncryptor( key, iv, mode, padding );
    }

    @Override
    public CryptoTransform createDecryptor( byte[] key, byte[] iv ) throws AlgorithmException
    {
        return new AesDecryptor( key, iv, mode, padding );
    }    
}
