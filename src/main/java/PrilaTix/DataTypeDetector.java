package PrilaTix;

import java.text.DecimalFormat;

/**
 * The <code>DataTypeDetector</code> class is used to detect column data type
 * based on column values.
 *
 */
public class DataTypeDetector {
    private boolean booleanCandidate = false;
    private boolean currencyCandidate = false;
    private boolean dateCandidate = false;
    private boolean datetimeCandidate = false;
    private boolean doubleCandidate = false;
    private boolean integerCandidate = false;
    private boolean unknownType = true;
    private String text;
    private char dashChar = '-';
    private char[] dateSeparators = {'/', '-', ':', ' '};
    private String format = "";
    private char decimalSeparator;
    private String[] formats = new String[0];
    private static DateValue dateValue = new DateValue();

    public DataTypeDetector(String bufferText) {
        this(bufferText, true, true, true, true, true, true);
    }

    /**
     * Constructor for data type detector using text.
     */
    public DataTypeDetector(String textBuffer, boolean isBoolean, boolean isCurrency, boolean isDate,
                            boolean isDateTime, boolean isDouble, boolean isInteger) {
        text = textBuffer;
        booleanCandidate = isBoolean;
        currencyCandidate = isCurrency;
        dateCandidate = isDate;
        datetimeCandidate = isDateTime;
        doubleCandidate = isDouble;
        integerCandidate = isInteger;
        decimalSeparator = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * setFormat.
     *
     * @param newFormat The new format to set.
     */
    public void setFormat(String newFormat) {
        if (StringUtil.isEmpty(newFormat)) {
            format = "";
        } else {
            format = newFormat;
        }
    }

    /**
     * setFormats.
     *
     * @param newFormats The new formats to set.
     */
    public void setFormats(String[] newFormats) {
        formats = newFormats;
    }

    /**
     * detect.
     *
     * @param value  value.
     * @param format format.
     * @return type name.
     */
    public String detect(String value, String format) {
        setFormat(format);
        return detectType(value);
    }

    /**
     * Detects the type of the given text.
     *
     * @param text Text to check.
     * @return The type name.
     */
    public String detectType(String text) {
        if (!StringUtil.isEmpty(text)) {
            // Object is not unknown.
            unknownType = false;

            boolean isDecimalNumber = false;
            boolean isThousandsNumber = false;

            // The text is not null.
            if (integerCandidate || doubleCandidate || booleanCandidate || currencyCandidate) {
                for (int x = 0; x < text.length(); x++) {
                    char c = text.charAt(x);

                    if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                        // When it contains alphabetic chars, it cannot be
                        // number.
                        integerCandidate = false;
                        doubleCandidate = false;
                        currencyCandidate = false;

                        if (booleanCandidate) {
                            if (c != 't' && c != 'T' && c != 'f' && c != 'F') {
                                booleanCandidate = false;
                                break;
                            } else {
                                // If string is longer than 1 char, check if
                                // text is 'true', or 'false'
                                if (text.length() > 1) {
                                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                                        booleanCandidate = false;
                                    }
                                }
                            }
                        }

                        break;
                    } else {
                        // Cannot be bool.
                        booleanCandidate = false;
                    }

                    if (currencyCandidate || integerCandidate || doubleCandidate) {
                        // Checks if the character is a numerical digit.
                        if (c < '0' || c > '9') {
                            // Checks if the character is a decimal separator.
                            if (c == decimalSeparator) {
                                integerCandidate = false;

                                if (isDecimalNumber) {
                                    currencyCandidate = false;
                                    doubleCandidate = false;
                                } else {
                                    isDecimalNumber = true;
                                }
                            } // Checks if the character is a currency symbol.
                            else if (Character.getType(c) == Character.CURRENCY_SYMBOL) {
                                integerCandidate = false;
                                doubleCandidate = false;

                                if (isThousandsNumber) {
                                    currencyCandidate = false;
                                } else {
                                    isThousandsNumber = true;
                                }
                            } else if (c != dashChar || x > 0) {
                                // Current character is not numeric and not a
                                // decimal separator.
                                integerCandidate = false;
                                doubleCandidate = false;
                                currencyCandidate = false;
                            }
                        }

                        if (x > 11) {
                            integerCandidate = false;
                        }
                        if (x > 21) {
                            doubleCandidate = false;
                        }
                    }
                }

            }


            if (integerCandidate) {
                boolean isSigned = text.charAt(0) == dashChar;
                int targetLen = 10;
                if (isSigned) {
                    targetLen++;
                }

                if (text.length() <= targetLen) {
                    try {
                        Integer.parseInt(text);
                        integerCandidate = true;
                    } catch (Exception e) {
                        integerCandidate = false;
                    }
                } else if (text.length() > targetLen) {
                    integerCandidate = false;
                }
            }//detection of integer

            if (!integerCandidate) {//dont use else for one more detection here
                if (doubleCandidate) {
                    boolean isSigned = text.charAt(0) == dashChar;
                    int targetLen = 20;
                    if (isSigned) {
                        targetLen++;
                    }

                    if (text.length() <= targetLen) {
                        try {
                            Double.parseDouble(text);
                            doubleCandidate = true;
                        } catch (Exception e) {
                            doubleCandidate = false;
                            tryFormats(text, formats);
                        }
                    }
                } else
                if (booleanCandidate || currencyCandidate) {
                    // A boolean or currency value is neither a date nor a datetime.
                    dateCandidate = false;
                    datetimeCandidate = false;
                } else if (dateCandidate || datetimeCandidate) {
                    tryFormats(text, formats);
                }
            }

        }
        return getTypeName();
    }

    /**
     * Checks if the given text is a valid date using the possible date formats.
     */
    private void tryFormats(String text, String[] formats_) {
        if (format.length() > 0) {
            formats_ = new String[] {format};
        }
        synchronized (dateValue) {
            // Checking for formats to try.
            if (formats_.length > 0) {
                // Enumerate the formats.
                for (String format1 : formats_) {
                    try {
                        // Parsing the value.
                        DateValue datetimeValue = dateValue.parse(text, format1);

                        // Is time part of the date?
                        if ((datetimeValue.getHour() != 0 || datetimeValue.getMinute() != 0 ||
                                datetimeValue.getSecond() != 0)) {
                            dateCandidate = false;
                        }
                        return;
                    } // Exception may be thrown when the format does not match the
                    // value.
                    catch (Exception e) {
                    }
                }
            } else {
                try {
                    boolean canConvert = false;
                    for (int x = 0; !canConvert && x < dateSeparators.length; x++) {
                        if (text.indexOf(dateSeparators[x]) > 0) {
                            canConvert = true;
                        }
                    }

                    if (canConvert) {
                        DateValue datetimeValue = dateValue.parse(text);

                        if ((datetimeValue.getHour() != 0 || datetimeValue.getMinute() != 0 ||
                                datetimeValue.getSecond() != 0)) {
                            dateCandidate = false;
                        }
                        return;
                    }
                } catch (SqlException e) {

                }
            }
        }
        dateCandidate = false;
        datetimeCandidate = false;
    }

    /**
     * Returns discovered type.
     *
     * @return The type name.
     */
    public String getTypeName() {
        if (unknownType) {
            return "unknown";
        } else if (integerCandidate) {
            return "integer";
        } else if (doubleCandidate) {
            return "double";
        } else if (currencyCandidate) {
            return "currency";
        } else if (booleanCandidate) {
            return "boolean";
        } else if (dateCandidate) {
            return "date";
        } else if (datetimeCandidate) {
            return "datetime";
        } else {
            return "string";
        }
    }

    /**
     * Sets the discovered type.
     *
     * @param newValue The type name.
     */
    public void setTypeName(String newValue) {

        // Resetting known type.
        unknownType = false;

        currencyCandidate = false;
        integerCandidate = false;
        doubleCandidate = false;
        dateCandidate = false;
        datetimeCandidate = false;
        booleanCandidate = false;

        // Setting the type.
        String lower = newValue.toLowerCase();

        if (lower.equals("string")) {
        } else if (lower.equals("integer")) {
            integerCandidate = true;
        } else if (lower.equals("double")) {
            doubleCandidate = true;
        } else if (lower.equals("date")) {
            dateCandidate = true;
        } else if (lower.equals("datetime")) {
            datetimeCandidate = true;
        } else if (lower.equals("boolean")) {
            booleanCandidate = true;
        } else if (lower.equals("currency")) {
            currencyCandidate = true;
        } else {
            // Reporting unknown type.
            unknownType = true;
        }
    }

    /**
     * Searches for the presence of a character in an array.
     *
     * @param c             Character to search for.
     * @param allowedValues Array of allowed values.
     * @return True when the character is found in the array.
     */
    public boolean containsChar(char c, char[] allowedValues) {
        for (int x = 0; x < allowedValues.length; x++) {
            if (allowedValues[x] == c) {
                return true;
            }

        }

        return false;
    }

    /**
     * hashCode.
     *
     * @return hash code of the text.
     */
    @Override
    public int hashCode() {
        return text == null ? 0 : text.hashCode();
    }

    /**
     * equals.
     *
     * @param other The object to compare to.
     * @return True in case objects are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof DataTypeDetector && java.util.Objects.equals(((DataTypeDetector) other).getText(), text)) {
            return true;
        }
        return false;
    }

    /**
     * getText.
     *
     * @return text.
     */
    public String getText() {
        return text;
    }
}
