package PrilaTix;

class BodySection extends AsnSection {
}
