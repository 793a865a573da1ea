package PrilaTix;

/**
 * Implements STARTSWITH(s1,s2) function which determines, ignoring case, whether the string s1 starts with the string s2.
 */
public class StartsWithFunction extends FunctionBase {

	public StartsWithFunction() {
		super("STARTSWITH", java.sql.Types.INTEGER, 2, 2);
	}

	@Override
	public Object evaluate(Object[] parameters) throws Exception {
		this.checkArguments(parameters);
		// A null first argument yields 0 before the second is checked, so (null, null) returns 0
		// rather than an error.
		if (parameters[0] == null) {
			return 0;
		}
		if (parameters[1] == null) {
			throw MessageFormatter.createError("Function", MessageFormatter.localize("The parameter is not a valid value."), new Object[0]);
		}
		// Both strings are upper-cased before comparing, and an empty second string always yields
		// 1.
		return ArgumentConverter.asString(parameters[0], "").toUpperCase().startsWith(
				ArgumentConverter.asString(parameters[1], "").toUpperCase()) ? 1 : 0;
	}
}
