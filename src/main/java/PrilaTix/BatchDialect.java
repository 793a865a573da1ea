package PrilaTix;

/** The dialect of a cache database that takes the columns of a table in groups (REPLICATE writes them group by group). */
class BatchDialect extends SqlDialect {
}
