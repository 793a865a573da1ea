package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON tree node: its id, its kind, its children and its position in the parent array.
 */
class JsonNode implements Cloneable {

  enum NodeType { Object, Array, Value }

  private Object id;
  private NodeType type;
  private List<JsonNode> children = new ArrayList<>();
  int index = -1;

  JsonNode() {}

  JsonNode(Object id, NodeType type) {
    this.id = id;
    this.type = type;
  }

  public void add(JsonNode child) {
    child.index = children.size();
    children.add(child);
  }

  public int size() {
    return children.size();
  }

  public JsonNode get(int index) {
    return children.get(index);
  }

  /** Copies src into this node; the children are copied as a new list of clones. */
  public void copyFrom(JsonNode src) {
    id = src.id;
    type = src.type;
    index = src.index;
    children = new ArrayList<>();
    for (JsonNode c : src.children) {
      children.add(c.clone());
    }
  }

  @Override
  public JsonNode clone() {
    JsonNode c = new JsonNode();
    c.copyFrom(this);
    return c;
  }
}
