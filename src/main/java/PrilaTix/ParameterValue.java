/*
 * Carries one named bind value and its java.sql.Types code; the two-argument constructor defaults
 * the code to VARCHAR, and after construction only the code can change, through setType.
 */
package PrilaTix;

/** A named parameter value with its java.sql.Types code (VARCHAR unless set). */
public class ParameterValue implements BindParam {
  private final String name;
  private final Object value;
  private int type;

  public ParameterValue(String name, Object value) {
    this(name, java.sql.Types.VARCHAR, value);
  }

  public ParameterValue(String name, int type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Object getValue() {
    return this.value;
  }

  public int getType() {
    return this.type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
