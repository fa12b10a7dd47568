package oracle.dbtools.raptor.newscriptrunner;

/**
 * Stand-in for the host's parsed command: the text the user typed.
 */
public interface ISQLCommand {
    String getSql();
}
