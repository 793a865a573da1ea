/*
 * Checks JsonArrayView in its two modes. Given a template and a count, size reports the count and
 * get returns a fresh deep copy of the template, numbered with the index asked for. Given a null
 * template and -1, it acts as an ordinary array whose added children are numbered from 0.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonArrayViewTest {

  @Test
  void virtualItemsAreIndexedClonesOfTheTemplate() {
    JsonNode template = new JsonNode("item", JsonNode.NodeType.Object);
    template.add(new JsonNode("field", JsonNode.NodeType.Value));
    JsonArrayView view = new JsonArrayView("list", template, 3);
    assertEquals(3, view.size());
    JsonNode item = view.get(2);
    assertNotSame(template, item);
    assertEquals(2, item.index);
    // The template keeps its own index of -1, so get numbers only the copy it returns.
    assertEquals(-1, template.index);
    assertEquals(1, item.size());
    assertNotSame(template.get(0), item.get(0));
    JsonNode copy = view.clone();
    assertEquals(3, copy.size());
    assertEquals(1, copy.get(1).index);
  }

  @Test
  void withoutCountItIsAPlainArray() {
    JsonArrayView view = new JsonArrayView("list", null, -1);
    view.add(new JsonNode("a", JsonNode.NodeType.Value));
    assertEquals(1, view.size());
    assertEquals(0, view.get(0).index);
  }
}
