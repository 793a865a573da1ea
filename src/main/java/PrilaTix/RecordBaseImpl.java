/*
 * Subclass of RecordBase that adds no members and inherits all behaviour.
 */
package PrilaTix;

class RecordBaseImpl extends RecordBase
{

}
