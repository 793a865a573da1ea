package PrilaTix;

class BodyWriter extends RawElement {
}
