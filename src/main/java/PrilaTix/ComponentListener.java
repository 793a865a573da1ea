package PrilaTix;

/** Base of the listeners a component reports its events to. */
public interface ComponentListener {
}
