package PrilaTix;

public interface Resolver {
	TypedValue resolve(AbstractCryptoState session) throws QueryException;
}
