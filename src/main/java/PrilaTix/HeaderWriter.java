package PrilaTix;

class HeaderWriter extends RawElement {
}
