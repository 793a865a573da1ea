package PrilaTix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Answers an OData request: takes the operation being run as the entity and its schema,
 * counts the rows, and writes the context type and status into the "_response" entity.
 */
public abstract class ResponseHandlerBase {
    protected boolean singleResult = true;
    protected String contextType = "";
    protected String namespace = "";
    protected String entityName = "";
    protected OperationXml schema;
    protected Map<String, ResultMapping.Column> columnMappings = new LinkedHashMap<String, ResultMapping.Column>();
    protected boolean hasContent;
    protected int rowCount;
    private boolean creating;

    /** Answers the request with the rows; creating is true when they were made by it (POST). */
    public void respond(ConnectionConfig cfg, Vector<EntityMetadata> rows, boolean creating) throws QueryException {
        this.creating = creating;
        prepare(cfg);
        rowCount = rows.size();
        hasContent = rowCount > 0;
        writeResponse(cfg);
    }

    /** The entity is the operation on top of the config; the namespace is the document's "namespace". */
    protected void prepare(ConnectionConfig cfg) throws QueryException {
        schema = cfg.state.containers.isEmpty() ? null : cfg.state.containers.peek().getOperation();
        entityName = schema == null ? "" : schema.name;
        String ns = cfg.getDocument().findAttribute("namespace", true);
        namespace = ns == null ? "" : ns;
        contextType = namespace + "." + entityName;
    }

    protected void writeResponse(ConnectionConfig cfg) throws QueryException {
        EntityMetadata responseMeta = cfg.getEntity("_response");
        responseMeta.setAttribute("@odata.context", "$metadata#" + contextType);
        responseMeta.setAttribute("rowcount", String.valueOf(rowCount));
        setResponseStatus(cfg, creating);
    }

    protected abstract void setResponseStatus(ConnectionConfig cfg, boolean creating) throws QueryException;
}
