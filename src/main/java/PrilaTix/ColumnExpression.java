package PrilaTix;

/** A select item bound to the column it reads, or to the function or literal it computes per row. */
public class ColumnExpression {
  /** A value computed from a row. */
  public interface Function {
    Object evaluate(ColumnDefinition row) throws Exception;

    ColumnInfo getResultType();
  }

  /** A constant item: its text in a format (null: as written). */
  public interface Literal {
    String getValue(String format);
  }

  public String name;
  public int type;
  public Function function;
  public boolean isFunction;
  public Literal literal;
  public boolean isLiteral;
  private final ColumnInfo2 column;

  public ColumnExpression(ColumnInfo2 column) {
    this.column = column;
    this.name = column.getColumnName();
    this.type = column.getDataType();
  }

  /** An item computed per row by the function, of its result type. */
  public ColumnExpression(Function function) {
    this.column = null;
    this.function = function;
    this.isFunction = true;
    this.type = function.getResultType().getSqlType();
  }

  public ColumnInfo2 getColumnInfo() {
    return column;
  }
}
