/*
 * A WrapperBase subclass that adds no members of its own.
 */
package PrilaTix;

class SimpleWrapper extends WrapperBase
{
}
