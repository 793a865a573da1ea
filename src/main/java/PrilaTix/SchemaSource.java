package PrilaTix;

/** Binds the parts of a statement to a schema: tables, the statement, its columns and conditions. */
public interface SchemaSource {
  void visitStatement(TableRef value) throws QueryException;

  void visitParse(StatementNode value) throws QueryException;

  void bindColumn(ColumnRef columnRef) throws QueryException;

  void visitValue(Condition visitor) throws QueryException;
}
