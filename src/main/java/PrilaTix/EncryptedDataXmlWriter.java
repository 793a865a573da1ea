/*
 * Streams an XML document through XmlProcessor and replaces each configured element, or the whole
 * document when no elements are given, with an XML Encryption EncryptedData block. generate joins
 * every spec's paths into the processor's element filter and runs process. onXmlEvent then opens a
 * block on an element event, feeds event text to the DataEncryptor, and closes the block once all
 * of the spec's paths have ended. writeEncryptedData picks or generates the symmetric key,
 * optionally wraps it in an RSA EncryptedKey, and writes the block header, while finishEncryption
 * writes its tail. verifyComplete fails if any spec never finished.
 */
package PrilaTix;

import java.util.Vector;

class EncryptedDataXmlWriter extends XmlProcessor {

  /**
   * Supplies the algorithm, key names, OAEP choice and external key name read by
   * writeEncryptedData; set by each generate call.
   */
  private XmlProcessor owner;
  /**
   * EncryptedElementSpec items; an item's position is the index used by currentIndex and
   * elementMatched.
   */
  private Vector elements;
  private ByteData symmetricKey;
  private CertificateData recipientCert;
  /**
   * Receive one EncryptedKey string and its external name, paired by position, for each key
   * written outside the EncryptedData block; both are cleared at the start of generate.
   */
  private ValueList keyOutput;
  private ValueList keyNameOutput;

  /**
   * One int flag per spec: 0 until that spec's block is finished, then 1. verifyComplete reads
   * these flags.
   */
  private ValueList elementMatched = new ValueList();
  /**
   * Spec index of the block now open, or -1 when no block is open or when no specs were given.
   */
  private int currentIndex;
  private boolean inEncrypted;
  /**
   * Encryption type of the open block, copied from its spec; -1 at the start of a run.
   */
  private int encryptionType;
  /**
   * Comma-joined paths of the elements that ended with evt 2 since the last finished block,
   * compared by allElementsMatched.
   */
  private ByteTextBuffer elementPath = new ByteTextBuffer();
  private DataEncryptor encryptor = new DataEncryptor();
  private EncryptedTypeWriter encryptedDataWriter = new EncryptedTypeWriter();
  /**
   * Collects output text only at log level 3, for logOutput.
   */
  private ByteTextBuffer outputBuffer = new ByteTextBuffer();

  /**
   * Optional OAEP settings from the setters. An empty buffer means the RSA call uses SHA1, and no
   * matching element is written into the EncryptedKey.
   */
  private ByteTextBuffer digestMethod = new ByteTextBuffer();
  private ByteTextBuffer mgfDigestMethod = new ByteTextBuffer();
  private ByteTextBuffer oaepParams = new ByteTextBuffer();

  public EncryptedDataXmlWriter() {
    super(null, new Object());
  }

  public void generate(XmlProcessor owner, Vector elemList, ByteData symmetricKey, CertificateData recipientCert,
      ValueList keyOutput, ValueList keyNameOutput) {
    logInfo("Starting to generate EncryptedData content.");
    logInfo(formatMessage("Output file path: {0}.", getOutputPath()));
    this.owner = owner;
    this.elements = elemList;
    this.symmetricKey = symmetricKey;
    this.recipientCert = recipientCert;
    this.keyNameOutput = keyNameOutput;
    this.keyOutput = keyOutput;
    // Resets the per-run state so a reused writer starts with no open block.
    this.currentIndex = -1;
    this.inEncrypted = false;
    this.encryptionType = -1;

    int elemCount = elements.size();

    elementMatched.clear();
    keyNameOutput.clear();
    keyOutput.clear();
    // Sizing and then zeroing gives one unmatched flag per spec; a spec that never reaches 1 makes
    // verifyComplete throw.
    elementMatched.setSize(elemCount);
    elementPath.reset();
    outputBuffer.reset();

    for (int i = 0; i < elementMatched.size(); i++) {
      elementMatched.setInt(i, 0);
    }

    ByteTextBuffer allElements = new ByteTextBuffer();

    // Joins every spec's own comma list into one filter. For example, specs "/a/b" and "/c,/d"
    // give "/a/b,/c,/d", which is passed to setElementPaths.
    for (int i = 0; i < elements.size(); i++) {
      EncryptedElementSpec elem = (EncryptedElementSpec) elements.get(i);
      if (allElements.getLength() > 0) {
        allElements.append(",");
      }
      allElements.append(elem.getElementPaths());
    }

    // With no specs the root path is used. Events then run with currentIndex -1, so the block has
    // an empty id and closes at the first element end event.
    if (elements.size() == 0) {
      allElements.append("/");
    }

    setElementPaths(allElements.getText());
    setProcessingMode(2);
    reportProgress(0, 0);
    // process drives onXmlEvent for each event, so everything logged by logOutput comes from those
    // callbacks.
    process();
    reportProgress(100, 0);

    logInfo("EncryptedData content generated.");

    logOutput();
  }

  private void logOutput() {
    logVerbose("EncryptedData XML:");
    logVerbose(outputBuffer.getText());
    outputBuffer.reset();
  }

  /**
   * Linear scan that returns the first spec whose comma list contains triggerElement by
   * compareText, else -1. With specs "/a,/b" and "/c", the path "/c" yields 1.
   */
  private int findElementIndex(String triggerElement) {
    for (int i = 0; i < elements.size(); i++) {
      EncryptedElementSpec elem = (EncryptedElementSpec) elements.get(i);
      ValueList paths = new ValueList();
      split(elem.getElementPaths(), ",", paths);

      for (int j = 0; j < paths.size(); j++) {
        if (compareText(paths.get(j), triggerElement) == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  protected void onXmlEvent(int evt, String text, String lname, String tname, String depth) {
    // Progress advances by the byte length of each event's text.
    addProgress(TextEncoding.getBytes(text).length, 0);

    XmlEventInfo xe = getEventInfo();

    int matchIndex = -1;
    // This local holds the matched spec's type; the field of the same name keeps the type of the
    // block already open.
    int encryptionType = 0;
    String triggerElement = null;
    boolean elementEvent = xe == null ? false : xe.isElement();

    if (elementEvent) {
      triggerElement = getCurrentPath();
      matchIndex = findElementIndex(triggerElement);
    }

    if (matchIndex != -1) {
      encryptionType = ((EncryptedElementSpec) elements.get(matchIndex)).getEncryptionType();
    }

    boolean ignoreCurrent = false;
    // The first evt 1 element event opens a block. While a block is open, any further evt 1
    // element event must map to the same spec index, or the run stops with error 610.
    if (evt == 1 && elementEvent) {
      if (!inEncrypted) {
        inEncrypted = true;
        currentIndex = matchIndex;
        this.encryptionType = encryptionType;
        // For type 1 the triggering event is passed on before the EncryptedData header, so it
        // stays outside the ciphertext. ignoreCurrent stops the call at the end from emitting it a
        // second time.
        if (this.encryptionType == 1) {
          super.onXmlEvent(evt, text, lname, tname, depth);
          ignoreCurrent = true;
        }

        logInfo(formatMessage("Current XML element matches encrypted data, XML element: {0}.", triggerElement));
        writeEncryptedData();

      } else {
        if (currentIndex != matchIndex) {
          throw new AsnException(610, "Invalid encrypted data.");
        }
      }
    }

    boolean output = false;
    if (inEncrypted) {
      // Type 0 encrypts every event of the block, including the element's own evt 1 and evt 2
      // text. Type 1 encrypts only the events between them, and those two pass through instead.
      // Any other type leaves output false, so events go out unencrypted while the block is open.
      if (this.encryptionType == 0) {
        output = true;
      } else if (this.encryptionType == 1) {
        output = true;
        if (elementEvent && (evt == 1 || evt == 2)) {
          output = false;
        }
      }

      if (output) {
        encryptText(text);
      }

    }

    // The ending path is recorded first, so for a spec "/a,/b" the block stays open until both
    // paths have ended. For type 0 the closing text was already encrypted above; for type 1 it is
    // emitted after the block tail by the call at the end of this method.
    if (evt == 2 && elementEvent) {
      if (elementPath.getLength() > 0) {
        elementPath.append(",");
      }
      elementPath.append(triggerElement);

      if (allElementsMatched()) {

        elementPath.reset();

        if (currentIndex != -1) {
          elementMatched.setInt(currentIndex, 1);
        }

        finishEncryption();

        logInfo(formatMessage("XML element \"{0}\" encrypted data generated.", triggerElement));

        currentIndex = -1;
        inEncrypted = false;
      }
    }

    // Events not fed to the encryptor go to the normal output path.
    if (!output && !ignoreCurrent) {
      super.onXmlEvent(evt, text, lname, tname, depth);
    }

  }

  /**
   * Key size follows the algorithm name: AES128 gives 16 bytes, DES 8, 3DES and AES192 24, and any
   * other name 32. The key is filled with random bytes.
   */
  private void generateSymmetricKey(String algorithmName, ByteData buf) {
    int keyLen = 0;
    if (sameText(algorithmName, "AES128")) {
      keyLen = 128;
    } else if (sameText(algorithmName, "DES")) {
      keyLen = 64;
    } else if (sameText(algorithmName, "3DES")
        || sameText(algorithmName, "AES192")) {
      keyLen = 192;
    } else {
      keyLen = 256;
    }

    keyLen /= 8;
    ByteTextBuffer randBuf = new ByteTextBuffer();
    buf.reset();
    CryptoHelper.randomBytes(randBuf, keyLen);
    buf.copyFrom(randBuf.getBytes(), randBuf.getLength());
  }

  private void writeEncryptedData() {
    EncryptedElementSpec elem = null;
    owner.setOutputText("");
    if (currentIndex != -1) {
      elem = (EncryptedElementSpec) elements.get(currentIndex);
    }

    String algorithmName = owner.getAlgorithm();

    ByteTextBuffer keyBuf = new ByteTextBuffer();

    encryptedDataWriter.reset();

    if (currentIndex == -1) {
      encryptedDataWriter.id.setText("");
    } else {
      encryptedDataWriter.id.setText(elem.getId());
      encryptedDataWriter.mimeType.setText(elem.getMimeType());
    }

    ByteData symKey = null;
    ByteData randomKey = new ByteData();

    // An explicit SymmetricKey takes precedence; a random key is made only when a certificate can
    // carry it to the recipient.
    if (symmetricKey.getLength() > 0) {
      symKey = symmetricKey;
    } else if (recipientCert != null) {
      logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");
      generateSymmetricKey(algorithmName, randomKey);
      symKey = randomKey;
    }

    if (recipientCert != null) {

      logInfo("Starting to encrypt SymmetricKey using RecipientCert.");
      logInfo(formatMessage("Algorithm: RSA. Using OAEP: {0}."
          , owner.isUseOaep() ? "True" : "False"));

      ByteTextBuffer symKeyCipher = new ByteTextBuffer();
      RsaKeyEncryptor pubEnc = new RsaKeyEncryptor(null, new Object());
      pubEnc.setCertificate(recipientCert);
      pubEnc.setUseOaep(owner.isUseOaep());
      pubEnc.setInputData(symKey.getBytes());

      // Without set values the RSA call uses SHA1 for both hashes, yet no DigestMethod or MGF
      // element is written below.
      if (mgfDigestMethod.getLength() > 0) {
        pubEnc.setHashName(mgfDigestMethod.getText());
      } else {
        pubEnc.setHashName("SHA1");
      }
      if (digestMethod.getLength() > 0) {
        pubEnc.setHashAlgorithm(hashAlgorithmId(digestMethod.getText()));
      } else {
        pubEnc.setHashAlgorithm(hashAlgorithmId("SHA1"));
      }
      if (oaepParams.getLength() > 0) {
        pubEnc.setOaepParams(oaepParams.getText());
      }

      pubEnc.encrypt();

      ByteData encryptedKey = new ByteData();
      encryptedKey.setBytes(pubEnc.getOutputData());

      symKeyCipher.setBytes(TextEncoding.getBytes(TextEncoding.toBase64(encryptedKey.getBytes(), false)));

      logInfo("SymmetricKey encrypted.");
      logVerbose(formatMessage("Cipher value: {0}", symKeyCipher.getText()));

      // Generate EncryptedKey element part.
      EncryptedTypeWriter encData = new EncryptedTypeWriter();

      // This writer renders the EncryptedKey form and lists the block's id in its reference list
      // when the spec has one.
      encData.encryptedKey = true;

      if (textLength(owner.getKeyName()) > 0) {
        encData.keyInfo.keyName.setText(owner.getKeyName());
      }

      if (currentIndex != -1 && textLength(elem.getId()) > 0) {
        encData.referenceList.add(elem.getId());
      }

      encData.encryptionMethod.setText(owner.isUseOaep() ? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
          : "http://www.w3.org/2001/04/xmlenc#rsa-1_5");

      if (digestMethod.getLength() > 0) {
        ByteTextBuffer param = new ByteTextBuffer();
        digestAlgorithmUri(digestMethod.getText(), param);
        encData.digestMethod.setText(param.getText());
      }

      if (mgfDigestMethod.getLength() > 0) {
        ByteTextBuffer param = new ByteTextBuffer();
        mgfAlgorithmUri(mgfDigestMethod.getText(), param);
        encData.mgfMethod.setText(param.getText());
      }

      if (oaepParams.getLength() > 0) {
        ByteTextBuffer param = new ByteTextBuffer();
        CryptoHelper.decode(oaepParams.getText(), param);
        encData.oaepParams.reset();
        encData.oaepParams.copyFrom(param.getBytes(), param.getLength());
      }

      encData.cipherValue.setText(symKeyCipher.getText());

      encData.write(keyBuf);

      logInfo("EncryptedKey element generated.");
      logVerbose(formatMessage("EncryptedKey element: {0}", keyBuf.getText()));

      // Embed the EncryptedKey in the EncryptedData part, or hand it out separately.
      if (textLength(owner.getExternalKeyName()) == 0) {
        encryptedDataWriter.keyInfo.content.setText(keyBuf.getText());
      } else {
        // With an external key name, the EncryptedKey is kept out of this block; the caller reads
        // it from keyOutput, paired by position with keyNameOutput.
        keyOutput.add(keyBuf.getText());
        keyNameOutput.add(owner.getExternalKeyName());
      }
    } else if (symmetricKey.getLength() > 0) {
      symKey = symmetricKey;
      if (textLength(owner.getKeyName()) > 0) {
        encryptedDataWriter.keyInfo.keyName.setText(owner.getKeyName());
      }
    } else {
      // With neither a key nor a certificate, no block can be written, so the run fails with error
      // 612.
      throw new AsnException(612,
          "SymmetricKey or RecipientCert must be set.");

    }

    setEncryptionMethod(algorithmName, encryptedDataWriter.encryptionMethod);
    // Uses the open block's type from the field set in onXmlEvent.
    setEncryptionType(encryptionType, encryptedDataWriter.type);
    encryptedDataWriter.encryptedKey = false;

    ByteTextBuffer dataBuf = new ByteTextBuffer();
    // Only the opening part is written here. Ciphertext streams from the encryptor, and writeEnd
    // in finishEncryption closes the block, so each start must pair with a finish.
    encryptedDataWriter.writeStart(dataBuf);
    onOutput(0, dataBuf.getText());

    // The header is emitted before the encryptor starts, so all ciphertext follows it.
    encryptor.start(this, symKey, algorithmName);

  }

  private void encryptText(String text) {
    encryptor.write(text);
  }

  private void finishEncryption() {
    ByteTextBuffer dataBuf = new ByteTextBuffer();
    // The encryptor is flushed before the tail, so its last output comes before the closing part.
    encryptor.finish();
    encryptedDataWriter.writeEnd(dataBuf);
    onOutput(0, dataBuf.getText());
  }

  /**
   * Returns true when the recorded paths cover the spec: the counts are equal and every expected
   * path was seen. Expected "/a,/b" with actual "/b,/a" passes; "/a,/a" leaves /b unmarked and
   * fails; three actual paths for two expected fail on count. A "/" path or no open spec returns
   * true at once.
   */
  private boolean allElementsMatched() {
    if (elementPath.textEquals("/") || currentIndex == -1) {
      return true;
    }

    ValueList actual = new ValueList();
    ValueList expected = new ValueList();
    ValueList matched = new ValueList();

    EncryptedElementSpec elem = (EncryptedElementSpec) elements.get(currentIndex);

    split(elementPath.getText(), ",", actual);
    split(elem.getElementPaths(), ",", expected);

    if (expected.size() != actual.size()) {
      return false;
    }

    matched.setSize(expected.size());
    for (int i = 0; i < matched.size(); i++) {
      matched.setInt(i, 0);
    }

    for (int i = 0; i < actual.size(); i++) {
      int index = expected.indexOf(actual.get(i));
      if (index != -1) {
        matched.setInt(index, 1);
      }
    }

    for (int i = 0; i < matched.size(); i++) {
      if (matched.getInt(i) == 0) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void verifyComplete() {
    // Any spec still at 0 fails the run with error 610 naming its paths, before the base class
    // checks run.
    for (int i = 0; i < elementMatched.size(); i++) {
      if (elementMatched.getInt(i) == 0) {
        EncryptedElementSpec elem = (EncryptedElementSpec) elements.get(i);
        throw new AsnException(
            610,
            formatMessage("Failed to encrypt data: Cannot find XMLElement: \"{0}\".",
                elem.getElementPaths()));
      }
    }
    super.verifyComplete();
  }

  @Override
  protected void onOutput(int streamNumber, String data) {
    // Output is buffered only at log level 3, and it is always forwarded to the base class.
    if (getLogSettings() != null && getLogSettings().getLevel() == 3) {
      outputBuffer.append(data);
    }
    super.onOutput(streamNumber, data);
  }

  /**
   * These OAEP names apply to later runs and persist until they are set again.
   */
  public void setDigestMethod(String value) {
    digestMethod.setText(value);
  }

  public void setMgfDigestMethod(String value) {
    mgfDigestMethod.setText(value);
  }

  public void setOaepParams(String value) {
    oaepParams.setText(value);
  }
}
