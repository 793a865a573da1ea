package PrilaTix;

/** A parsed statement: its column list, FROM list, WHERE condition and named parameters. */
public abstract class StatementNode implements Cloneable {
  protected SourceInfo location;
  protected ColumnList<ColumnRef> columns = new ColumnList<ColumnRef>();
  protected ColumnList<TableRef> tables = new ColumnList<TableRef>();
  protected Condition where;
  protected ColumnList<NamedParam> namedParams = new ColumnList<NamedParam>();
  protected TableResult resultTable;

  protected StatementNode(SourceInfo location) {
    this.location = location;
  }

  public ColumnList<ColumnRef> getColumns() {
    return columns;
  }

  /**
   * The given list itself is stored, not copied, so later changes to it show up here.
   */
  @SuppressWarnings("unchecked")
  public void setColumns(ColumnList<? extends ColumnRef> columns) {
    this.columns = (ColumnList<ColumnRef>) columns;
  }

  /**
   * Null when there are no tables; setFrom keeps the first entry a FromClause for this cast.
   */
  public FromClause getFrom() {
    return tables.isEmpty() ? null : (FromClause) tables.get(0);
  }

  public ColumnList<TableRef> getFromItems() {
    return tables;
  }

  public void setFrom(TableRef table) {
    // A plain reference is wrapped; only the first entry is replaced, and later entries stay.
    FromClause from = table instanceof FromClause ? (FromClause) table : new FromClause(table);
    if (tables.isEmpty()) tables.add(from);
    else tables.set(0, from);
  }

  public void setTable(String table) {
    setFrom(new FromClause(table));
  }

  public String getName() {
    return tables.isEmpty() ? null : tables.get(0).getName();
  }

  public String getTableName() {
    return tables.isEmpty() ? null : tables.get(0).getTableName();
  }

  public Condition getWhere() {
    return where;
  }

  public void setWhere(Condition where) {
    this.where = where;
  }

  public ColumnList<NamedParam> getNamedParams() {
    return namedParams;
  }

  /** More than one table: a comma list or a join. */
  public boolean isMultiTable() {
    // A single FROM item still counts as several tables when it carries a join.
    return tables.size() > 1 || (!tables.isEmpty() && tables.get(0).getNext() != null);
  }

  /** The table name behind a table alias (or the given name when no table has that alias). */
  public String resolveAlias(String alias) {
    for (TableRef t : tables) {
      // Follows the join chain: each join's target is the next table to check.
      for (TableRef s = t; s != null; s = s.getNext() == null ? null : s.getNext().getTarget()) {
        // getAlias falls back to the name, so a table without an alias also matches on its own
        // name.
        if (alias.equalsIgnoreCase(s.getAlias()) && s.getName() != null) return s.getName();
      }
    }
    return alias;
  }

  /** The select item that a column name of the table refers to: the item with that alias or name. */
  public ColumnRef resolveColumn(String tableName, String name) {
    // Aliases are searched in a full pass first, so an alias wins over a same-named column
    // anywhere in the list.
    for (ColumnRef c : columns) {
      if (name.equalsIgnoreCase(c.getAlias())) return c;
    }
    for (ColumnRef c : columns) {
      // An unqualified column matches any table; a qualified one matches only when its table, with
      // the alias resolved, is tableName.
      if (!c.hasAlias() && name.equalsIgnoreCase(c.getName())
          && (c.getTable() == null || tableName.equalsIgnoreCase(resolveAlias(c.getTable().getName())))) return c;
    }
    // With no match, a new column of that name is returned, never null.
    return new ColumnExpr(name);
  }

  /**
   * The lists are rebuilt so later adds or removals on one node do not reach the other; the WHERE
   * condition is shared and resultTable is not copied.
   */
  protected void copyFrom(StatementNode source) {
    this.location = source.location;
    this.columns = copy(source.columns);
    this.tables = copy(source.tables);
    this.where = source.where;
    this.namedParams = copy(source.namedParams);
  }

  /**
   * A null list stays null.
   */
  static <T> ColumnList<T> copy(ColumnList<T> list) {
    if (list == null) return null;
    ColumnList<T> c = new ColumnList<T>();
    c.addAll(list);
    return c;
  }

  /** The table the statement's results were read into (set when its rows are cached). */
  public void setResultTable(TableResult resultTable) {
    this.resultTable = resultTable;
  }

  @Override
  public abstract Object clone();

}
