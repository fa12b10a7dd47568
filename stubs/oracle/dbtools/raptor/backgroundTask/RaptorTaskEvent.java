// Stand-in for the host's background-task facility: how a task ended (its failure, or null).
package oracle.dbtools.raptor.backgroundTask;

public class RaptorTaskEvent {
    private final Throwable throwable;

    public RaptorTaskEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
