// Stand-in for the host's background-task facility: how a task is run (only without a GUI here).
package oracle.dbtools.raptor.backgroundTask;

public enum IRaptorTaskRunMode {
    NO_GUI
}
