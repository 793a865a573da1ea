package PrilaTix;

/**
 * A parameter value bound to a query. (Written with no members: the connection code defines them.)
 */
class ParameterValue {
}
