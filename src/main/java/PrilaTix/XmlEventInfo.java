package PrilaTix;

/**
 * The node XmlProcessor is reporting: isElement() is true for the start or end tag of a selected element.
 */
class XmlEventInfo {
  private final boolean element;

  XmlEventInfo(boolean element) {
    this.element = element;
  }

  boolean isElement() {
    return element;
  }
}
