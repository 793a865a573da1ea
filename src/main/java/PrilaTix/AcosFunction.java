package PrilaTix;

/**
 * The Acos function returns the arccosine, in radians, of a number.
 * The number must lie in the range from -1 to 1; otherwise null is returned.
 * The returned angle is in the range of 0 to pi.
 */
public class AcosFunction extends FunctionBase {

    public AcosFunction() {
        super("ACOS", java.sql.Types.DOUBLE, 1, 1);
    }

    /**
     * Evaluates the function.
     *
     * @param parameters The parameters to evaluate.
     * @return The value of the evaluation.
     * @throws Exception If required number of parameters are absent or if the parameters are of wrong type.
     */
    @Override
    public Object evaluate(Object[] parameters) throws Exception {
        // Checking for parameter count.
        checkArguments(parameters);

        if (parameters[0] == null) {
            throw MessageFormatter.createError("Function", MessageFormatter.localize("The parameter is not a valid value."), new Object[0]);
        }

        double x1 = ArgumentConverter.toDouble(parameters[0], -2.0);

        if (-1.0 > x1 ||
            x1 > 1.0) {
            return null;
        }

        return Math.acos(x1);
    }
}
