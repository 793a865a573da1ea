package PrilaTix;

/**
 * The <code>RsaCipher</code> class provides access to the RSA public key encryption algorithm.
 */
public abstract class RsaCipher extends AsymmetricAlgorithm {

    /**
     * getDefaultInstance.
     *
     * @return RsaCipher instance.
     * @throws AlgorithmException if occurs.
     */
    public static AsymmetricAlgorithm getDefaultInstance() throws AlgorithmException
    {
        return getInstance("RSA");
    }

    /**
     * getInstance.
     *
     * @param rsaType RSA type.
     * @return RsaCipher instance.
     * @throws AlgorithmException if occurs.
     */
    public static AsymmetricAlgorithm getInstance(String rsaType) throws AlgorithmException
    {
        if (rsaType.equals("RSA")) {
            return new DefaultRsaCipher();
        } else {
            throw new AlgorithmException("RSA implementation " + rsaType + " is not supported.");
        }
    }

    /**
     * encrypt.
     *
     * @param plaintext The data to be encrypted.
     * @return Encrypted data.
     * @throws AlgorithmException if occurs.
     */
    public abstract byte[] encrypt(byte[] plaintext) throws AlgorithmException;

    /**
     * decrypt.
     *
     * @param ciphertext The data to be decrypted.
     * @return Decrypted data.
     * @throws AlgorithmException if occurs.
     */
    public abstract byte[] decrypt(byte[] ciphertext) throws AlgorithmException;

    /**
     * generateKeyPair.
     *
     * @param generatePrivate true if generates private, false instead.
     * @return RSA key pair (public or private).
     * @throws AlgorithmException if occurs.
     */
    public abstract RsaKey generateKeyPair(boolean generatePrivate) throws AlgorithmException;

    /**
     * setKey.
     *
     * @param key The key to use.
     * @throws AlgorithmException if occurs.
     */
    public abstract void setKey(RsaKey key) throws AlgorithmException;
}
