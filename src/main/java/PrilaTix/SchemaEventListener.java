/*
 * Declares fourteen callbacks an implementation must all provide, covering table and result
 * counts, tables, columns, parameters, methods, rows and change data met while a schema and its
 * rows are read.
 */
package PrilaTix;

/**
 * Receives the events raised while a schema and its rows are read.
 */
public interface SchemaEventListener {
  void onTableCount(int noTables, String schema);

  void onTable(String tblName, int fields, String schema);

  void onColumnFix(int fix, String col);

  void onResultCount(int resCount);

  void onColumn(int index, String col);

  void onColumnAlias(String col, String tblAlias);

  void onColumnType(int index, String col, String typeName);

  /**
   * The keep and skip arrays are passed by reference, so a listener can set their elements for the
   * caller to read.
   */
  void onXmlField(String xmlField, boolean[] keep);

  void onParameter(String schemaName, String field2, String catName, String typeName, String paramName, boolean flag);

  void onBinaryField(byte[] imgBytes, String typeName, String field2, String paramName, boolean[] skip);

  void onMethod(String methodName);

  void onRowCount(int resCount);

  void onTableRow(String tblName, int row, String schema);

  void onChanges(int idx, long syncFlags, int exclusive, byte[] changes);
}
