package PrilaTix;

/** Source text that a CodeBuilder writes as it is. */
public class CodeFragment {
  public final String text;

  public CodeFragment(String text) {
    this.text = text;
  }
}
