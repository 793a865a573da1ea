package PrilaTix;

public class CompatibilityShim extends InfoBase {

    // empty.
}
