package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents a virtual schema table.
 */
class SchemaTableSource implements SchemaSource {
  /**
   * The table name.
   */
  private String tableName;
  
  /**
   * Contains the table schema that explains the structure of the virtual table.
   */
  protected TableMetadata schema;
  
  /**
   * Columns that are not part of the schema definition, kept in their original order.
   */
  private List<ColumnDefinition> otherColumns;
  
  /**
   * Creates a new instance of the class, using the specified table name and additional column list. The
   * column list is used to search for the table definition as a special column identifies a table that was 
   * generated from a schema.
   * @throws QueryException
   */
  public SchemaTableSource(AbstractJiraConnection connection, String tableName, 
      List<ColumnDefinition> columns) throws QueryException {
    otherColumns = new ArrayList<ColumnDefinition>();
    
    List<ColumnDefinition> schemaColumns = new ArrayList<ColumnDefinition>();
    boolean inSchema = true;
    String rawTableName = null;
    // With null columns no schema is built: schema and the table name both stay null.
    if (columns != null) {
      for (ColumnDefinition col : columns) {
        // Leading columns marked @isschema define the schema; once that set has ended,
        // all remaining columns are kept as other columns.
        if (inSchema && col.get("@isschema") != null) {
          if (rawTableName == null) {
            // The first schema column that carries a TableName sets the name.
            rawTableName = col.get("TableName");
          }
          schemaColumns.add(col);
        } else {
          if (schemaColumns.size() > 0) {
            inSchema = false;
          }
          otherColumns.add(col);
        }
      }
      
      // Use table name specified in the embedded definition, otherwise the one specified in the raw query 
      // name.
      if (StringUtil.isEmpty(rawTableName)) {
        rawTableName = tableName;
      }
      
      SchemaBuilder sb = new SchemaBuilder(null);
      sb.setConnection(connection);
      
      ColumnInfo2[] columnList = sb.build(rawTableName, schemaColumns, false);
      
      // Prefer the BaseColumnName attribute of the incoming column definition when it is given.
      ColumnInfo2[] namedColumns = new ColumnInfo2[columnList.length];
      // build must return one column per schema column, in the same order, because i indexes both
      // lists.
      for (int i = 0; i < columnList.length; i++) {
        ColumnInfo2 column = columnList[i];
        String baseColumnName = schemaColumns.get(i).get("BaseColumnName");
        if (baseColumnName == null) {
          baseColumnName = column.getColumnName();
        }
        // The ordinal is reset to the position i.
        namedColumns[i] = new ColumnInfo2(i, column.getAlias(), column.getDataType(),
          baseColumnName, column.getDataType(), column);
      }
      schema = new TableMetadata(namedColumns);
    }
    
    this.tableName = rawTableName;
  }
  
  /**
   * Creates a new instance of the class using the table name and other parameters for a table that has
   * already been generated. This constructor is used when the table schema has already been computed.
   * @throws QueryException
   */
  public SchemaTableSource(String tableName, List<ColumnDefinition> columns, TableMetadata table) 
      throws QueryException {
    // The caller's list is kept as is, not copied.
    this.otherColumns = columns;
    String rawTableName = null;
    // With an empty table the name always comes from the argument.
    if (table.size() > 0) {
      // If the table name exists in the actual table itself, prefer that name.
      rawTableName = table.getColumnAt(0).getTableName();
    }
    
    // If the table name wasn't defined in the metadata, use the table name
    // specified in the call definition.
    if (StringUtil.isEmpty(rawTableName)) {
        rawTableName = tableName;
    }
    
    this.schema = table;
    this.tableName = rawTableName;
  }
  
  /**
   * Gets the definition of the table.
   */
  public TableMetadata getSchema() {
    return schema;
  }
  
  /**
   * Gets all tables as a hash table of name/table-schema pairs.
   */
  public Hashtable<String, TableMetadata> getTableMap() {
    // Keys are lowercased, so lookups must lowercase the name as well.
    Hashtable<String, TableMetadata> tables = new Hashtable<String, TableMetadata>();
    if (!StringUtil.isEmpty(tableName)) {
      tables.put(tableName.toLowerCase(), getSchema());
    }
    return tables;
  }
  
  /**
   * Gets a list of other column definitions that aren't part of the schema.
   */
  public List<ColumnDefinition> getColumns() {
    return otherColumns;
  }
  
  @Override
  public void bindTable(TableRef table) throws QueryException {
    // no op
  }

  @Override
  public void bindStatement(StatementNode statement) throws QueryException {
    // no op
  }

  @Override
  public void bindColumn(ColumnRef columnRef) throws QueryException {
    this.bindColumn(columnRef, schema);
    
    // The table name in this error is always passed as an empty string.
    if (columnRef.getExpression() == null) {
      throw MessageFormatter.createError("MetadataSchemaMgr", 
          "Unrecognized column [{0}] in query for table [{1}].",
          new Object[] { columnRef.getName(), "" });
    }
  }

  @Override
  public void bindCondition(Condition condition) throws QueryException {
    // no op
  }
  
  /**
   * Binds the column to an expression.
   * @throws QueryException
   */
  private void bindColumn(ColumnRef columnRef, TableMetadata table) throws QueryException {
    String colName = columnRef.getName();
    String tableAlias = columnRef.getTableAlias();
    
    // A null schema leaves every column unbound.
    if (table != null) {
      // Locate column in available column lists.
      if (table.hasColumn(colName, tableAlias)) {
        columnRef.setExpression(lookupColumn(colName, tableAlias, table));
        return;
      }
    }
    
    // Unknown columns get an expression without a resolved column definition.
    columnRef.setExpression(new ColumnExpression(new UnboundColumn(colName, columnRef.getTableAlias())));
  }
  
  /**
   * Resolves the column expression instance for the specified column name and table alias.
   * @throws QueryException
   */
  private ColumnExpression lookupColumn(String columnName, String tableAlias, TableMetadata table) throws QueryException {
    ColumnInfo2 col = table.getColumn(columnName, tableAlias);
    ColumnExpression colExp = new ColumnExpression(col);
    colExp.type = col.getDataType();
    return colExp;
  }
}
