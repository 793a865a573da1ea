package PrilaTix;

class FooterSection extends AsnSection {
  FooterSection() {
  }

  FooterSection(DecoderConfig config) {
  }
}
