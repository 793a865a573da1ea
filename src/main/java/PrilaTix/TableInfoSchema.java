package PrilaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema describing the rows of a table listing.
 */
class TableInfoSchema extends MetadataTableBase {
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
        vector.add(info.getCatalog());
        vector.add(info.getSchema());
        vector.add(info.getName());
        vector.add(info.getType());
        vector.add(info.getRemarks());
        vector.add(info.getOwner());
        vector.add(info.isHidden());
        vector.add(formatExtraInfo(info.getExtraInfo()));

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
    public Object readRecord(DataRecord source) throws Exception {
        String catalogName = getString(source, catalogColumn.key, null);
        String schemaName = getString(source, schemaColumn.key, null);
        String tableName = getString(source, tableNameColumn.key, null);
        String tableType = getString(source, tableTypeColumn.key, null);
        String props = getString(source, propertiesColumn.key, null);
        String remark = getString(source, remarkColumn.key, null);
        boolean isHidden = getBoolean(source, isHiddenColumn.key, false);

        // this is a complex column, parsed into a map.
        Hashtable<String, Object> extraInfo = parseExtraInfo(getString(source, extraInfoColumn.key, null));

        return new TableInfo(catalogName, schemaName, tableName, tableType, props, remark, isHidden, formatExtraInfo(extraInfo));
    }
}
