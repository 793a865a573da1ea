package PrilaTix;

/** The dialect of a cache database with a limit on name length (table names are cut to ColumnNameMaxSize). */
class TruncatingDialect extends SqlDialect {
}
