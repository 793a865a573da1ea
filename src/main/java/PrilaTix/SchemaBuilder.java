package PrilaTix;

import java.sql.Types;
import java.util.List;

/** Builds the columns of a result from the schema rows (@isschema) a source sends before its data rows. */
public class SchemaBuilder {
  private ConnectionInfo connection;

  /**
   * The options are not read.
   */
  public SchemaBuilder(Object options) {
  }

  public void setConnection(ConnectionInfo connection) {
    this.connection = connection;
  }

  /** One column per schema row: ColumnName, DataType (java.sql.Types), ColumnSize, NumericScale. */
  public ColumnInfo2[] build(String table, List<? extends ColumnDefinition> rows, boolean includeHidden) {
    ColumnInfo2[] columns = new ColumnInfo2[rows.size()];
    for (int i = 0; i < columns.length; i++) {
      ColumnDefinition row = rows.get(i);
      // Absent values default to a size of 2000, DataType VARCHAR and NumericScale 0.
      int size = StringUtil.toInt(row.get("ColumnSize"), 2000);
      // Without a connection, the catalog and schema are null. Every column is nullable (1), and
      // its ordinal is the row index.
      columns[i] = new ColumnInfo2((this.connection == null) ? null : this.connection.getCatalog(),
          (this.connection == null) ? null : this.connection.getSchema(), null, null, table, row.get("ColumnName"),
          StringUtil.toInt(row.get("DataType"), Types.VARCHAR), row.get("DataTypeName"), size, size,
          StringUtil.toInt(row.get("NumericScale"), 0), 10, 1, false, null, null, false, i, true, null, null);
    }
    return columns;
  }
}
