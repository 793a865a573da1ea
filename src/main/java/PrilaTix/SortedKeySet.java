package PrilaTix;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Helper class for providing a small "set" class for DataValue values using the TreeMap as a backing store.
 */
class SortedKeySet extends TreeMap<DataValue, Object> implements DataValue {

    public static class KeyComparator implements Comparator<DataValue> {
        @Override
        public int compare(DataValue o1, DataValue o2) {
            // Null values sort before all others. Using MIN_VALUE + 1 rather than MIN_VALUE keeps
            // the result negatable without overflow.
            if (o1.isNull())
                return o2.isNull()
                    ? 0 // Both null
                    : Integer.MIN_VALUE + 1;
            else {
                if (o2.isNull())
                    return Integer.MAX_VALUE;
                return o1.compareTo(o2);
            }
        }
    }

    private static Object PLACEHOLDER = new Object(); // Arbitrary value to associate with keys that exist in the map.

    private boolean normalizeKeys;
    public SortedKeySet(boolean normalizeKeys) {
        super(new KeyComparator());
        this.normalizeKeys = normalizeKeys;
    }

    public void addKey(DataValue key) {
        // Keys are normalized the same way here and in hasKey, so values that normalize alike
        // count as one key. Null keys are stored as given.
        if (normalizeKeys && !key.isNull())
            key = new NormalizedKey(ValueNormalizer.getInstance(false).normalize(key.getValue()));
        // An existing key keeps its entry. The map value is always PLACEHOLDER.
        if (!this.hasKey(key))
            this.put(key, PLACEHOLDER);
    }

    public boolean hasKey(DataValue key) {
        if (normalizeKeys && !key.isNull())
            key = new NormalizedKey(ValueNormalizer.getInstance(false).normalize(key.getValue()));
        return super.containsKey(key);
    }

    @Override
    public Object getValue() { return null; } // Not a backed value, so this always null

    @Override
    public void setValue(Object value) {}

    @Override
    public void appendValue(Object value) {}

    @Override
    public boolean isNull() {
        // An empty set counts as null, so KeyComparator sorts it before non-empty sets.
        return size() == 0;
    }

    /**
     * Every pair of sets compares as equal here.
     */
    @Override
    public int compareTo(DataValue key) { return 0; }

    @Override
    public int getType() { return ValueTypes.Kind.SET.getCode(); }
}
