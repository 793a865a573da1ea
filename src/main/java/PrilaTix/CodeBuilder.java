package PrilaTix;

import java.util.HashMap;
import java.util.Map;

/** Builds Java source text: code, string literals and variable names unique within the builder. */
public abstract class CodeBuilder {
  protected final StringBuilder code = new StringBuilder();
  private final Map<String, Integer> names = new HashMap<String, Integer>();

  public abstract String getName();

  /** The name, or the name with the next number when it was given out before. */
  protected String newVariableName(String name) {
    Integer count = names.merge(name, 1, Integer::sum);
    return count == 1 ? name : name + count;
  }

  public void appendCode(String text) {
    code.append(text);
  }

  /** The text as a Java string literal. */
  public void appendLiteral(String text) {
    code.append('"');
    for (char c : text.toCharArray()) {
      switch (c) {
        case '"': code.append("\\\""); break;
        case '\\': code.append("\\\\"); break;
        case '\n': code.append("\\n"); break;
        case '\r': code.append("\\r"); break;
        case '\t': code.append("\\t"); break;
        default: code.append(c);
      }
    }
    code.append('"');
  }

  @Override
  public String toString() {
    return code.toString();
  }
}
