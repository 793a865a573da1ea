package PrilaTix;

/** What a table, view or stored procedure of the metadata has: where it is, its name, type, remarks and owner. */
public class CatalogObject {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String type;
  private final String remarks;
  private final String owner;

  public CatalogObject(String catalog, String schema, String name, String type, String remarks, String owner) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.type = type;
    this.remarks = remarks;
    this.owner = owner;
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
}
