/*
 * Strips a string down to its ASCII letters, as a formatter whose getInfo returns a markup
 * description of its title, purpose and output.
 */
package PrilaTix;

public class LettersOnlyFormatter extends FormatterBase implements Formatter {

    /** {@inheritDoc} */
    @Override
    public String getInfo() {
        return new StringBuilder()
                .append("<rsb:info title='[rss:attr | ")
                .append(StringUtil.nameOf(this))
                .append("()]' desc='Returns only the letters in a string.'>")
                .append("<ns prefix='String'         name='http://www.vendor.example/formatters/string' />")
                .append("<output desc='A string of letters.'/>")
                .append("</rsb:info>")
                .toString();
    }

    /** {@inheritDoc} */
    @Override
    public String format(String value, String[] parameters) throws QueryException {
        String result = "";
        // A null value throws NullPointerException here.
        char[] valueChars = value.toCharArray();
        for (int i = 0; i < valueChars.length; i++) {
            char letter = valueChars[i];
            // Only A–Z and a–z pass; digits, spaces and accented letters are dropped, so "Café
            // 42!" becomes "Caf".
            if (letter >= 'a' && letter <= 'z' || letter >= 'A' && letter <= 'Z') {
                result += letter;
            }
        }
        return result;
    }

}
