package PrilaTix;

class TrailerSection extends AsnSection {
}
