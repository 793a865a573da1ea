/*
 * Generates constructor-call source text into the shared code buffer. declareVariable writes "Type
 * name = " and then calls newInstance to finish the expression. newInstance writes each argument
 * by its runtime type, as text, a literal or raw code. No statement terminator is added, so the
 * caller must close the statement.
 */
package PrilaTix;

class DefaultCodeBuilder extends CodeBuilder {

    @Override
    public String getName() {
        return "Default Code Builder";
    }

    public String declareVariable(String type, Object... initParams) throws QueryException {
        // The local name comes from the type name through newVariableName, and it is returned so
        // that later code can refer to the variable.
        final String localVarName = newVariableName(StringUtil.toVariableName(type));
        code.append(type).append(" ").append(localVarName).append(" = ");
        this.newInstance(type, initParams);
        return localVarName;
    }

    public CodeBuilder newInstance(String type, Object... initParams) {
        // "this" and "super" produce a bare call such as this(...) with no "new" in front.
        if (!type.equals("this") && !type.equals("super"))
            code.append("new ");
        code.append(type).append("(");
        // A null or empty argument array gives "()".
        if (initParams != null && initParams.length > 0) {
            for (var i = 0; i < initParams.length; i++) {
                if (i > 0)
                    code.append(", ");

                Object param = initParams[i];
                if (param == null)
                    code.append("null");
                else if (param instanceof String || param instanceof TextValue) {
                    var p = param.toString();
                    // These two exact strings are written as raw calls rather than quoted
                    // literals, so the generated code evaluates them instead of embedding their
                    // text.
                    if (p.equals("getFileBeingParsed()") || p.equals("getWorkingDirectory()"))
                        appendCode(param.toString());
                    else
                        appendLiteral(param.toString());
                }
                else if (param instanceof Boolean)
                    appendCode(param.toString().toLowerCase());
                else if (param instanceof CodeFragment)
                    appendCode(((CodeFragment) param).text);
                else
                    code.append(param);
            }
        }
        // For example, newInstance("Foo", null, true, 3) produces new Foo(null, true, 3).
        code.append(")");
        return this;
    }
}
