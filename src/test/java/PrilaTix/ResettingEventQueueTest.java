/*
 * Tests ResettingEventQueue by pushing it onto the system event queue, filling the static fields
 * of EventQueueState, running one task on the dispatch thread, and then popping the queue. Both
 * the dispatch and the pop must clear their share of that shared static state.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import org.junit.jupiter.api.Test;

class ResettingEventQueueTest {
    static {
        // The static block sets headless mode before any test touches Toolkit, so the test runs
        // without a display.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void dispatchesEventsAndClearsStateOnPop() throws Exception {
        ResettingEventQueue q = new ResettingEventQueue();
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(q);
        EventQueueState.currentQueue = q;
        EventQueueState.pendingEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "x");
        EventQueueState.nestingLevel = 2;
        boolean[] ran = new boolean[1];
        // invokeAndWait blocks until the task has run on the dispatch thread, so the assertions
        // that follow see the state as it was after dispatch.
        EventQueue.invokeAndWait(() -> ran[0] = EventQueue.isDispatchThread());
        assertTrue(ran[0]);
        // Dispatching an event through the pushed queue clears pendingEvent.
        assertNull(EventQueueState.pendingEvent);
        q.pop();
        assertNull(EventQueueState.currentQueue);
        // After pop, the system queue is no longer q, and currentQueue has been reset to null.
        assertNotSame(q, Toolkit.getDefaultToolkit().getSystemEventQueue());
    }
}
