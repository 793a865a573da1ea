package PrilaTix;

/** A stored procedure of the metadata. */
public class ProcedureInfo extends CatalogObject {
  public ProcedureInfo(String catalog, String schema, String name, String type, String remarks, String owner) {
    super(catalog, schema, name, type, remarks, owner);
  }
}
