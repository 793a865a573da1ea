/*
 * Declares what a connection exposes: its current catalog and schema, and metadata lookups for
 * tables, views, columns, procedures and their parameters, filtered by catalog and schema. It also
 * offers named string properties, a factory for driver sessions, and a registry of SQL functions.
 */
package PrilaTix;

import java.util.List;

/** What the driver session and the ops see of a connection: names, properties, metadata and functions. */
public interface ConnectionInfo {
  String getCatalog();

  String getSchema();

  TableInfo[] getTables(String catalog, String schema) throws Exception;

  TableInfo[] getViews(String catalog, String schema) throws Exception;

  ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception;

  ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception;

  ParameterInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;

  List<String> getPropertyNames();

  void setProperty(String name, String value);

  String getProperty(String name);

  DatabaseSession createDriver();

  FunctionSource getFunctionRegistry();

  /**
   * A definition added here is what getFunction later finds by name.
   */
  void registerFunction(FunctionDefinition definition);

  FunctionDefinition getFunction(String name) throws Exception;
}
