/*
 * Mutable int value paired with a flag that starts false.
 */
package PrilaTix;

class FlaggedInt
{
  int value = 0;
  boolean flagged = false;

  FlaggedInt(int value)
  {
    this.value = value;
  }
}
