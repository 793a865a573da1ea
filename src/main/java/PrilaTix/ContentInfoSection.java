/*
 * AsnSection with no state; both constructors do nothing and ignore the config.
 */
package PrilaTix;

class ContentInfoSection extends AsnSection {
  ContentInfoSection() {
  }

  ContentInfoSection(DecoderConfig config) {
  }
}
