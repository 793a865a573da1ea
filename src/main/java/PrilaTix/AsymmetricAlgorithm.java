package PrilaTix;

/** Base of the asymmetric cipher objects (RsaCipher) that a CryptoProvider creates by name. */
public abstract class AsymmetricAlgorithm {
}
