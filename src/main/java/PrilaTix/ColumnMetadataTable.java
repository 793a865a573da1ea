/*
 * Maps column metadata between ColumnInfo2 objects and rows of a fixed 23-column table. The static
 * MetadataColumn fields name each column and give its position. toRow flattens one object into a
 * row in that positional order. readRecord reads a record back by column key, filling defaults for
 * absent values. The extra-information column is stored as one string and converted to and from a
 * Hashtable.
 */
package PrilaTix;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

class ColumnMetadataTable extends MetadataTableBase {

    /**
     * Each column's second argument is its position; positions run 0 to 22 with no gaps, matching
     * the order of allColumns.
     */
    public static MetadataColumn ordinalColumn = new MetadataColumn("Ordinal", 0);
    public static MetadataColumn idColumn = new MetadataColumn("Id", 1);
    public static MetadataColumn catalogNameColumn = new MetadataColumn("CatalogName", 2);
    public static MetadataColumn schemaNameColumn = new MetadataColumn("SchemaName", 3);
    public static MetadataColumn tableNameColumn = new MetadataColumn("TableName", 4);
    public static MetadataColumn tableAliasColumn = new MetadataColumn("TableAlias", 5);
    public static MetadataColumn columnNameColumn = new MetadataColumn("ColumnName", 6);
    public static MetadataColumn columnAliasColumn = new MetadataColumn("ColumnAlias", 7);
    public static MetadataColumn dataTypeColumn = new MetadataColumn("DataType", 8);
    public static MetadataColumn columnSizeColumn = new MetadataColumn("ColumnSize", 9);
    public static MetadataColumn precisionColumn = new MetadataColumn("Precision", 10);
    public static MetadataColumn scaleColumn = new MetadataColumn("Scale", 11);
    public static MetadataColumn dataTypeNameColumn = new MetadataColumn("DataTypeName", 12);
    public static MetadataColumn isDbGeneratedColumn = new MetadataColumn("IsDbGenerated", 13);
    public static MetadataColumn isOwnedByDbColumn = new MetadataColumn("IsOwnedByDB", 14);
    public static MetadataColumn isHiddenColumn = new MetadataColumn("IsHidden", 15);
    public static MetadataColumn isNullableColumn = new MetadataColumn("IsNullable", 16);
    public static MetadataColumn isReadonlyColumn = new MetadataColumn("IsReadonly", 17);
    public static MetadataColumn isKeyColumn = new MetadataColumn("IsKey", 18);
    public static MetadataColumn isAutoIncrementColumn = new MetadataColumn("IsAutoIncrement", 19);
    public static MetadataColumn descriptionColumn = new MetadataColumn("Description", 20);
    public static MetadataColumn referenceColumn = new MetadataColumn("Reference", 21);
    /**
     * Unlike the other columns, this one is declared as a string of up to 65535 characters,
     * because the extra information is stored flattened into a single text value.
     */
    public static MetadataColumn extraInfoColumn = new MetadataColumn("ExtraInfo", 22, "string",
            65535);

    /**
     * The array order must follow the position numbers, since getColumns hands it out as the
     * table's layout.
     */
    public static MetadataColumn[] allColumns = {
        ordinalColumn, idColumn, catalogNameColumn, schemaNameColumn, tableNameColumn,
        tableAliasColumn, columnNameColumn, columnAliasColumn, dataTypeColumn, columnSizeColumn,
        precisionColumn, scaleColumn, dataTypeNameColumn, isDbGeneratedColumn, isOwnedByDbColumn,
        isHiddenColumn, isNullableColumn, isReadonlyColumn, isKeyColumn, isAutoIncrementColumn,
        descriptionColumn, referenceColumn, extraInfoColumn};

    @Override
    public MetadataColumn[] getColumns() {
        return allColumns;
    }

    @Override
    public Vector toRow(Object obj) {
        ColumnInfo2 columnInfo = (ColumnInfo2) obj;
        // Values are added strictly by position, so this sequence has to stay aligned with
        // allColumns: the nth add fills the column numbered n.
        Vector row = new Vector();
        row.add(columnInfo.getOrdinal());
        row.add(columnInfo.getId());
        row.add(columnInfo.getCatalog());
        row.add(columnInfo.getSchema());
        row.add(columnInfo.getTableName());
        row.add(columnInfo.getTableAlias());
        row.add(columnInfo.getColumnName());
        row.add(columnInfo.getColumnAlias());
        row.add(columnInfo.getDataType());
        row.add(columnInfo.getColumnSize());
        row.add(columnInfo.getBufferLength());
        row.add(columnInfo.getDecimalDigits());
        row.add(columnInfo.getTypeName());
        row.add(columnInfo.isAutoIncrement());
        row.add(columnInfo.isOwnedByDb());
        row.add(columnInfo.isPseudoColumn());
        row.add(columnInfo.isNullable());
        row.add(columnInfo.isReadOnly());
        row.add(columnInfo.isKey());
        row.add(columnInfo.isAutoIncrement());
        row.add(columnInfo.getRemarks());
        row.add(columnInfo.getReference());
        // The Hashtable of extra information is flattened into the single string column here;
        // readRecord parses it back with parseExtraInfo.
        row.add(formatExtraInfo(columnInfo.getExtra()));
        return row;
    }

    @Override
    public Object readRecord(DataRecord record) throws Exception {
        // Absent values take defaults rather than failing: ordinal 0 and null for the string
        // columns.
        int ordinal = getInt(record, ordinalColumn.key, 0);
        String id = getString(record, idColumn.key, null);
        String catalogName = getString(record, catalogNameColumn.key, null);
        String schemaName = getString(record, schemaNameColumn.key, null);
        String tableName = getString(record, tableNameColumn.key, null);
        String tableAlias = getString(record, tableAliasColumn.key, null);
        String columnName = getString(record, columnNameColumn.key, null);
        String columnAlias = getString(record, columnAliasColumn.key, null);
        // A column with no recorded type is treated as VARCHAR of size and precision 255 with
        // scale 0.
        int dataType = getInt(record, dataTypeColumn.key, Types.VARCHAR);
        int columnSize = getInt(record, columnSizeColumn.key, 255);
        int precision = getInt(record, precisionColumn.key, 255);
        int scale = getInt(record, scaleColumn.key, 0);
        String dataTypeName = getString(record, dataTypeNameColumn.key, null);
        boolean isDbGenerated = getBoolean(record, isDbGeneratedColumn.key, false);
        boolean isOwnedByDb = getBoolean(record, isOwnedByDbColumn.key, false);
        boolean isHidden = getBoolean(record, isHiddenColumn.key, false);
        // Nullable defaults to true; every other flag defaults to false.
        boolean isNullable = getBoolean(record, isNullableColumn.key, true);
        boolean isReadonly = getBoolean(record, isReadonlyColumn.key, false);
        boolean isKey = getBoolean(record, isKeyColumn.key, false);
        boolean isAutoIncrement = getBoolean(record, isAutoIncrementColumn.key, false);
        String description = getString(record, descriptionColumn.key, null);
        String reference = getString(record, referenceColumn.key, null);
        Hashtable extraInfo = parseExtraInfo(getString(record, extraInfoColumn.key, null));
        // The constructor arguments follow the column positions, 0 through 22.
        return new ColumnInfo2(ordinal, id, catalogName, schemaName, tableName, tableAlias,
                columnName, columnAlias, dataType, columnSize, precision, scale, dataTypeName,
                isDbGenerated, isOwnedByDb, isHidden, isNullable, isReadonly, isKey,
                isAutoIncrement, description, reference, extraInfo);
    }

}
