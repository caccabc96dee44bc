/*
 * Holds listeners through weak references, so registering one does not keep it alive.
 * addStronglyHeld is the exception: it also keeps a strong reference in a set. add, remove and
 * size drop entries whose referent has been collected as they scan. runPerElement calls a visitor
 * on each live listener, either directly or later on the main thread through postRunPerElement.
 */
package at.newvoice.mobicall.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ListenerList<T> {
    private final ArrayList<WeakReference<T>> list = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Object> stronglyHeldListeners = new HashSet<>();

    public boolean add(T listener) {
        // Scans backwards so removing cleared entries does not shift indices still to be visited.
        // A listener already present by identity is not added again, and the method returns false.
        for (int i = this.list.size() - 1; i >= 0; --i) {
            final T value = this.list.get(i).get();
            if (value == null) {
                this.list.remove(i);
            } else if (value == listener) {
                return false;
            }
        }

        this.list.add(new WeakReference<>(listener));
        return true;
    }

    public boolean addStronglyHeld(T listener) {
        final boolean didAdd = this.add(listener);
        // Even when add returned false, the listener is still kept strongly from now on.
        this.stronglyHeldListeners.add(listener);

        return didAdd;
    }

    public void clear() {
        this.list.clear();
    }

    public void remove(T listener) {
        this.stronglyHeldListeners.remove(listener);

        for (int i = this.list.size() - 1; i >= 0; --i) {
            final T value = this.list.get(i).get();
            if (value == null) {
                this.list.remove(i);
            } else if (value == listener) {
                this.list.remove(i);
            }
        }
    }

    public int size() {
        int size = 0;
        // Counts only live referents and prunes collected ones along the way, so the result can be
        // smaller than the raw list length.
        for (int i = this.list.size() - 1; i >= 0; --i) {
            final T value = this.list.get(i).get();
            if (value == null) {
                this.list.remove(i);
            } else {
                ++size;
            }
        }

        return size;
    }

    public void postRunPerElement(ListenerList.IVisitor<T> visitor) {
        this.handler.postDelayed(() -> runPerElement(visitor), 1);
    }

    public void runPerElement(ListenerList.IVisitor<T> visitor) {
        // Iterating a snapshot lets visitors add or remove listeners without disturbing this pass.
        // Visiting runs from the newest entry to the oldest.
        ArrayList<WeakReference<T>> copy = new ArrayList<>(this.list);

        for (int i = copy.size() - 1; i >= 0; --i) {
            final T val = copy.get(i).get();
            if (val == null) {
                copy.remove(i);
            } else {
                visitor.execute(val);
            }
        }
    }

    public interface IVisitor<T> {
        void execute(T element);
    }

}
