/*
 * Runs a prepared SELECT by sending the query and its parameters to the connection's driver.
 */
package PrilaTix;

class SelectExecutor extends PreparedQuery {

    @Override
    protected ResultSet2 executeQuery() throws Exception {
        QueryRequest queryRequest = new QueryRequest(query, parameters);
        // Options and rowLimit are passed unchanged to the driver.
        return connection.getDriver().execute(queryRequest, options, rowLimit);
    }

}
