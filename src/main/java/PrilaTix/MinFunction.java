package PrilaTix;

class MinFunction extends SqlFunction {

    public MinFunction() {
        super("MIN", -1);
    }

    @Override
    public Object evaluate(Object[] values) throws Exception {
        if (values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }
}
