package PrilaTix;

/** Receives connection events. */
public interface EventHandler {
}
