package PrilaTix;

/** A table or view of the metadata: name, type (TABLE or VIEW) and its descriptive fields. */
public class TableInfo implements Cloneable {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String type;
  private final String remarks;
  private final String owner;
  private final boolean hidden;
  private final String comment;

  public TableInfo(String catalog, String schema, String name, String type, String remarks, String owner, boolean hidden, String comment) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.type = type;
    this.remarks = remarks;
    this.owner = owner;
    this.hidden = hidden;
    this.comment = comment;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }

  public String getRemarks() {
    return this.remarks;
  }

  public String getOwner() {
    return this.owner;
  }

  public boolean isHidden() {
    return this.hidden;
  }

  public String getComment() {
    return this.comment;
  }

  @Override
  public TableInfo clone() {
    try {
      return (TableInfo)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  // --- cache: the names TableInfoSchema reads (by position: properties = remarks, remark = owner, extra info = comment) ---
  public String getCatalogName() {
    return this.catalog;
  }

  public String getSchemaName() {
    return this.schema;
  }

  public String getTableName() {
    return this.name;
  }

  public String getTableType() {
    return this.type;
  }

  public String getProperties() {
    return this.remarks;
  }

  public String getRemark() {
    return this.owner;
  }

  public java.util.Map<String, ?> getExtraInfo() {
    return MetadataTableBase.parseExtraInfo(this.comment);
  }
}
