package PrilaTix;

/** The statement factory the cache checker prepares its queries with. */
public class QueryStatementFactory extends StatementFactory {
}
