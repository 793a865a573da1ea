/*
 * Adapts a ResultSet2 to ResultCursor. Moves and values pass straight to the rows, failures are
 * rewrapped as coded errors with code 16, and column metadata is converted once to TdsColumns and
 * cached.
 */
package PrilaTix;

/** A cursor over the rows of a statement's result, each hasMoreRows() moving to the next row. */
public class CursorResult implements ResultCursor {
  private final ResultSet2 rows;
  private final FromClause key;
  private TdsColumn[] columns;

  public CursorResult(ResultSet2 rows, FromClause key) {
    this.rows = rows;
    this.key = key;
  }

  @Override
  public boolean hasMoreRows() {
    try {
      return this.rows.next();
    }
    catch (Exception ex) {
      // Move failures surface as an unchecked CodedException with code 16 and the cause's message,
      // as CursorException does for values.
      throw new CodedException(ex, 16, CodedException.messageOf(ex));
    }
  }

  @Override
  public Object getValue(int index) throws CursorException {
    try {
      return this.rows.getValue(index);
    }
    catch (Exception ex) {
      throw new CursorException(ex);
    }
  }

  @Override
  public FromClause getKey() {
    return this.key;
  }

  @Override
  public TdsColumn[] getColumns() throws CursorException {
    // The columns are built on the first call and reused afterwards.
    if (this.columns == null) {
      try {
        ColumnInfo2[] infos = this.rows.getColumns();
        this.columns = new TdsColumn[infos.length];
        for (int i = 0; i < infos.length; ++i) {
          // Length, precision and scale come from the data type's TypeInfo, not from the column
          // itself.
          TypeInfo type = TypeInfo.of((short)infos[i].getDataType());
          TdsColumn column = new TdsColumn();
          column.name = infos[i].getColumnName();
          column.typeCode = type.typeCode;
          column.length = type.typeLength;
          // Any nonzero nullable flag counts as nullable, and referenced columns are marked as
          // keys.
          column.nullable = infos[i].getNullable() != 0;
          column.precision = type.typePrecision;
          column.scale = type.typeScale;
          column.isKey = infos[i].isReferenced();
          this.columns[i] = column;
        }
      }
      catch (Exception ex) {
        throw new CursorException(ex);
      }
    }
    return this.columns;
  }
}
