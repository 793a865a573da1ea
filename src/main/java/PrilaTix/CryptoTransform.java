package PrilaTix;

/** A cipher transform (the .NET ICryptoTransform): whole blocks, then the final block with padding. */
public interface CryptoTransform {
  int transformBlock(byte[] in, int offset, int length, byte[] out, int outOffset);

  byte[] transformFinalBlock(byte[] in, int offset, int length);
}
