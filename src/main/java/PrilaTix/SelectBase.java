package PrilaTix;

/** A select-like statement. */
public abstract class SelectBase extends StatementNode {
  protected ColumnList<FilterItem> filters;
  protected ColumnList<RowSet> rowSets = new ColumnList<RowSet>();

  protected SelectBase(SourceInfo location) {
    super(location);
  }

  /** Lets the source bind the statement, its tables, its select items and its WHERE condition. */
  public void accept(SchemaSource source) throws Exception {
    source.bindStatement(this);
    for (TableRef t : tables) {
      // Each FROM item is followed through its join targets until getNext is null, so joined
      // tables are bound too.
      for (TableRef s = t; s != null; s = s.getNext() == null ? null : s.getNext().getTarget())
        source.bindTable(s);
    }
    for (ColumnRef c : columns)
      source.bindColumn(c);
    // The condition is bound only when there is a WHERE.
    if (where != null) source.bindCondition(where);
  }

  /** The table with the given alias or name. */
  public TableRef getColumn(String name) {
    for (TableRef t : tables) {
      for (TableRef s = t; s != null; s = s.getNext() == null ? null : s.getNext().getTarget()) {
        if (name.equalsIgnoreCase(s.getAlias()) || name.equalsIgnoreCase(s.getName())) return s;
      }
    }
    return null;
  }

  public TableRef getMeta() {
    return getFrom();
  }

  /** The row sets the engine attached to the statement. */
  public ColumnList<RowSet> getRowSet() {
    return rowSets;
  }

  public ColumnList<ColumnRef> getParams() {
    return columns;
  }

  public void setParams(ColumnList<ColumnRef> cols) {
    this.columns = cols;
  }

  public ColumnList<FilterItem> getFilters() {
    return filters;
  }

  public void setFilters(ColumnList<FilterItem> list) {
    this.filters = list;
  }

  /** The FROM list. */
  @SuppressWarnings("unchecked")
  public ColumnList<SelectItem> getSelectItems() {
    // This is the same list as tables, seen as SelectItem, so writes through it change tables.
    return (ColumnList<SelectItem>) (ColumnList<?>) tables;
  }

  @Override
  protected void copyFrom(StatementNode source) {
    super.copyFrom(source);
    SelectBase s = (SelectBase) source;
    // The filters and row sets go through copy(). The rest comes from super.copyFrom.
    this.filters = copy(s.filters);
    this.rowSets = copy(s.rowSets);
  }
}
