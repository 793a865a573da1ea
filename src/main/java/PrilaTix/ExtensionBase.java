/*
 * An empty package-private class with no members beyond the default constructor.
 */
package PrilaTix;

class ExtensionBase {
}
