package PrilaTix;

/** A schema of a catalog, as the metadata calls list it. */
public class SchemaInfo {
  private final String catalog;
  private final String schema;
  private final String remarks;

  public SchemaInfo(String catalog, String schema, String remarks) {
    this.catalog = catalog;
    this.schema = schema;
    this.remarks = remarks;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getRemarks() {
    return this.remarks;
  }
}
