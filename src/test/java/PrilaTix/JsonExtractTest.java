package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonExtractTest {

  private static final String[][] CASES = {
      {"{\"a\":{\"b\":\"x\\\"y\"}}", "$.a.b", "x\"y"},
      {"{\"a\":[1,2,3]}", "$.a", "1,2,3"},
      {"{\"a\":[1,2,3]}", "$.a[1]", "2"},
      {"{\"a\":[1,2,3]}", "$.a[last()]", "3"},
      {"{\"a\":[1,2,3]}", "$.a[last()-1]", "2"},
      {"[{\"a\":1},{\"a\":2}]", "$.a", "1,2"},
      {"{\"a\":[{\"b\":1},{\"b\":2}]}", "$.a.b", "1,2"},
      {"{\"a\":[{\"b\":1},{\"b\":2}]}", "$.a[1].b", "2"},
      {"[10,20]", "$[1]", "20"},
      {"{\"A\":{\"b\":true}}", "$.a.B", "true"},
      {"{\"a\":{\"B\":1,\"c\":\"s\\n\"}}", "$.a", "{\"b\":1,\"c\":\"s\\u000a\"}"},
      {"{\"a.b\":1}", "$['a.b']", "1"},
      {"{\"a\":{\"b\":1}}", "/json/a/b", "1"},
      {"{\"a\":{\"b\":1}}", "/a/b", "1"},
      {"{\"a\":1}", "$.zz", null},
      {"{\"a\":1}", "$.a[5]", null},
      {"{\"a\":1}", "$", "1"},
      {null, "$.a", null}};

  @Test
  void engineAndStringFormsAgree() throws Exception {
    for (String[] c : CASES) {
      assertEquals(c[2], new JsonExtractFunction().evaluate(new Object[] {c[0], c[1]}), c[0] + " " + c[1]);
      assertEquals(c[2], new JsonExtractFunction2().evaluate(new String[] {c[0], c[1]}), c[0] + " " + c[1]);
    }
  }

  @Test
  void errors() {
    assertThrows(QueryException.class, () -> new JsonExtractFunction().evaluate(new Object[] {"{}"}));
    assertThrows(QueryException.class, () -> new JsonExtractFunction2().evaluate(new String[] {"{\"a\":1", "$.a"}));
  }
}
