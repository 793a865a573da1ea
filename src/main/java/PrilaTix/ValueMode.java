package PrilaTix;

/** How empty and null values are reported (EmptyValueMode, NullValueMode). */
public enum ValueMode {
  DEFAULT, NONE, EMPTY_AS_NULL, NULL_AS_EMPTY;

  public static ValueMode parseEmpty(String value) throws QueryException {
    if (StringUtil.equalsIgnoreCase(value, "EmptyAsNull")) {
      return EMPTY_AS_NULL;
    }
    if (StringUtil.isEmpty(value) || StringUtil.equalsIgnoreCase(value, "EmptyAsEmpty")) {
      return DEFAULT;
    }
    throw new QueryException("ConnectionException", "Invalid value for EmptyValueMode: [{0}].", value);
  }

  public static ValueMode parseNull(String value) throws QueryException {
    if (StringUtil.equalsIgnoreCase(value, "NullAsEmpty")) {
      return NULL_AS_EMPTY;
    }
    if (StringUtil.isEmpty(value) || StringUtil.equalsIgnoreCase(value, "NullAsNull")) {
      return NONE;
    }
    throw new QueryException("ConnectionException", "Invalid value for NullValueMode: [{0}].", value);
  }
}
