/*
 * Holds one column's metadata in private fields that only constructors set: names and table, SQL
 * type code and sizes, nullability and key flags, and a table of extra attributes. Attribute keys
 * are stored in lower case and getAttribute lowercases its argument, so lookups ignore case. Every
 * constructor ends up in the first one. The copy constructors start from (ordinal, column) and
 * then overwrite chosen fields such as type, size or name. Fields outside the first constructor's
 * list (table type, alias, read-only, auto-increment) are set after the delegation.
 */
package PrilaTix;

import java.sql.Types;
import java.util.Hashtable;

/**
 * A column of a table, view or result: names, SQL type, sizes, flags, the column it references, and its extra
 * attributes (e.g. other:outputname), looked up case-insensitively.
 */
public class ColumnInfo2 {
  private String catalog;
  private String schema;
  private String tableAlias;
  private String owner;
  private String tableName;
  private String tableType;
  private String columnName;
  private String columnAlias;
  private int dataType;
  private String typeName;
  private int columnSize;
  private int bufferLength;
  private int decimalDigits;
  private int radix;
  private int nullable;
  private boolean pseudoColumn;
  private String remarks;
  private String defaultValue;
  private boolean keyColumn;
  private int ordinal;
  private boolean searchable;
  private String reference;
  private boolean readOnly;
  private boolean autoIncrement;
  /**
   * Keys are lower case, so "IsPseudoColumn" and "ispseudocolumn" reach the same entry.
   */
  private Hashtable<String, String> extra;

  public ColumnInfo2(String catalog, String schema, String tableAlias, String owner, String tableName, String columnName,
      int dataType, String typeName, int columnSize, int bufferLength, int decimalDigits, int radix, int nullable,
      boolean pseudoColumn, String remarks, String defaultValue, boolean keyColumn, int ordinal, boolean searchable,
      String reference, Hashtable<String, String> extra) {
    this.catalog = catalog;
    this.schema = schema;
    this.tableAlias = tableAlias;
    this.owner = owner;
    this.tableName = tableName;
    this.columnName = columnName;
    this.dataType = dataType;
    this.typeName = typeName;
    this.columnSize = columnSize;
    this.bufferLength = bufferLength;
    this.decimalDigits = decimalDigits;
    this.radix = radix;
    this.nullable = nullable;
    this.pseudoColumn = pseudoColumn;
    this.remarks = remarks;
    this.defaultValue = defaultValue;
    this.keyColumn = keyColumn;
    this.ordinal = ordinal;
    this.searchable = searchable;
    this.reference = reference;
    // A new table is always built, so the caller's map is not shared and a null map gives an empty
    // table. Values must be non-null, because Hashtable.put rejects null.
    this.extra = new Hashtable<>();
    if (extra != null) {
      for (String key : extra.keySet()) {
        this.extra.put(key.toLowerCase(), extra.get(key));
      }
    }
  }

  public ColumnInfo2(int ordinal, String schema, String tableAlias, String owner, String tableName, String tableType,
      String columnName, String columnAlias, int dataType, String typeName, int columnSize, int bufferLength,
      int decimalDigits, boolean dbGenerated, boolean ownedByDb, boolean hidden, boolean nullable, boolean readOnly,
      boolean key, boolean autoIncrement, boolean searchable, String reference, Hashtable<String, String> extra) {
    // Radix is fixed at 10, catalog, remarks and default value stay null, pseudoColumn is false,
    // and the boolean nullable becomes code 1 or 0.
    this(null, schema, tableAlias, owner, tableName, columnName, dataType, typeName, columnSize, bufferLength,
        decimalDigits, 10, nullable ? 1 : 0, false, null, null, key, ordinal, searchable, reference, extra);
    this.tableType = tableType;
    this.columnAlias = columnAlias;
    this.readOnly = readOnly;
    this.autoIncrement = autoIncrement;
  }

  /** A copy of the column at another ordinal. */
  public ColumnInfo2(int ordinal, ColumnInfo2 column) {
    // Passing column.extra through the main constructor gives the copy its own attribute table.
    // The four fields outside that constructor are copied afterwards.
    this(column.catalog, column.schema, column.tableAlias, column.owner, column.tableName, column.columnName,
        column.dataType, column.typeName, column.columnSize, column.bufferLength, column.decimalDigits, column.radix,
        column.nullable, column.pseudoColumn, column.remarks, column.defaultValue, column.keyColumn, ordinal,
        column.searchable, column.reference, column.extra);
    this.tableType = column.tableType;
    this.columnAlias = column.columnAlias;
    this.readOnly = column.readOnly;
    this.autoIncrement = column.autoIncrement;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getTableAlias() {
    return this.tableAlias;
  }

  public String getOwner() {
    return this.owner;
  }

  public String getTableName() {
    return this.tableName;
  }

  public String getTableType() {
    return this.tableType;
  }

  public String getColumnName() {
    return this.columnName;
  }

  public String getColumnAlias() {
    return this.columnAlias;
  }

  public int getDataType() {
    return this.dataType;
  }

  public String getTypeName() {
    return this.typeName;
  }

  public int getColumnSize() {
    return this.columnSize;
  }

  public int getBufferLength() {
    return this.bufferLength;
  }

  public int getDecimalDigits() {
    return this.decimalDigits;
  }

  public int getRadix() {
    return this.radix;
  }

  public int getNullable() {
    return this.nullable;
  }

  public boolean isPseudoColumn() {
    return this.pseudoColumn;
  }

  /** Whether SELECT * lists the column: pseudo columns (inputs such as JQL) are left out. */
  public boolean isIncluded() {
    // Either flag leaves the column out: the pseudoColumn field, or an IsPseudoColumn attribute
    // equal to "true" in any case. A missing attribute gives null, which never equals "true".
    return !this.pseudoColumn && !"true".equalsIgnoreCase(getAttribute("IsPseudoColumn"));
  }

  public String getRemarks() {
    return this.remarks;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  /** True for a key column. */
  public boolean isReferenced() {
    // Reads the same keyColumn flag as isKey.
    return this.keyColumn;
  }

  public int getOrdinal() {
    return this.ordinal;
  }

  public boolean isSearchable() {
    return this.searchable;
  }

  public String getReference() {
    return this.reference;
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public boolean isAutoIncrement() {
    return this.autoIncrement;
  }

  public Hashtable<String, String> getExtra() {
    return this.extra;
  }

  public String getAttribute(String name) {
    // A null name gives null instead of failing in toLowerCase.
    return (name == null) ? null : this.extra.get(name.toLowerCase());
  }

  /** A copy of a result column at an ordinal with the type, size, scale and base column name of a page's schema. */
  public ColumnInfo2(int ordinal, int dataType, int columnSize, String baseName, int scale, ColumnInfo2 column) {
    // The copy constructor runs first, so the other fields and the attributes come from column
    // before the type, size, name and scale are replaced.
    this(ordinal, column);
    this.dataType = dataType;
    this.columnSize = columnSize;
    this.columnName = baseName;
    this.decimalDigits = scale;
  }

  @Override
  public String toString() {
    // An unset table or column name prints as "null". getId returns this same text.
    return this.tableName + "." + this.columnName;
  }

  /** A copy with other properties (its own when null). */
  public ColumnInfo2(ColumnInfo2 column, Hashtable<String, String> properties) {
    this(column.ordinal, column);
    if (properties != null) {
      // A non-null properties map replaces the copied attributes entirely rather than merging with
      // them. Keys are lowercased as in the main constructor.
      this.extra = new Hashtable<>();
      for (String key : properties.keySet()) {
        this.extra.put(key.toLowerCase(), properties.get(key));
      }
    }
  }

  /** A copy at a place of a row, with a width and type, belonging to a table. */
  public ColumnInfo2(int ordinal, int columnSize, int dataType, String tableName, ColumnInfo2 column) {
    this(ordinal, column);
    // The size comes before the type here, the reverse of the order in the constructor above.
    this.columnSize = columnSize;
    this.dataType = dataType;
    this.tableName = tableName;
  }

  /** A column read back from a row of ColumnMetadataTable (id = table.column, precision = buffer length, scale = decimal digits). */
  public ColumnInfo2(int ordinal, String id, String catalog, String schema, String tableName, String tableAlias, String columnName,
      String columnAlias, int dataType, int columnSize, int precision, int scale, String typeName, boolean dbGenerated,
      boolean ownedByDb, boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
      String description, String reference, Hashtable<String, String> extra) {
    // Precision fills bufferLength and scale fills decimalDigits. hidden becomes pseudoColumn,
    // description becomes remarks, and searchable is always true. Auto-increment is set when
    // autoIncrement or dbGenerated is true.
    this(catalog, schema, tableAlias, null, tableName, columnName, dataType, typeName, columnSize, precision, scale, 10,
        nullable ? 1 : 0, hidden, description, null, key, ordinal, true, reference, extra);
    this.columnAlias = columnAlias;
    this.readOnly = readOnly;
    this.autoIncrement = autoIncrement || dbGenerated;
  }

  public String getId() {
    return toString();
  }


  public boolean isOwnedByDb() {
    // Derived from pseudoColumn, so for a column built from a metadata row it is the inverse of
    // hidden.
    return !this.pseudoColumn;
  }

  public boolean isNullable() {
    // True for any nonzero code, not only 1.
    return this.nullable != 0;
  }

  public boolean isKey() {
    return this.keyColumn;
  }


  public Hashtable<String, String> getProperties() {
    // Returns a shallow copy, so the caller can change the table without changing this column's
    // attributes.
    return new Hashtable<String, String>(this.extra);
  }

  /** A column of a select list: its name and type name. */
  public ColumnInfo2(String columnName, String typeName) {
    // Defaults: VARCHAR, size and buffer length 2000, nullable code 1, searchable, ordinal 0, and
    // no table or attributes.
    this(null, null, null, null, null, columnName, Types.VARCHAR, typeName, 2000, 2000, 0, 10, 1, false, null, null, false, 0, true, null, null);
  }

  /** The name the column is read under. */
  public String getAlias() {
    // Example: column "price" with alias "p" gives "p"; with no alias it gives "price".
    return (this.columnAlias == null) ? this.columnName : this.columnAlias;
  }

  /** A copy of a column at an ordinal under a label, with its type code, base column name and data type. */
  public ColumnInfo2(int ordinal, String label, int typeCode, String baseName, int dataType, ColumnInfo2 column) {
    this(ordinal, column);
    // The label becomes the alias and baseName replaces the column name, so getAlias returns the
    // label while getColumnName returns the base name.
    this.columnAlias = label;
    this.dataType = dataType;
    this.columnName = baseName;
  }
}
