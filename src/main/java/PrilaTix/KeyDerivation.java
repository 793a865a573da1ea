package PrilaTix;

/** Mask generation / key derivation function (the .NET MaskGenerationMethod). */
public abstract class KeyDerivation {
  public abstract byte[] deriveBytes(byte[] seed, int length) throws HashAlgorithmException;
}
