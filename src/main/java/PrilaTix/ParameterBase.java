package PrilaTix;

/**
 * An OpenPGP signature subpacket: tag, value kind, critical flag and body bytes. toString()
 * describes it in the text builder, which subclasses extend with their body.
 */
class ParameterBase {
  protected int tag;
  protected int kind;
  protected boolean critical;
  protected int type;
  protected int size;
  private byte[] body = new byte[0];
  protected final Text text = new Text();

  /** Collects the parts of a description. */
  static class Text {
    private final StringBuilder sb = new StringBuilder();

    public void append(String s) {
      sb.append(s);
    }

    public String build() {
      return sb.toString();
    }
  }

  public void configure(int tag, int kind, boolean critical) {
    this.tag = tag;
    this.kind = kind;
    this.critical = critical;
  }

  public void setBytes(byte[] body) {
    // A copy is stored, so later changes to the caller's array leave the body as it is.
    this.body = body.clone();
  }

  public byte[] getBytes() {
    return body;
  }

  public int getLength() {
    return body.length;
  }

  @Override
  public String toString() {
    // The builder belongs to the instance and is reused. It is emptied first so each call starts a
    // fresh description.
    text.sb.setLength(0);
    text.append("Subpacket " + tag + (critical ? " (critical)" : "") + ", kind " + kind + ", type " + type
        + ", length " + getLength());
    return text.build();
  }
}
