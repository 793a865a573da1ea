package PrilaTix;

class FooterWriter extends RawElement {
}
