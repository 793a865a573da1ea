/*
 * Declares listener-style callbacks, extending EventListener, for supplying statement parameters.
 * They cover text in plain, N-, long, named and indexed forms, plus null, default, decimal and
 * boolean-array values. registerParameter declares a parameter by name, SQL type, schema, type
 * name and file name.
 */
package PrilaTix;

public interface ParameterSetter extends java.util.EventListener
{
  public void setText(int parameterIndex, String x);

  public void setNamedText(String parameterName, int parameterIndex, String x);

  public void setNText(int parameterIndex, String x);

  public void setNull(int parameterIndex);

  public void setLongText(int parameterIndex, String x);

  public void setTextByName(String parameterName, String x);

  public void setIndexedNamedText(int parameterIndex, String parameterName, String x);

  public void setBooleanArray(String parameterName, boolean[] array);

  public void registerParameter(String parameterName, String sqlType, String schemaName, String typeName, String fileName, boolean initialized);

  public void setNamedNText(String parameterName, int parameterIndex, String x);

  public void setDefault(int parameterIndex);

  public void setDecimal(int parameterIndex, long length, int signum, byte[] x);
}
