/*
 * Schema event listener that does nothing for every event except one. The binary-field callback
 * sets the first element of its skip array to true, and the other callbacks have empty bodies.
 */
package PrilaTix;

class NoOpListener implements SchemaEventListener
{
  @Override
  public void onTableCount(int noTables, String schema) { }
  @Override
  public void onTable(String tblName, int fields, String schema) { }
  
  @Override
  public void onColumnFix(int fix, String col) { }
  
  @Override
  public void onResultCount(int resCount) { }
  
  @Override
  public void onColumn(int index, String col) { }
  
  @Override
  public void onColumnAlias(String col, String tblAlias) { }
  
  @Override
  public void onColumnType(int index, String col, String typeName) { }
  
  @Override
  public void onXmlField(String xmlField, boolean[] keep) { }
  
  @Override
  public void onParameter(String schemaName, String field2, String catName, String typeName, String paramName, boolean flag) { }
  
  @Override
  public void onBinaryField(byte imgBytes[], String typeName, String field2, String paramName, boolean[] skip) 
  {
    // The one-element array is an out-parameter the caller reads back after the call; an empty
    // array would throw ArrayIndexOutOfBoundsException here.
    skip[0] = true; 
  }

  @Override
  public void onMethod(String methodName) { }
  @Override
  public void onRowCount(int resCount) { }
  @Override
  public void onTableRow(String tblName, int row, String schema) { }
  @Override
  public void onChanges(int idx, long syncFlags, int exclusive, byte[] changes) { }
}
