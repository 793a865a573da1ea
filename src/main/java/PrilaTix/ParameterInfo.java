/*
 * Holds one row of stored-procedure parameter metadata as fifteen final fields, filled once by the
 * constructor and only read back through getters, so an instance never changes after creation.
 */
package PrilaTix;

/** A parameter (or result column) of a stored procedure. */
public class ParameterInfo {
  private final String catalog;
  private final String schema;
  private final String procedureName;
  private final String parameterName;
  private final String columnType;
  private final String typeName;
  /**
   * The int fields from dataType to nullable carry whatever codes the caller supplies; this class
   * gives them no meaning or defaults.
   */
  private final int dataType;
  private final int precision;
  private final int length;
  private final int scale;
  private final int radix;
  private final int nullable;
  private final String remarks;
  private final String defaultValue;
  /**
   * ordinal is stored as given, so nothing here ties it to the parameter's place in a list.
   */
  private final int ordinal;

  /**
   * Stores every argument exactly as passed, in the same order as the fields, with no check for
   * nulls, ranges or consistency; swapping two same-typed arguments such as precision and length
   * compiles and goes unnoticed.
   */
  public ParameterInfo(String catalog, String schema, String procedureName, String parameterName, String columnType, String typeName,
      int dataType, int precision, int length, int scale, int radix, int nullable, String remarks, String defaultValue, int ordinal) {
    this.catalog = catalog;
    this.schema = schema;
    this.procedureName = procedureName;
    this.parameterName = parameterName;
    this.columnType = columnType;
    this.typeName = typeName;
    this.dataType = dataType;
    this.precision = precision;
    this.length = length;
    this.scale = scale;
    this.radix = radix;
    this.nullable = nullable;
    this.remarks = remarks;
    this.defaultValue = defaultValue;
    this.ordinal = ordinal;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getProcedureName() {
    return this.procedureName;
  }

  public String getParameterName() {
    return this.parameterName;
  }

  public String getColumnType() {
    return this.columnType;
  }

  public String getTypeName() {
    return this.typeName;
  }

  public int getDataType() {
    return this.dataType;
  }

  public int getPrecision() {
    return this.precision;
  }

  public int getLength() {
    return this.length;
  }

  public int getScale() {
    return this.scale;
  }

  public int getRadix() {
    return this.radix;
  }

  public int getNullable() {
    return this.nullable;
  }

  public String getRemarks() {
    return this.remarks;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public int getOrdinal() {
    return this.ordinal;
  }
}
