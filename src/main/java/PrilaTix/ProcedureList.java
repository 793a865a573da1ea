package PrilaTix;

/** A list of stored procedures. */
public class ProcedureList extends CatalogObjectList<ProcedureInfo> {
  public ProcedureList(ProcedureInfo[] procedures) {
    super(procedures);
  }
}
