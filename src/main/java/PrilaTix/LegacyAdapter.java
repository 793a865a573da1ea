/*
 * An AdapterBase subclass that adds no members of its own.
 */
package PrilaTix;

class LegacyAdapter extends AdapterBase
{
}
