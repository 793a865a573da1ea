package PrilaTix;

/** What an outer statement hands to the resolvers of its subqueries (nothing yet for the engine's statements). */
public interface ResolverContext {
}
