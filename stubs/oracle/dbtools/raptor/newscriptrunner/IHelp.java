package oracle.dbtools.raptor.newscriptrunner;

/**
 * Stand-in for the host's help interface of a command.
 */
public interface IHelp {
    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
