/*
 * Reads and writes an RSA private key as a DER SEQUENCE (tag 48): a version, then nine integers
 * from modulus to coefficient, then an optional otherPrimeInfos sequence. encode writes the fields
 * in that fixed order into a local writer, wraps them with the key's tag and appends the bytes to
 * the caller's writer. parse reads in the same order and stops at the first field that is not
 * complete, returning the offset it reached.
 */
package PrilaTix;

class RsaPrivateKey extends AsnValue {

  public RsaPrivateKey() {
    super();
    tag = 48;
  }

  VersionSection version = new VersionSection();
  AsnItem modulus = new AsnItem();
  AsnItem publicExponent = new AsnItem();
  AsnItem privateExponent = new AsnItem();
  AsnItem prime1 = new AsnItem();
  AsnItem prime2 = new AsnItem();
  AsnItem exponent1 = new AsnItem();
  AsnItem exponent2 = new AsnItem();
  AsnItem coefficient = new AsnItem();
  
  OptionalItem otherPrimeInfos = new OptionalItem();  
  private boolean otherPrimeInfosChecked = false;
 

  @Override
  public void encode(AsnWriter writer) throws AsnException {
    AsnWriter localWriter = new AsnWriter();
    version.write(localWriter);
    modulus.encode(localWriter);
    publicExponent.encode(localWriter);
    privateExponent.encode(localWriter);    
    prime1.encode(localWriter);
    prime2.encode(localWriter);
    exponent1.encode(localWriter);
    exponent2.encode(localWriter);
    coefficient.encode(localWriter);
            
    if (otherPrimeInfos.isPresent()){
      // The tag is set to 48 just before writing, so the optional part goes out as a SEQUENCE
      // whatever tag it held.
      otherPrimeInfos.setTag(48);
      otherPrimeInfos.encode(localWriter);
    }
    

    localWriter.wrap(tag);

    writer.write(localWriter.toByteArray());
  }

  
  @Override
  protected int parse(byte[] buf, int offset) {
    
    offset = version.parse(buf, offset);
    if (!version.complete) {
      return offset;
    }

    offset = modulus.decode(buf, offset);
    if (!modulus.decoded) {
      return offset;
    }
    
    offset = publicExponent.decode(buf, offset);
    if (!publicExponent.decoded) {
      return offset;
    }
    
    offset = privateExponent.decode(buf, offset);
    if (!privateExponent.decoded) {
      return offset;
    }
    
    offset = prime1.decode(buf, offset);
    if (!prime1.decoded) {
      return offset;
    }

    offset=prime2.decode(buf, offset);
    if (!prime2.decoded) {
      return offset;
    }
    
    offset=exponent1.decode(buf, offset);
    if (!exponent1.decoded) {
      return offset;
    }

    offset=exponent2.decode(buf, offset);
    if (!exponent2.decoded) {
      return offset;
    }
    
    offset=coefficient.decode(buf, offset);
    if (!coefficient.decoded) {
      return offset;
    }
    
    // The optional tail is probed once: with no bytes left the key ends after the coefficient;
    // otherwise a next tag of 48 marks otherPrimeInfos present, and the flag keeps a repeated
    // parse from probing again.
    if (!otherPrimeInfosChecked){
      if (offset>=buf.length){
        return finishDecode(buf, offset);
      }      
      checkOtherPrimeInfos(buf, offset);      
    }
    
    //optional
    if (otherPrimeInfos.isPresent()){
      offset=otherPrimeInfos.decode(buf,offset);
    }        
   
    return finishDecode(buf, offset);

  }

  private void checkOtherPrimeInfos(byte[] buf, int offset) {
    int nextTag=peekByte(buf, offset);
    if (nextTag==48){
      otherPrimeInfos.setPresent(true);      
    }
    otherPrimeInfosChecked=true;
  }

}
