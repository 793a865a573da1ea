package PrilaTix;

/** A position in a parsed text: the text's context and the offset in it. */
public class ParserState implements SourceInfo {
  public static class Context {
    final String fileName;
    final int startOffset;

    public Context(String fileName, int startOffset) {
      this.fileName = fileName;
      this.startOffset = startOffset;
    }
  }

  final Context context;
  final int offset;

  public ParserState(Context context, int offset) {
    this.context = context;
    this.offset = offset;
  }

  @Override
  public int getOffset() {
    return offset;
  }
}
