/*
 * An empty public class with no members beyond the default constructor.
 */
package PrilaTix;

public class InfoBase {
}
