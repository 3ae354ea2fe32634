// Stand-in for the maker's framework class of the same name: a where clause and its bound values.
package com.bellerex.core.ct;

public class WhereStatementWrapper {
    private final String statement;
    private final Object[] params;

    public WhereStatementWrapper(String statement, Object[] params) {
        this.statement = statement;
        this.params = params;
    }

    public String getStatement() {
        return statement;
    }

    public Object[] getParams() {
        return params;
    }
}
