package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** A list of stored procedures. */
public class ProcedureList {
  private final List<ProcedureInfo> procedures = new ArrayList<>();

  public ProcedureList(ProcedureInfo[] procedures) {
    if (procedures != null) {
      for (ProcedureInfo procedure : procedures) {
        this.procedures.add(procedure);
      }
    }
  }

  public int size() {
    return this.procedures.size();
  }

  public String getCatalogAt(int index) {
    return this.procedures.get(index).getCatalog();
  }

  public String getSchemaAt(int index) {
    return this.procedures.get(index).getSchema();
  }

  public String getNameAt(int index) {
    return this.procedures.get(index).getName();
  }

  public String getName(int index) {
    return getNameAt(index);
  }

  public String getCatalog(int index) {
    return getCatalogAt(index);
  }

  public String getSchema(int index) {
    return getSchemaAt(index);
  }

  public void sort() {
    this.procedures.sort((a, b) -> StringUtil.compareIgnoreCase(a.getName(), b.getName()));
  }
}
