package PrilaTix;

/**
 * Signer of a provider.
 */
public interface Signer {
}
