package PrilaTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Rows by hash, in the order they came.
 */
public class RowMap extends LinkedHashMap<Integer, Row> {
  public void putRow(int hash, Row row) {
    put(hash, row);
  }

  public List<Row> getRowList() {
    return new ArrayList<Row>(values());
  }
}
