package PrilaTix;

import java.util.Hashtable;
import java.util.Stack;

/**
 * The state of a request being answered: its document, the operations run and the named entities.
 * Its configuration entries are found by qualified name.
 */
public class ConnectionConfig {
    public final State state = new State();
    private final EntityMetadata document = new EntityMetadata();
    private final Hashtable<String, EntityMetadata> entities = new Hashtable<String, EntityMetadata>();

    public final Hashtable<String, ConfigEntry> entries = new Hashtable<String, ConfigEntry>();

    public ConfigEntry lookup(String qualifiedName) throws SqlException {
        return entries.get(qualifiedName);
    }

    public EntityMetadata getDocument() {
        return document;
    }

    /** The named entity of the request ("_response", ...), made on first use. */
    public EntityMetadata getEntity(String name) {
        return entities.computeIfAbsent(name, k -> new EntityMetadata());
    }

    public static class State {
        public final Stack<OperationScope> containers = new Stack<OperationScope>();
        public final Hashtable<String, OperationXml> operations = new Hashtable<String, OperationXml>();
        /** The JSONP callback asked for, or null. */
        public String callback;
    }
}
