package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * Stand-in for the host's command listener: the host calls beginEvent, handleEvent and endEvent for
 * every typed line; handleEvent returns true when the listener has dealt with the line.
 */
public abstract class CommandListener {
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);
}
