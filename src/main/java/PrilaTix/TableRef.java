package PrilaTix;

/** A table reference: a named table, a derived table (subquery) or a table function, with its alias and joins. */
public class TableRef implements SelectItem {
  protected String catalog;
  protected String schema;
  protected String table;
  protected String alias;
  protected String hints;
  protected StatementNode subquery;
  protected String options;
  protected JoinClause next;
  protected int position;
  protected FunctionCall function;
  protected TableRef parentRef;

  public TableRef(String table) {
    this(null, null, table, null);
  }

  public TableRef(String catalog, String schema, String table) {
    this(catalog, schema, table, null);
  }

  public TableRef(String catalog, String schema, String table, String alias) {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.alias = alias;
  }

  public TableRef(String catalog, String schema, String table, String alias, String hints, JoinClause joins,
      StatementNode subquery, String options) {
    this(catalog, schema, table, alias);
    this.hints = hints;
    this.next = joins;
    this.subquery = subquery;
    this.options = options;
  }

  public TableRef(String catalog, String schema, String table, String alias, JoinClause next, String hints,
      int position, String options) {
    this(catalog, schema, table, alias, hints, next, null, options);
    this.position = position;
  }

  /** A copy of the given reference. */
  protected TableRef(TableRef t) {
    // The copy shares the join chain, subquery, function and parent reference with the source.
    this(t.catalog, t.schema, t.table, t.alias, t.hints, t.next, t.subquery, t.options);
    this.position = t.position;
    this.function = t.function;
    this.parentRef = t.parentRef;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return table;
  }

  /** The table name, or the alias of a derived table. */
  public String getName() {
    // A derived table has no table name, so its alias stands in.
    return table != null ? table : alias;
  }

  /** The alias, or the name when there is none. */
  public String getAlias() {
    // Never null while a name is set.
    return alias != null ? alias : getName();
  }

  /** catalog.schema.table, with the parts that are set. */
  public String getFullName() {
    // Schema "dbo" with table "T" and no catalog gives "dbo.T".
    return (catalog != null ? catalog + "." : "") + (schema != null ? schema + "." : "") + table;
  }

  public String getHints() {
    return hints;
  }

  public String getOptions() {
    return options;
  }

  public StatementNode getSubquery() {
    return subquery;
  }

  public FunctionCall getFunction() {
    return function;
  }

  public TableRef getParentRef() {
    return parentRef;
  }

  public int getPosition() {
    return position;
  }

  /** The join that follows this table. */
  public JoinClause getNext() {
    return next;
  }

  public void setNext(JoinClause next) {
    this.next = next;
  }

  @Override
  public TableRef getFrom() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    // Compares the reference text ignoring case; joins are left out, while alias and hints count.
    return o instanceof TableRef && toRefString().equalsIgnoreCase(((TableRef) o).toRefString());
  }

  @Override
  public int hashCode() {
    // Lower-cased so that references equal ignoring case hash alike.
    return toRefString().toLowerCase().hashCode();
  }

  /** The reference without its joins. */
  public String toRefString() {
    String s;
    if (subquery != null) {
      s = "(" + subquery + ")";
    } else if (function != null) {
      s = function.toString();
    } else {
      s = (catalog != null ? SqlText.name(catalog) + "." : "") + (schema != null ? SqlText.name(schema) + "." : "")
          + SqlText.name(table);
    }
    // An alias equal to the table name, case included, is not printed: "T AS T" becomes "T".
    if (alias != null && !alias.equals(table)) s += " AS " + SqlText.name(alias);
    return hints == null ? s : s + " " + hints;
  }

  @Override
  public String toString() {
    // Adds the join chain after the reference.
    return next == null ? toRefString() : toRefString() + " " + next;
  }
}
