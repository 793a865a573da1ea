/*
 * Holds a name and a value, both fixed at construction.
 */
package PrilaTix;

class HeaderField {
    private final String name;
    private final String value;

    HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
