package PrilaTix;

/** A column of the statement, bound to its source table and, in the column model, to a cell of the row. */
public class ColumnNode extends ExprNode implements LeafColumn, StarNode {
  protected final String name;
  protected final boolean qualified;
  protected TableRef source;
  /**
   * Stays -1 until copyFor places a copy in the column map.
   */
  private int index = -1;
  private SelectResolver.ColumnMap.ColumnEntry entry;
  /**
   * Integer.MAX_VALUE until setOrdinal is called, so an unset order compares above every set one.
   */
  private int ordinal = Integer.MAX_VALUE;
  private ColumnNode boundTo;
  private ColumnInfo2 binding;
  private int rowIndex;
  /**
   * Stays -1 until setBinding or cloneAt gives the column a cell.
   */
  private int cellIndex = -1;

  protected ColumnNode(ColumnRef clause, QueryNode parent, String sourceName) {
    super(clause, parent);
    this.name = clause.getName();
    // A column counts as qualified only when written with a table name. Otherwise source stays
    // null until bindSource.
    this.qualified = sourceName != null;
    if (sourceName != null) this.source = new TableRef(sourceName);
  }

  /**
   * A shallow copy: source, entry, binding and boundTo are shared with the original node, not
   * duplicated.
   */
  private ColumnNode(ColumnNode node) {
    super(node.expr, node.parent);
    this.name = node.name;
    this.qualified = node.qualified;
    this.source = node.source;
    this.role = node.role;
    this.index = node.index;
    this.entry = node.entry;
    this.ordinal = node.ordinal;
    this.boundTo = node.boundTo;
    this.binding = node.binding;
    this.rowIndex = node.rowIndex;
    this.cellIndex = node.cellIndex;
  }

  /** A copy bound at an index and kept in an entry of the column map. */
  public ColumnNode copyFor(int index, SelectResolver.ColumnMap.ColumnEntry entry) {
    ColumnNode copy = new ColumnNode(this);
    copy.index = index;
    copy.entry = entry;
    return copy;
  }

  @Override
  public LeafColumn cloneAt(int rowIndex, int cellIndex) {
    // The copy keeps index, entry and binding; only the row and cell positions change.
    ColumnNode copy = new ColumnNode(this);
    copy.rowIndex = rowIndex;
    copy.cellIndex = cellIndex;
    return copy;
  }

  @Override
  public String getName() {
    return name;
  }

  /** The column's name, or the name of the column it was bound to. */
  @Override
  public String getColumnName() {
    return binding != null ? binding.getColumnName() : name;
  }

  /** The source's alias (its name when it has none). */
  public String getTableName() {
    return source == null ? null : source.getName();
  }

  @Override
  public TableRef getSource() {
    return source;
  }

  /** Binds the column to a table of the FROM list, known by its alias. */
  public void bindSource(TableRef table) {
    // The new source carries the table's alias, so getTableName() and matches() see the alias from
    // now on.
    this.source = new TableRef(table.getAlias());
  }

  /** Binds the column of an outer statement to the column of a subquery that supplies it. */
  public void bindTo(ColumnNode target) {
    this.boundTo = target;
  }

  @Override
  public boolean isQualified() {
    return qualified;
  }

  /** * as the argument of an aggregate (COUNT(*)): it takes no table's columns. */
  public boolean isStarred() {
    // A bare * outside an aggregate gives false.
    return "*".equals(name) && isInAggregate();
  }

  /**
   * Compares the bound column's name when there is one, and the table alias, both ignoring case.
   */
  public boolean matches(ColumnNode other) {
    return StringUtil.equalsIgnoreCase(getColumnName(), other.getColumnName())
        && StringUtil.equalsIgnoreCase(getTableName(), other.getTableName());
  }

  public int getIndex() {
    return index;
  }

  public SelectResolver.ColumnMap.ColumnEntry getEntry() {
    return entry;
  }

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  @Override
  public int getOrder() {
    return ordinal;
  }

  @Override
  public int getRowIndex() {
    return rowIndex;
  }

  @Override
  public int getCellIndex() {
    return cellIndex;
  }

  public ColumnInfo2 getBinding() {
    return binding;
  }

  @Override
  public void setBinding(int cellIndex, ColumnInfo2 column) {
    // Binding also moves the node to the given cell, so the two are always set together.
    this.cellIndex = cellIndex;
    this.binding = column;
  }

  /** Columns outside the select list are bound when their clause is evaluated. */
  @Override
  public boolean isOptional() {
    // Only a node in the SELECT role must be bound.
    return role() != SELECT;
  }

  @Override
  public String toString() {
    return source == null ? name : source.getName() + "." + name;
  }
}
