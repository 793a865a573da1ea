package PrilaTix;

/** Binds the parts of a statement to a schema: tables, the statement, its columns and conditions. */
public interface SchemaSource {
  /**
   * SelectBase.accept binds the statement first, then each table, column and condition.
   */
  void bindTable(TableRef table) throws QueryException;

  void bindStatement(StatementNode statement) throws QueryException;

  void bindColumn(ColumnRef columnRef) throws QueryException;

  void bindCondition(Condition condition) throws QueryException;
}
