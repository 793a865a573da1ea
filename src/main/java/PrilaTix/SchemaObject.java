package PrilaTix;

/** An object of a schema: its name and kind (TABLE, VIEW, PROCEDURE). */
public class SchemaObject {
  private final String name;
  private final String type;

  public SchemaObject(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }
}
