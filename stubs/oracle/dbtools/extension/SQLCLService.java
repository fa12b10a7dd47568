package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Stand-in for the host's extension interface: what the host finds through ServiceLoader and asks
 * for the command listener it registers.
 */
public interface SQLCLService {
    Class<? extends CommandListener> getCommandListener();

    String getExtensionName();

    String getExtensionDescription();

    String getExtensionVersion();
}
