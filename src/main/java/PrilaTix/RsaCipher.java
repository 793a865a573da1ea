package PrilaTix;

/**
 * The <code>RsaCipher</code> class provides access to the RSA public key encryption algorithm.
 */
public abstract class RsaCipher extends AsymmetricAlgorithm {

    /**
     * getDefaultInstance.
     *
     * @return RsaCipher instance.
     * @throws MetadataException2 if occurs.
     */
    public static AsymmetricAlgorithm getDefaultInstance() throws MetadataException2
    {
        return getInstance("RSA");
    }

    /**
     * getInstance.
     *
     * @param rsaType RSA type.
     * @return RsaCipher instance.
     * @throws MetadataException2 if occurs.
     */
    public static AsymmetricAlgorithm getInstance(String rsaType) throws MetadataException2
    {
        if (rsaType.equals("RSA")) {
            return new DefaultRsaCipher();
        } else {
            throw new MetadataException2("RSA implementation " + rsaType + " is not supported.");
        }
    }

    /**
     * encrypt.
     *
     * @param plaintext The data to be encrypted.
     * @return Encrypted data.
     * @throws MetadataException2 if occurs.
     */
    public abstract byte[] encrypt(byte[] plaintext) throws MetadataException2;

    /**
     * decrypt.
     *
     * @param ciphertext The data to be decrypted.
     * @return Decrypted data.
     * @throws MetadataException2 if occurs.
     */
    public abstract byte[] decrypt(byte[] ciphertext) throws MetadataException2;

    /**
     * generateKeyPair.
     *
     * @param generatePrivate true if generates private, false instead.
     * @return RSA key pair (public or private).
     * @throws MetadataException2 if occurs.
     */
    public abstract RsaKey generateKeyPair(boolean generatePrivate) throws MetadataException2;

    /**
     * setKey.
     *
     * @param key The key to use.
     * @throws MetadataException2 if occurs.
     */
    public abstract void setKey(RsaKey key) throws MetadataException2;
}
