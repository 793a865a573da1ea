package PrilaTix;

/**
 * A column of a row source or of a result: its name, alias, the table it comes from and its SQL type.
 */
public class ColumnInfo {
  private final String name;
  private final String alias;
  private final String sourceName;
  private final int sqlType;

  public ColumnInfo(String name, String alias, String sourceName, int sqlType) {
    this.name = name;
    this.alias = alias == null ? name : alias;
    this.sourceName = sourceName;
    this.sqlType = sqlType;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public String getSourceName() {
    return sourceName;
  }

  public String getQualifiedName() {
    return sourceName == null ? name : sourceName + "." + name;
  }

  public int getSqlType() {
    return sqlType;
  }
}
