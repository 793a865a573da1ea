/*
 * Base for named SQL functions: each subclass fixes its name and java.sql.Types result type when
 * built, computes a result from an array of argument values, and reports whether it aggregates.
 */
package PrilaTix;

/**
 * A named SQL function of a java.sql.Types result type.
 */
public abstract class SqlFunction {
  private final String name;
  private final int sqlType;

  protected SqlFunction(String name, int sqlType) {
    this.name = name;
    this.sqlType = sqlType;
  }

  public String getName() {
    return name;
  }

  public int getSqlType() {
    return sqlType;
  }

  public abstract Object evaluate(Object[] values) throws Exception;

  public abstract boolean isAggregate();
}
