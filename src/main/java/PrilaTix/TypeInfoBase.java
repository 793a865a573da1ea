package PrilaTix;

/**
 * A type descriptor identified by its type id.
 */
class TypeInfoBase {
  protected int typeId;

  public void setTypeId(int typeId) {
    this.typeId = typeId;
  }
}
