package PrilaTix;

/**
 * One EncryptedData to make: the element paths it covers (comma-separated), its Type (0 Element,
 * 1 Content), Id and MimeType.
 */
class EncryptedElementSpec {
  private final String elementPaths, id, mimeType;
  private final int encryptionType;

  EncryptedElementSpec(String elementPaths, int encryptionType, String id, String mimeType) {
    this.elementPaths = elementPaths;
    this.encryptionType = encryptionType;
    this.id = id;
    this.mimeType = mimeType;
  }

  String getElementPaths() {
    return elementPaths;
  }

  int getEncryptionType() {
    return encryptionType;
  }

  String getId() {
    return id;
  }

  String getMimeType() {
    return mimeType;
  }
}
