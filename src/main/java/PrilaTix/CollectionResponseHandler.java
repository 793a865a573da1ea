/*
 * Shapes the response for queries that return a collection of entities. prepare builds the
 * collection context type and the output column mappings from the schema. writeResponse and
 * setResponseStatus then pick the HTTP status codes on the response entity. prepare must run
 * first, since the later steps read the fields it sets.
 */
package PrilaTix;

public class CollectionResponseHandler extends ResponseHandlerBase {

    @Override
    protected void prepare(ConnectionConfig cfg) throws QueryException {
        super.prepare(cfg);
        singleResult = false;
        // For example, namespace "Sales" and entityName "Order" give
        // "Collection(Sales.OrderOutput)".
        contextType = "Collection(" + namespace + "." + entityName + "Output)";
        if (schema != null) {
            // The mappings are rebuilt from scratch, so columns from a previous prepare do not
            // survive.
            columnMappings.clear();
            for (int i = 0; i < schema.outputs.size(); i++) {
                SchemaColumn col = (SchemaColumn) schema.outputs.get(i);
                String fieldName = col.name;
                String columnName = col.columnName;
                if (StringUtil.isEmpty(columnName))
                    columnName = col.name;
                String columnType = col.type;
                // Keys are lower-cased, so lookups by field name must lower-case too, and two
                // outputs whose names differ only in case keep the later one.
                columnMappings.put(fieldName.toLowerCase(), new ResultMapping.Column(
                        columnName, columnType));
            }
        }
    }

    @Override
    protected void writeResponse(ConnectionConfig cfg) throws QueryException {
        // Status 204 is chosen only when there is no content, a schema is present with no outputs,
        // and no rows were counted; a null schema always takes the normal path.
        if (!hasContent && schema != null &&
                (schema.outputs == null || schema.outputs.size() == 0)
                && rowCount <= 0) {
            EntityMetadata responseMeta = cfg.getEntity("_response");
            // With no response entity, the empty case writes nothing at all.
            if (responseMeta != null) {
                responseMeta.setAttribute("statuscode", "204");
            }
        } else {
            super.writeResponse(cfg);
        }
    }

    @Override
    protected void setResponseStatus(ConnectionConfig cfg, boolean creating) throws QueryException {
        EntityMetadata responseMeta = cfg.getEntity("_response");
        if (responseMeta != null) {
            // Creating gives 201 and anything else 200; nothing is set when the configuration has
            // no response entity.
            if (creating) {
                responseMeta.setAttribute("statuscode", "201");
            } else {
                responseMeta.setAttribute("statuscode", "200");
            }
        }
    }

}
