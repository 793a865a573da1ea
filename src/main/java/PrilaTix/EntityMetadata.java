package PrilaTix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item of named text attributes, with child items.
 * (proto: written with only what its files use; the core branch writes the full one.)
 */
public class EntityMetadata {
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    private final Vector<EntityMetadata> children = new Vector<EntityMetadata>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The value of the attribute, its name compared with or without case. */
    public String findAttribute(String name, boolean ignoreCase) {
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (ignoreCase ? e.getKey().equalsIgnoreCase(name) : e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The names that match the wildcard pattern (all for null). */
    public Vector<String> getAttributeNames(String pattern, boolean ignoreCase) {
        Vector<String> names = new Vector<String>();
        for (String name : attributes.keySet()) {
            if (pattern == null || (ignoreCase ? WildcardMatcher.matchesFromIgnoreCase(name.toCharArray(), 0,
                    pattern.toCharArray(), 0, true) : WildcardMatcher.matches(name, pattern))) {
                names.add(name);
            }
        }
        return names;
    }

    public Vector<String> findAttributeNames(String pattern) {
        return getAttributeNames(pattern, false);
    }

    /** The number of values of the attribute: for "name#", the attributes "name#1", "name#2", ... */
    public int getCount(String name) {
        if (!name.endsWith("#")) {
            return attributes.containsKey(name) ? 1 : 0;
        }
        int count = 0;
        while (attributes.containsKey(name + (count + 1))) {
            count++;
        }
        return count;
    }

    public Vector<EntityMetadata> getChildren() {
        return children;
    }

    /** The child items that have an attribute matching the wildcard pattern. */
    public Vector<EntityMetadata> getItems(String pattern) {
        Vector<EntityMetadata> items = new Vector<EntityMetadata>();
        for (EntityMetadata child : children) {
            if (!child.getAttributeNames(pattern, false).isEmpty()) {
                items.add(child);
            }
        }
        return items;
    }
}
