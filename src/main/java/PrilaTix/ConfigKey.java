/*
 * Lists the driver setting names as enum constants, covering catalog and schema, metadata caching,
 * SQL parsing and quoting, sorting and culture, result naming and replication settings.
 */
package PrilaTix;

/** Driver-wide configuration keys read through Config. */
public enum ConfigKey {
  /**
   * Declaration order fixes each constant's ordinal, so inserting a key in the middle shifts the
   * ordinals of all keys after it.
   */
  CatalogProperty, SchemaProperty, SupportsMultipleCatalogs, SupportsMultipleSchemas, AllowMultipleSchemas,
  CacheMetadataSchemas, CacheMetadataTableColumns, CacheMetadataTables, CacheMetadataProcedures,
  CacheMetadataProcedureParameters, AllowListExtraColumns, ParseSql, ReportsGMTTime, PreferredDateFormats,
  QueryEvaluation, IdentifierOpenQuote, IdentifierCloseQuote, SortTables, SortProcedures, CultureName,
  CacheKeyProperties, ResultsIncludeSchema, UseInternalName, ReplicateQueryIndividualRecords, Dialect,
  CheckCacheUseParentId, ReplicationTimeCheckColumn, ReplicationTimeCheckTables, ReplicationSupportDeleted,
  ReplicationSkipGetDeleted, ReplicationMinFunction, IgnoreIntervalsOnInitialReplicate
}
