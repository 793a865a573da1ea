package PrilaTix;

/** Root contract of the expression nodes (AbstractCryptoState). */
public interface CryptoState extends Cloneable {
}
