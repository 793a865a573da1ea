package PrilaTix;

/** A table or view of the metadata: name, type (TABLE or VIEW) and its descriptive fields. */
public class TableInfo extends CatalogObject implements Cloneable {
  private final boolean hidden;
  private final String comment;

  public TableInfo(String catalog, String schema, String name, String type, String remarks, String owner, boolean hidden, String comment) {
    super(catalog, schema, name, type, remarks, owner);
    this.hidden = hidden;
    this.comment = comment;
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
      // The class is Cloneable, so the catch is not expected to run; the final fields are copied
      // as they are.
      return (TableInfo)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public java.util.Map<String, ?> getExtraInfo() {
    // The comment is parsed again on every call.
    return MetadataTableBase.parseExtraInfo(this.comment);
  }
}
