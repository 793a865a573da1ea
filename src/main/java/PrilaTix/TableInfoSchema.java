package PrilaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema describing the rows of a table listing.
 */
class TableInfoSchema extends InfoSchema {
    /**
     * The catalog name column.
     */
    public static SchemaColumn catalogColumn = new SchemaColumn("CatalogName", 0);

    /**
     * The schema name column.
     */
    public static SchemaColumn schemaColumn = new SchemaColumn("SchemaName", 1);

    /**
     * The table name column.
     */
    public static SchemaColumn tableNameColumn = new SchemaColumn("TableName", 2);

    /**
     * The table type column.
     */
    public static SchemaColumn tableTypeColumn = new SchemaColumn("TableType", 3);

    /**
     * The properties column.
     */
    public static SchemaColumn propertiesColumn = new SchemaColumn("Properties", 4);

    /**
     * The remark column.
     */
    public static SchemaColumn remarkColumn = new SchemaColumn("Remark", 5);

    /**
     * The hidden flag column.
     */
    public static SchemaColumn isHiddenColumn = new SchemaColumn("IsHidden", 6);

    /**
     * The extra info column.
     */
    public static SchemaColumn extraInfoColumn = new SchemaColumn("ExtraInfo", 7, "string", 65535);

    /**
     * All columns of this schema.
     */
    public static SchemaColumn[] columns = {
        catalogColumn,
        schemaColumn,
        tableNameColumn,
        tableTypeColumn,
        propertiesColumn,
        remarkColumn,
        isHiddenColumn,
        extraInfoColumn
    };

    /**
     * Returns the columns of this schema.
     *
     * @return The columns of this schema.
     */
    @Override
    public SchemaColumn[] getColumns() {
        return columns;
    }

    /**
     * Converts the given source into a vector object.
     *
     * @param source source.
     * @return The row represented as a Vector object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Vector toRow(Object source) {
        TableInfo info = (TableInfo)source;

        Vector vector = new Vector();
        vector.add(info.getCatalogName());
        vector.add(info.getSchemaName());
        vector.add(info.getTableName());
        vector.add(info.getTableType());
        vector.add(info.getProperties());
        vector.add(info.getRemark());
        vector.add(info.isHidden());
        vector.add(formatMap(info.getExtraInfo()));

        return vector;
    }

    /**
     * Reads a single row of values from the given reader.
     *
     * @param source   source.
     * @return The object that represent the row data.
     * @throws Exception if occurs.
     */
    @Override
    public Object readRow(RowReader source) throws Exception {
        String catalogName = readString(source, catalogColumn.key, (String)null);
        String schemaName = readString(source, schemaColumn.key, (String)null);
        String tableName = readString(source, tableNameColumn.key, (String)null);
        String tableType = readString(source, tableTypeColumn.key, (String)null);
        String props = readString(source, propertiesColumn.key, (String)null);
        String remark = readString(source, remarkColumn.key, (String)null);
        boolean isHidden = readBoolean(source, isHiddenColumn.key, false);

        // this is a complex column, parsed into a map.
        Hashtable<String, Object> extraInfo = parseMap(readString(source, extraInfoColumn.key, (String)null));

        TableInfo info = new TableInfo(catalogName, schemaName, tableName, tableType, props, remark, isHidden, extraInfo);

        return info;
    }
}
