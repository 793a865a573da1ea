package PrilaTix;

import java.util.Hashtable;
import java.util.Vector;

/** The document a script runs on: its named entities (e.g. "_response") and its child items. */
public class ConnectionConfig {
  private final EntityMetadata document = new EntityMetadata();
  private final Hashtable<String, EntityMetadata> entities = new Hashtable<>();
  private final Vector<Object> children = new Vector<>();

  public EntityMetadata getDocument() {
    return this.document;
  }

  public EntityMetadata getEntity(String name) {
    return this.entities.computeIfAbsent(name.toLowerCase(), k -> new EntityMetadata());
  }

  public Vector<Object> getChildren() {
    return this.children;
  }

  public String getProperty(String name) {
    return this.document.get(name);
  }
}
