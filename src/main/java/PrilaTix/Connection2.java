package PrilaTix;

/** The source a paged request is made against. */
public interface Connection2 {
}
