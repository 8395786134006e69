/*
 * Keeps waiting requests in first-in, first-out order in a Vector; every method synchronizes on
 * the queue itself, apart from the controller's lock.
 */
package emailapp.media;

import java.util.Vector;

public final class RequestQueue {

    private Vector items = new Vector();

    public RequestQueue(CameraController controller) {
    }

    public final synchronized void enqueue(Object object) {
        this.items.addElement(object);
    }

    /**
     * Returns and removes the oldest item, or returns null when empty; onResponse reads null as no
     * request waiting.
     */
    public final synchronized Object dequeue() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object first = this.items.firstElement();
        this.items.removeElementAt(0);
        return first;
    }

    public final synchronized int size() {
        return this.items.size();
    }

    public final synchronized QueuedRequest getAt(int index) {
        if (index < this.items.size()) {
            return (QueuedRequest) this.items.elementAt(index);
        }
        return null;
    }

    public final synchronized void removeAt(int index) {
        if (index < this.items.size()) {
            this.items.removeElementAt(index);
        }
    }
}
