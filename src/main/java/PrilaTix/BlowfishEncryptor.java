/*
 * Expands the key once into an 18-entry P-array and four 256-entry S-boxes, then transforms each
 * 8-byte block held in the base class's buffer with those tables.
 */
package PrilaTix;

class BlowfishEncryptor extends CipherModeBase
{
    private int[] pArray = new int[ 18 ];   
    private int[] sBox1 = new int[ 256 ];  
    private int[] sBox2 = new int[ 256 ];  
    private int[] sBox3 = new int[ 256 ];  
    private int[] sBox4 = new int[ 256 ]; 
    
    BlowfishEncryptor( byte[] key, byte[] iv, int mode, int padding ) 
    {
        super( iv, 8, 8, mode, padding );        
        BlowfishCore.setupKey( key, pArray, sBox1, sBox2, sBox3, sBox4 );
        initialized = true;
        keyed = true;
    }

    @Override
    protected void transformBlock() throws Exception
    {
        BlowfishCore.processBlock( buffer, pArray, sBox1, sBox2, sBox3, sBox4 );
    }     
}
