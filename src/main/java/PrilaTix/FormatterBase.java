package PrilaTix;

/**
 * Base of the value formatters.
 */
public abstract class FormatterBase implements Formatter {
}
