/*
 * initialize must be called first. It stores the context, takes the connection and query from the
 * context attributes, and puts the encoded "user:password" into settings as api_key. It then
 * applies properties, resolves the table, schema and JqlQueryBuilder, and sets restUrl from the
 * "url" setting. The write path runs getFieldValues, which turns the statement's columns into
 * FieldValues, then buildUpdateJson, which places each value at a JSON path built from its column
 * annotations. getResourcePath chooses the JSON root that results are read from.
 */
package PrilaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 Shared setup, resource paths and update JSON for the Jira tables
 */

public class JiraQueryBuilder {        
    protected String table;
    protected ColumnDefinition settings = null;
    protected RequestContext context = null;
    protected QueryStatement statement = null;
    protected ConnectionInfo connection = null;  
    protected TableMetadata schema = null;  
    protected JqlQueryBuilder statementInfo = null;

    // Annotation names used by the JIRA columns
    public static final String SUPPORTED_OPERATORS = "other:supportedoperators";
    public static final String URL_NAME = "other:urlname";
    public static final String INTERNAL_COLUMN_NAME = "other:internalcolumnname";
    public static final String OUTPUT_NAME = "other:outputname";
    public static final String AGGREGATE = "other:aggregate";
    public static final String AGGREGATE_XPATHS_PREFIX = "aggregatexpaths#";
    public static final String AGGREGATE_NAMES_PREFIX = "aggregatenames#";

    // Defines the REST api path
    public static final String REST_API_BASE = "/rest/api/2/";
    /**
     * Empty until initialize runs. Afterwards it is the "url" setting followed by REST_API_BASE.
     */
    public String restUrl = "";
    
    protected void initialize(RequestContext context) throws QueryException {
        this.context = context;
        this.connection = (ConnectionInfo) context.getAttribute("connection");
        this.statement = (QueryStatement) this.context.getAttribute("query");  

        // Set up the security as a rest api key
        if (this.settings == null) this.settings = context.getSettings();
        // Settings already assigned before initialize are kept, and api_key is added to them.
        String auth = connection.getProperty("user") + ":" + connection.getProperty("password");
        settings.put("api_key", StringUtil.encode(auth));
        StringUtil.applyProperties(context.getProperties(), this.settings, false);
        ConnectionHelper.applySettings(context, this.settings);

        // Runs before restUrl is built and adds the table name to settings.
        resolveTable();
        this.restUrl = this.settings.get("url") + REST_API_BASE;
    }

    private void resolveTable() throws QueryException   {
        // With no statement, table, schema and statementInfo stay null, so getFieldValues cannot
        // be used.
        if (statement == null || statement.isEmpty()) {
            return;
        }

        SqlCommandType statementType = statement.getType();

        if (!isSupported(statementType)) {
            throw new QueryException("Invalid Statement", "'{0}' statement is not supported.", statementType.toString());
        }

        // Get the table name and its schema
        this.table = statement.getFrom().getName();
        schema = TypeMapper.getTableMetadata(context, this.table);                
        settings.put("table", this.table);
        
        // Create the query handler
        statementInfo = new JqlQueryBuilder( statement.getFrom(), schema, statementType, settings);
        // Only INSERT, UPDATE and DELETE get the statement's WHERE conditions added here.
        if (statementType != SqlCommandType.SELECT) {
            statementInfo.addConditions(statement.getQuery().getWhere());
        }
    }

    // Returns the resource path for a table
    // Can be forced to return /json/issues/
    protected String getResourcePath(String tableName, Boolean inUrlFormat, Boolean insertAttachments, boolean forceIssueRoot) throws QueryException {
        // Checked in this order. "issues" always wins; "attachments" counts only when inserting
        // attachments; then forceIssueRoot, then inUrlFormat, then a non-empty XPath parameter.
        // Example: table "Attachments", all flags false, XPath "/json/x" gives "/json/x".
        if (StringUtil.equalsIgnoreCase(tableName, "issues")) {
            return "/json/issues";
        }        
        if (StringUtil.equalsIgnoreCase(tableName, "attachments") && insertAttachments) {
            return "/json/issues/fields/attachment";
        }
        if (forceIssueRoot) {
            return "/json/issues/";
        }
        if (inUrlFormat) {
            return "/json";
        }
        if ( !StringUtil.isEmpty(this.context.getParameter("XPath"))) {
            return this.context.getParameter("XPath");
        }
        return "/json";
    }
    
    protected String buildUpdateJson(ArrayList<JqlQueryBuilder.FieldValue> fields) throws QueryException {
        // Tracks the current array index for each url name
        Hashtable indexes = new Hashtable();
        JsonBuilder updates = new JsonBuilder();

        for (int i = 0; i < fields.size(); i++) {
            JqlQueryBuilder.FieldValue field = fields.get(i);
            String outputName = field.definition.getAttribute(OUTPUT_NAME);                
            String urlName = field.definition.getAttribute(URL_NAME); 
            String xpath = buildPath(outputName, urlName);
            
            String customFieldType = field.definition.getAttribute("other:customfieldtype");
            if ( !StringUtil.isEmpty(customFieldType)) {
                // Multi user pickers and group pickers requires a more specific xpath
                int index = StringUtil.toInt((String)indexes.get(urlName), 0);
                // Items of one url name are numbered from 0. Two multiuserpicker values give
                // ".../[0]/name" and ".../[1]/name".
                if (StringUtil.equalsIgnoreCase(customFieldType, "multigrouppicker") || StringUtil.equalsIgnoreCase(customFieldType, "multiuserpicker")) {
                    xpath += "[" + index + "]/name";
                }
                if (StringUtil.equalsIgnoreCase(customFieldType, "multiselect") || StringUtil.equalsIgnoreCase(customFieldType, "multicheckboxes")) {
                    xpath += "[" + index + "]/value";
                }
                // Labels are not objects, only the index is added
                if (customFieldType.equals("labels")) {
                    xpath += "[" + index + "]";
                }
                // The counter advances for every column with a custom field type, including types
                // that add no index.
                indexes.put(urlName, ++index + "");
            }

            int dataType = field.definition.getDataType();
            // DATE becomes "yyyy-MM-dd" and TIMESTAMP "yyyy-MM-dd HH:mm". The value is overwritten
            // in the caller's FieldValue.
            if (dataType == Types.DATE || dataType == Types.TIMESTAMP)  {
                DateFormatter date = DateFormatter.parse(field.value);
                String dateFormat = "yyyy-MM-dd";
                if (dataType == Types.TIMESTAMP) {
                    dateFormat = "yyyy-MM-dd HH:mm";
                }
                field.value = date.format(dateFormat, true);
            }
            updates.add(xpath, field.value, TypeMapper.mapType(dataType, TypeSystem.JSON));
        }
        return updates.toString();
    }

    // The values a write sets: a column named by a placeholder of the resource path (IssueId, Id) fills the path,
    // a key column is left out, a multi-valued custom field gives one value per comma-separated item
    protected ArrayList<JqlQueryBuilder.FieldValue> getFieldValues() throws QueryException {
        // Requires a resolved statement, so initialize must have run with a non-empty query.
        ArrayList<JqlQueryBuilder.FieldValue> fields = new ArrayList<>();
        for (ColumnRef column : statement.getQuery().getColumns()) {
            String value = JqlQueryBuilder.valueOf(((ColumnExpr) column).getValue());
            // Compares against the lowercased column name, so column "IssueId" fills "{issueid}"
            // and is not sent as a field.
            if (statementInfo.getText().contains("{" + column.getName().toLowerCase() + "}")) {
                statementInfo.setValue(column.getName(), value);
                continue;
            }
            // When several columns match, only the first is used.
            TableMetadata found = schema.findColumns(column.getName(), null);
            if (found.size() == 0) {
                throw new QueryException("Invalid Statement", "The column [{0}] does not exist in the table [{1}].", column.getName(), this.table);
            }
            ColumnInfo2 definition = found.getColumnAt(0);
            if (definition.isReferenced()) {
                continue;
            }
            String type = definition.getAttribute("other:customfieldtype");
            // Multi-valued when the type starts with "multi" or is "labels". Value "a,b" then
            // yields two FieldValues. A null value always yields one FieldValue holding null.
            boolean multi = value != null && type != null && (type.startsWith("multi") || type.equals("labels"));
            for (String item : multi ? StringUtil.split(value, true, ',') : new String[] { value }) {
                fields.add(new JqlQueryBuilder.FieldValue(definition, item));
            }
        }
        return fields;
    }

    private String buildPath(String outputName, String urlName)
    {
        if (StringUtil.isEmpty(urlName)) {
            // Non custom field xpath
            return "/json/" + StringUtil.replace(outputName, "_", "/");
        }
        // Custom field xpath
        String[] urlParts = StringUtil.split(outputName, urlName);
        // With urlName "customfield_10000" and outputName "fields_customfield_10000_value", the
        // two pieces around urlName become "fields/" and "/value". The underscores inside urlName
        // are kept, giving "/json/fields/customfield_10000/value".
        for (int i = 0; i < urlParts.length; i++) {
            urlParts[i] = StringUtil.replace(urlParts[i], "_", "/");
        }

        return "/json/" + urlParts[0] + urlName + urlParts[1];
    }
    
    /**
     * Only SELECT, INSERT, UPDATE and DELETE pass. resolveTable rejects everything else.
     */
    public boolean isSupported(SqlCommandType type) {
        if (type != SqlCommandType.SELECT && 
            type != SqlCommandType.INSERT && 
            type != SqlCommandType.UPDATE && 
            type != SqlCommandType.DELETE) {
            return false;
        }          
        return true;
    }

    public boolean isIssueFixVersions() {
        // Returns true for the issuefixversions table
        return StringUtil.equalsIgnoreCase(this.table, "issuefixversions");
    }
}
