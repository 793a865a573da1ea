/*
 * An empty marker interface that declares no methods, so implementing it requires nothing.
 */
package PrilaTix;

public interface ExtendedBase {
}
