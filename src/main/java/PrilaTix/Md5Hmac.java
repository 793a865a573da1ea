/*
 * MD5-based keyed hash whose password-to-key step is delegated to CryptoSupport.fromPassword.
 */
package PrilaTix;

class Md5Hmac extends HmacBase
{    
    public Md5Hmac( byte[] key ) throws CryptoException
    {
        super( "MD5", key );
    }

    @Override
    protected KeyMaterial deriveKey( String password ) throws CryptoException
    {
        return CryptoSupport.fromPassword( password );
    }    
}
