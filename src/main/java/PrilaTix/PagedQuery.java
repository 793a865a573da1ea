package PrilaTix;

/** A select with paging: LIMIT and OFFSET (or TOP). */
public abstract class PagedQuery extends SelectBase {
  protected int top = -1;
  protected NamedParam limit;
  protected NamedParam offset;

  protected PagedQuery(SourceInfo location) {
    super(location);
  }

  /** The row limit, or -1 when there is none (or it is a parameter). */
  public int getLimit() {
    // A LIMIT takes precedence over TOP. A LIMIT parameter with no constant value reads as -1, the
    // same as no limit.
    return limit == null ? top : number(limit, -1);
  }

  /** The rows to skip, 0 when there is no OFFSET. */
  public int getOffset() {
    return offset == null ? 0 : number(offset, 0);
  }

  public NamedParam getOffsetParam() {
    return offset;
  }

  /**
   * The parameter's constant as an int, or def when there is none or it cannot be read as one.
   */
  private static int number(NamedParam p, int def) {
    if (p.getConstantValue() == null) return def;
    try {
      return p.getConstantValue().asInt(def);
    } catch (Exception e) {
      return def;
    }
  }

  @Override
  protected void copyFrom(StatementNode source) {
    super.copyFrom(source);
    PagedQuery s = (PagedQuery) source;
    this.top = s.top;
    this.limit = s.limit;
    this.offset = s.offset;
  }
}
