/*
 * Marker interface that adds nothing to ExtendedBase; implementers take only the inherited
 * contract.
 */
package PrilaTix;

public interface ExtendedFunctions extends ExtendedBase {
}
