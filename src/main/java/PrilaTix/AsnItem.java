package PrilaTix;

/**
 * Any DER element, kept as read (tag and content) and written back unchanged.
 */
class AsnItem extends AsnValue {
}
