/*
 * Declares a package-private subclass of ExtensionBase that adds no members.
 */
package PrilaTix;

class ExtensionStub extends ExtensionBase {
}
