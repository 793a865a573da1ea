package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a statement into a result model: bind() resolves its tables and clauses, resolveAt() hands the bound
 * columns to the model. A subquery's resolver has the outer statement's resolver as its parent.
 */
public abstract class BaseResolver<C> {
  private final C connection;
  private final StatementNode statement;
  private final BaseResolver<C> parent;
  private int nodeId;
  private List<BoundRow<C>> rows;
  private List<TableRef> tables = new ArrayList<TableRef>();

  protected BaseResolver(C connection, StatementNode statement, BaseResolver<C> parent) {
    this.connection = connection;
    this.statement = statement;
    this.parent = parent;
  }

  /** Numbers the resolver by its nesting depth; its columns are bound at that index. */
  protected void init() {
    // The top statement is 0 and each nested subquery one more; the parent's init must have run
    // first.
    nodeId = parent == null ? 0 : parent.nodeId + 1;
  }

  public C getConnection() {
    return connection;
  }

  public StatementNode getStatement() {
    return statement;
  }

  public BaseResolver<C> getParent() {
    return parent;
  }

  public int getNodeId() {
    return nodeId;
  }

  /** The tables of the statement in join order, the first one carrying the join chain (none without a FROM). */
  public List<TableRef> getTables() {
    return tables;
  }

  public void bind(ResultModel model) throws Exception {
    // Fresh rows on every bind, so binding again does not add to the previous rows.
    reset(new ArrayList<BoundRow<C>>());
    tables = resolveRows(model, statement);
  }

  public void resolveAt(int bindIndex, ResultModel model) throws Exception {
    finish(bindIndex, model);
  }

  protected ArrayList<TableRef> resolveRows(ResultModel model, StatementNode query) throws Exception {
    ArrayList<TableRef> tables = new ArrayList<TableRef>();
    TableRef first = resolveFirstTable(query);
    // The default-source placeholder is not a table, so a statement without FROM gets an empty
    // list.
    if (!ReservedNames.DEFAULT_ALIAS.equals(first.getName())) tables.add(first);
    return tables;
  }

  protected void reset(List<BoundRow<C>> rows) {
    this.rows = rows;
  }

  protected abstract void finish(int bindIndex, ResultModel model) throws Exception;

  /** The first table of the FROM list; a statement without one reads from the default source. */
  protected TableRef resolveFirstTable(StatementNode query) {
    // Only the first FROM item is returned; the later ones are reached through its join chain.
    return query.getFromItems().isEmpty() ? new TableRef(ReservedNames.DEFAULT_ALIAS) : query.getFromItems().get(0);
  }
}
