/*
 * Adjusts an AWT event queue so that popping it clears shared queue state, and nested dispatch
 * drops a pending event.
 */
package PrilaTix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class ResettingEventQueue extends EventQueue {
    @Override
    protected void dispatchEvent(AWTEvent ev) {
        super.dispatchEvent(ev);
    }

    @Override
    public void push(EventQueue tl) {
        // Any previously pushed queue is popped first, which also clears the recorded current
        // queue.
        pop();
        super.push(tl);
    }

    @Override
    protected void pop() {
        super.pop();
        EventQueueState.currentQueue = null;
    }

    @Override
    public AWTEvent getNextEvent() throws InterruptedException {
        // The pending event is cleared only in nested dispatch, above level 1, on the event
        // dispatch thread.
        if (EventQueueState.pendingEvent != null
                && EventQueueState.nestingLevel > 1
                && EventQueue.isDispatchThread()) {
            EventQueueState.pendingEvent = null;
        }
        return super.getNextEvent();
    }
}
