/*
 * Implements SQL MIN as an aggregate, ordering values with LiteralValue.compare.
 */
package PrilaTix;

import java.util.Arrays;
import java.util.Collections;

class MinFunction extends SqlFunction {

    public MinFunction() {
        super("MIN", -1);
    }

    @Override
    public Object evaluate(Object[] values) throws Exception {
        // A null or empty argument list yields SQL NULL rather than an exception.
        if (values != null && values.length > 0) {
            return Collections.min(Arrays.asList(values), LiteralValue::compare);
        }
        return null;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }
}
