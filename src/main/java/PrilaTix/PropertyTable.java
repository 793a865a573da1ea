/*
 * Reads connection properties out of one flat string array, treating each run of seven consecutive
 * values as one property and finding a field by arithmetic instead of building objects.
 */
package PrilaTix;

/**
 * The driver's connection properties from a flat array of 7-tuples: name, description, type, allowed values,
 * default, category, required ("true"/"false").
 */
public class PropertyTable {
  private static final int FIELDS = 7;
  private final String[] values;

  public PropertyTable(String[] values) {
    // Rejects a length that is not a multiple of seven; an empty array gives zero properties.
    if (values.length % FIELDS != 0) {
      throw new IllegalArgumentException("The property table needs " + FIELDS + " fields per property, got " + values.length + " values.");
    }
    this.values = values;
  }

  public int size() {
    return this.values.length / FIELDS;
  }

  private String field(int property, int field) {
    // For property 2, field 4 this reads values[2 * 7 + 4], that is values[18].
    return this.values[property * FIELDS + field];
  }

  public String getName(int i) {
    return field(i, 0);
  }

  public String getDescription(int i) {
    return field(i, 1);
  }

  public String getType(int i) {
    return field(i, 2);
  }

  public String getValues(int i) {
    return field(i, 3);
  }

  public String getDefault(int i) {
    return field(i, 4);
  }

  public boolean isRequired(int i) {
    // Only the text "true", in any letter case, counts as required; null or any other text gives
    // false.
    return Boolean.parseBoolean(field(i, 6));
  }
}
