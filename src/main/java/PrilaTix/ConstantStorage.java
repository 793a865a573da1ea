/*
 * Turns an error code into its message: only 105 has its own text, and any other code reads "Error
 * <code>."
 */
package PrilaTix;

/**
 * Texts of the numbered errors.
 */
class ConstantStorage {
    static String getMessage(int code) {
        switch (code) {
            case 105:
                return "No data source is set.";
            default:
                return "Error " + code + ".";
        }
    }
}
