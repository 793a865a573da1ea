package PrilaTix;

import java.util.List;

/**
 * What a query step reads from its surroundings: the execution context, the bound parameter
 * values, and the result fields of a table.
 */
interface ContextSource {
  ExecutionContext getContext();

  List<ParameterValue> getColumns();

  /**
   * Looks up the fields by the table's name. Any failure reaches the caller as an Exception.
   */
  List<ResultColumn> getFieldsByName(String tableName) throws Exception;
}
