package PrilaTix;

class ResponseBlock extends AsnValue {

  public ResponseBlock() {
    super();
    tag = 48;
  }

  HeaderSection headerSection = new HeaderSection();
  AsnItem nameSection = new AsnItem();
  AsnItem flagsSection = new AsnItem();
  AsnItem dataSection = new AsnItem();
  AsnItem crcSection = new AsnItem();
  AsnItem extraSection = new AsnItem();
  AsnItem padSection = new AsnItem();
  AsnItem trailerSection = new AsnItem();
  AsnItem footerSection = new AsnItem();
  
  OptionalItem optionalSection = new OptionalItem();  
  private boolean versionChecked = false;
 

  @Override
  public void encode(AsnWriter writer) throws AsnException {
    AsnWriter localWriter = new AsnWriter();
    headerSection.write(localWriter);
    nameSection.encode(localWriter);
    flagsSection.encode(localWriter);
    dataSection.encode(localWriter);    
    crcSection.encode(localWriter);
    extraSection.encode(localWriter);
    padSection.encode(localWriter);
    trailerSection.encode(localWriter);
    footerSection.encode(localWriter);
            
    if (optionalSection.isPresent()){
      optionalSection.setTag(48);
      optionalSection.encode(localWriter);
    }
    

    localWriter.wrap(tag);

    writer.write(localWriter.toByteArray());
  }

  
  @Override
  protected int parse(byte[] buf, int offset) {
    
    offset = headerSection.parse(buf, offset);
    if (!headerSection.complete) {
      return offset;
    }

    offset = nameSection.decode(buf, offset);
    if (!nameSection.decoded) {
      return offset;
    }
    
    offset = flagsSection.decode(buf, offset);
    if (!flagsSection.decoded) {
      return offset;
    }
    
    offset = dataSection.decode(buf, offset);
    if (!dataSection.decoded) {
      return offset;
    }
    
    offset = crcSection.decode(buf, offset);
    if (!crcSection.decoded) {
      return offset;
    }

    offset=extraSection.decode(buf, offset);
    if (!extraSection.decoded) {
      return offset;
    }
    
    offset=padSection.decode(buf, offset);
    if (!padSection.decoded) {
      return offset;
    }

    offset=trailerSection.decode(buf, offset);
    if (!trailerSection.decoded) {
      return offset;
    }
    
    offset=footerSection.decode(buf, offset);
    if (!footerSection.decoded) {
      return offset;
    }
    
    if (!versionChecked){
      if (offset>=buf.length){
        return finishDecode(buf, offset);
      }      
      checkVersion(buf, offset);      
    }
    
    //optional
    if (optionalSection.isPresent()){
      offset=optionalSection.decode(buf,offset);
    }        
   
    return finishDecode(buf, offset);

  }

  private void checkVersion(byte[] buf, int offset) {
    int currentVersionValue=peekByte(buf, offset);
    if (currentVersionValue==48){
      optionalSection.setPresent(true);      
    }
    versionChecked=true;
  }

}
