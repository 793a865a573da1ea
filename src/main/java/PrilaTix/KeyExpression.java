package PrilaTix;

import java.util.List;

/**
 * The key of a row's group (GROUP BY), of a DISTINCT row, or of its sort position (ORDER BY keys over the positions
 * of the result row).
 */
public class KeyExpression extends Operand {
  private final List<SortKey> sortKeys;

  private KeyExpression(List<SortKey> sortKeys, Operand... operands) {
    super(null, operands);
    this.sortKeys = sortKeys;
  }

  public static KeyExpression group(Operand... operands) {
    KeyExpression key = new KeyExpression(null, operands);
    key.groupKey = true;
    return key;
  }

  public static KeyExpression distinct(Operand... operands) {
    KeyExpression key = new KeyExpression(null, operands);
    key.distinctKey = true;
    return key;
  }

  /** The sort key; the operands are the ORDER BY expressions outside the select list, prepared with it. */
  public static KeyExpression order(List<SortKey> sortKeys, Operand... operands) {
    return new KeyExpression(sortKeys, operands);
  }

  @Override
  protected Value compute(Row row, Value[] args) {
    if (sortKeys == null)
      return new GroupKey(args, null);
    Value[] parts = new Value[sortKeys.size()];
    boolean[] ascending = new boolean[parts.length];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = row.get(sortKeys.get(i).getColumnIndex());
      ascending[i] = sortKeys.get(i).isAscending();
    }
    return new GroupKey(parts, ascending);
  }
}
