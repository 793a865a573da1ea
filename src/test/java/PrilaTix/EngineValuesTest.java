/*
 * Exercises small value and function types of the query engine without any connection: TypedValue
 * conversions, SortKey parsing against a hand-made column resolver, SortedKeySet deduplication and
 * ordering, the aggregate functions, and DataTypeDetector equality and detection.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import org.junit.jupiter.api.Test;

class EngineValuesTest {
  @Test
  void typedValueParsesItsText() throws Exception {
    TypedValue v = new TypedValue(SqlKind.NUMBER, "42");
    assertEquals(42, v.asInt(0));
    // 8 is java.sql.Types.DOUBLE, so a NUMBER value reports a double SQL type even for the text
    // "42".
    assertEquals(8, v.getSqlType());
    assertEquals(42, v.asObject(null));
    // Null text gives the NULL kind even though INTEGER is the declared SQL type.
    assertEquals(SqlKind.NULL, new TypedValue(Types.INTEGER, null, null).getValueType());
    assertTrue(new TypedValue(SqlKind.BOOLEAN, "true").asBoolean(false));
    assertEquals("x", ((TypedValue) new TypedValue(SqlKind.STRING, "x").clone()).asString(null));
  }

  @Test
  void sortKeyParsesDirectionAndColumn() throws Exception {
    // The resolver maps "Name" to 1 and every other name to 0 without rejecting anything, so
    // failures for unknown columns must come from SortKey itself.
    ColumnResolver names = new ColumnResolver() {
      public String[] getNames() {
        return new String[] { "Id", "Name" };
      }

      public int resolveIndex(String name) {
        return name.equalsIgnoreCase("Name") ? 1 : 0;
      }
    };
    // A leading '-' means descending; the text after it is resolved to column index 1.
    SortKey key = SortKey.parse("-Name", names);
    assertEquals(1, key.getColumnIndex());
    assertFalse(key.isAscending());
    // Plain "x", a '*' prefix and the unknown column "Zz" each end in InvalidArgumentException.
    assertEquals("Invalid sort argument.", assertThrows(InvalidArgumentException.class, () -> SortKey.parse("x", names)).getMessage());
    assertThrows(InvalidArgumentException.class, () -> SortKey.parse("*Name", names));
    assertThrows(InvalidArgumentException.class, () -> SortKey.parse("+Zz", names));
  }

  @Test
  void sortedKeySetKeepsOneOfEachKeyNullsFirst() {
    // An empty set reports isNull; Integer 5 and Long 5 then count as one key that Double 5.0 also
    // finds, and the null key sorts first.
    SortedKeySet set = new SortedKeySet(false);
    assertTrue(set.isNull());
    set.addKey(new LiteralValue(5));
    set.addKey(new LiteralValue(5L));
    set.addKey(NullValue.INSTANCE);
    assertEquals(2, set.size());
    assertTrue(set.hasKey(new LiteralValue(5.0)));
    assertTrue(set.firstKey().isNull());
  }

  @Test
  void aggregatesReduceTheirValues() throws Exception {
    // For 5, 3 and 9, COUNT gives 3, MIN 3, MAX 9, SUM 17 as a Long and AVG 17/3 as a double;
    // forName matches names in any case, and MIN over no values is null.
    Object[] values = { 5, 3, 9 };
    assertEquals(3, new CountFunction().evaluate(values));
    assertEquals(3, AggregateFunction.forName("MIN").evaluate(values));
    assertEquals(9, AggregateFunction.forName("max").evaluate(values));
    assertEquals(17L, AggregateFunction.forName("SUM").evaluate(values));
    assertEquals(17.0 / 3, AggregateFunction.forName("AVG").evaluate(values));
    assertNull(AggregateFunction.forName("MIN").evaluate(new Object[0]));
    assertEquals(3, new MinFunction().evaluate(values));
    assertTrue(new MinFunction().isAggregate());
  }

  @Test
  void dataTypeDetectorsEqualByTextAndParseShortNumbers() {
    DataTypeDetector x = new DataTypeDetector("x");
    // equals rejects null, a String and a detector with null text, while two detectors with the
    // same text collapse to one entry in a HashSet.
    assertFalse(x.equals(null) || x.equals("x") || x.equals(new DataTypeDetector(null)));
    assertEquals(1, new java.util.HashSet<>(java.util.List.of(x, new DataTypeDetector("x"))).size());
    // A lone sign or decimal point is not detected as an integer or a double.
    assertNotEquals("integer", new DataTypeDetector(null).detectType("-"));
    assertNotEquals("double", new DataTypeDetector(null).detectType("."));
  }
}
