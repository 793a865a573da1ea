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
    public static MetadataColumn catalogColumn = new MetadataColumn("CatalogName", 0);

    /**
     * The schema name column.
     */
    public static MetadataColumn schemaColumn = new MetadataColumn("SchemaName", 1);

    /**
     * The table name column.
     */
    public static MetadataColumn tableNameColumn = new MetadataColumn("TableName", 2);

    /**
     * The table type column.
     */
    public static MetadataColumn tableTypeColumn = new MetadataColumn("TableType", 3);

    /**
     * The properties column.
     */
    public static MetadataColumn propertiesColumn = new MetadataColumn("Properties", 4);

    /**
     * The remark column.
     */
    public static MetadataColumn remarkColumn = new MetadataColumn("Remark", 5);

    /**
     * The hidden flag column.
     */
    public static MetadataColumn isHiddenColumn = new MetadataColumn("IsHidden", 6);

    /**
     * The extra info column.
     */
    public static MetadataColumn extraInfoColumn = new MetadataColumn("ExtraInfo", 7, "string", 65535);

    /**
     * All columns of this schema.
     */
    public static MetadataColumn[] columns = {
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
    public MetadataColumn[] getColumns() {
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
    public Object readRow(DataRecord source) throws Exception {
        String catalogName = readString(source, catalogColumn.key, (String)null);
        String schemaName = readString(source, schemaColumn.key, (String)null);
        String tableName = readString(source, tableNameColumn.key, (String)null);
        String tableType = readString(source, tableTypeColumn.key, (String)null);
        String props = readString(source, propertiesColumn.key, (String)null);
        String remark = readString(source, remarkColumn.key, (String)null);
        boolean isHidden = readBoolean(source, isHiddenColumn.key, false);

        // this is a complex column, parsed into a map.
        Hashtable<String, Object> extraInfo = parseMap(readString(source, extraInfoColumn.key, (String)null));

        TableInfo info = new TableInfo(catalogName, schemaName, tableName, tableType, props, remark, isHidden, formatMap(extraInfo));

        return info;
    }
}
