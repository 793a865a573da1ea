package PrilaTix;

import java.util.ArrayList;

/** The values of one row a resolver bound, read through a connection of type C. */
public class BoundRow<C> extends ArrayList<Object> {
}
