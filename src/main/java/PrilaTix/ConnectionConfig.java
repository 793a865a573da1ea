package PrilaTix;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The document a script runs on: its named entities (e.g. "_response"), its child items, the state of the
 * answer being written, and its configuration entries, found by qualified name.
 */
public class ConnectionConfig {
  private final EntityMetadata document = new EntityMetadata();
  private final Hashtable<String, EntityMetadata> entities = new Hashtable<>();
  private final Vector<Object> children = new Vector<>();
  public final State state = new State();
  public final Hashtable<String, ConfigEntry> entries = new Hashtable<>();

  public ConfigEntry lookup(String qualifiedName) throws SqlException {
    return this.entries.get(qualifiedName);
  }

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

  public static class State {
    public final Stack<OperationScope> containers = new Stack<>();
    public final Hashtable<String, OperationXml> operations = new Hashtable<>();
    /** The JSONP callback asked for, or null. */
    public String callback;
  }
}
