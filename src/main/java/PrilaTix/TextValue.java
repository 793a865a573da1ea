package PrilaTix;

/** A text that a CodeBuilder writes as a string literal. */
public class TextValue {
  private final String text;

  public TextValue(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
