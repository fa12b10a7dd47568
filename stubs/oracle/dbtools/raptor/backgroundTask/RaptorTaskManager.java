// Stand-in for the host's background-task facility: runs each task in a thread of its own, then
// calls its listeners: taskFinished, or taskFailed with what the task threw.
package oracle.dbtools.raptor.backgroundTask;

public class RaptorTaskManager {
    private static final RaptorTaskManager INSTANCE = new RaptorTaskManager();

    public static RaptorTaskManager getInstance() {
        return INSTANCE;
    }

    public void addTask(RaptorTask task) {
        new Thread(() -> {
            Throwable failure = null;
            try {
                task.doWork();
            } catch (Throwable t) {
                failure = t;
            }
            for (RaptorTaskAdapter listener : task.listeners) {
                if (failure == null) {
                    listener.taskFinished(new RaptorTaskEvent(null));
                } else {
                    listener.taskFailed(new RaptorTaskEvent(failure));
                }
            }
        }).start();
    }
}
