package PrilaTix;

import java.util.List;

/**
 * Rows at hand: the current page of a cursor.
 */
public interface RowSet {
  List<Row> getRows();

  int rowCount();
}
