// Stand-in for the host's background-task facility: a task; it is its own descriptor, holding
// the listeners that RaptorTaskManager calls when it ends.
package oracle.dbtools.raptor.backgroundTask;

import java.util.ArrayList;
import java.util.List;

public abstract class RaptorTask {
    final List<RaptorTaskAdapter> listeners = new ArrayList<>();

    public RaptorTask getDescriptor() {
        return this;
    }

    public void addListener(RaptorTaskAdapter listener) {
        listeners.add(listener);
    }

    protected abstract void doWork() throws Exception;
}
