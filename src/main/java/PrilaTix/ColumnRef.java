package PrilaTix;

/** A column reference or a select item: an optional table qualifier, a name, an alias and the bound column. */
public abstract class ColumnRef extends AbstractSqlExpression implements ColumnItem, FilterItem {
  protected TableRef table;
  protected String name;
  protected String alias;
  protected ColumnExpression expression;

  protected ColumnRef(TableRef table, String name, String alias) {
    this.table = table;
    this.name = name;
    this.alias = alias;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public boolean hasAlias() {
    return alias != null;
  }

  public TableRef getTable() {
    return table;
  }

  public String getTableAlias() {
    // The alias and the source name are null for an unqualified reference.
    return table == null ? null : table.getAlias();
  }

  public String getSourceName() {
    return table == null ? null : table.getName();
  }

  /** The parsed expression of the item, null for a plain column. */
  public AbstractSqlExpression getValueExpr() {
    return null;
  }

  /** The declared type of the item when it is a CAST or CONVERT, else null. */
  public String getType() {
    return null;
  }

  /** The column the item was bound to. */
  public ColumnExpression getExpression() {
    return expression;
  }

  public void setExpression(ColumnExpression expression) {
    this.expression = expression;
  }

  @Override
  public boolean isReady() {
    // Ready once setExpression has given a non-null column.
    return expression != null;
  }

  @Override
  public TypedValue getConstantValue() {
    return null;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    // The table reference and the bound expression are shared with the source, not copied.
    ColumnRef s = (ColumnRef) source;
    this.table = s.table;
    this.name = s.name;
    this.alias = s.alias;
    this.expression = s.expression;
  }

  protected String qualified(String text) {
    // Prefixes the table alias passed through SqlText.name; an unqualified reference is left as it
    // is.
    return table == null ? text : SqlText.name(table.getAlias()) + "." + text;
  }

  protected String aliased(String text) {
    // Appends " AS " and the alias passed through SqlText.name, or nothing without an alias.
    return alias == null ? text : text + " AS " + SqlText.name(alias);
  }
}
