/*
 * Static slots holding a current event queue, pending event and nesting depth.
 */
package PrilaTix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class EventQueueState {
    static EventQueue currentQueue;
    static AWTEvent pendingEvent;
    static int nestingLevel;
}
