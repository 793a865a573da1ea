package PrilaTix;

/** The transform type of the keyed (XTEA) cipher factory. */
public interface CipherEngine extends CryptoTransform {
}
