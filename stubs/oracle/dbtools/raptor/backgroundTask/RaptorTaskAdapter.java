// Stand-in for the host's background-task facility: the listener told how a task ended.
package oracle.dbtools.raptor.backgroundTask;

public class RaptorTaskAdapter {
    public void taskFailed(RaptorTaskEvent event) {
    }

    public void taskFinished(RaptorTaskEvent event) {
    }
}
