package PrilaTix;

/** Key bytes derived from a password. */
public class KeyMaterial {
  private final byte[] key;

  public KeyMaterial(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return key.clone();
  }
}
