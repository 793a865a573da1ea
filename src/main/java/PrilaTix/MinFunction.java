package PrilaTix;

class MinFunction extends SqlFunction {

    public MinFunction() {
        super("MIN", -1);
    }

    @Override
    public Object evaluate(Object[] values) throws Exception {
        if (values != null && values.length > 0) {
            Object min = values[0];
            for (Object value : values) {
                if (LiteralValue.compare(value, min) < 0) {
                    min = value;
                }
            }
            return min;
        }
        return null;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }
}
