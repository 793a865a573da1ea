/*
 * Defines an empty package-private class with no state or behavior.
 */
package PrilaTix;

class RecordBase {
}
