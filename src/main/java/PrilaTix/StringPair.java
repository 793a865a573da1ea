/*
 * Mutable holder for one name string and one value string.
 */
package PrilaTix;

class StringPair
{
  public String name;
  public String value;
}
