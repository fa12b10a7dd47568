/*
 * Each typed migrate line must print exactly the text in the help message bundle. A host built
 * without a connection reports that instead of running, and a line that is not a migrate command
 * runs as SQL.
 */
package oracle.dbtools.raptor.migration.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import oracle.dbtools.host.Main;
import oracle.dbtools.raptor.migration.postgresql.scriptrunner.commands.HelpMessages;

class HelpTest extends HostTest {
    private static final String OVERVIEW = HelpMessages.getString("MIG_HELP_OVERVIEW");

    @Test
    void helpForms() {
        // A bare migrate and the short form mig help both print the overview.
        assertEquals(OVERVIEW, type("migrate"));
        assertEquals(OVERVIEW, type("mig help"));
        assertEquals(HelpMessages.getString("MIG_HELP_CAPTURE"), type("migrate help capture"));
        assertEquals(HelpMessages.getString("MIG_HELP_UNINSTALL"), type("migrate help uninstall"));
        assertEquals(HelpMessages.getString("MIG_HELP_SOURCEDB"), type("migrate help postgresql"));
        // An unknown subcommand prints the syntax error followed by the overview.
        assertEquals(HelpMessages.getString("MIG_SYNTAX_ERROR") + OVERVIEW, type("migrate nonsense"));
    }

    @Test
    void noConnection() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This host writes to its own stream, not to the shared output that type reads, and it has
        // no target connection.
        new Main(null, new PrintStream(out, true, StandardCharsets.UTF_8)).type("migrate status");
        assertEquals(HelpMessages.getString("MIG_NO_CONNECTION"), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void plainLineRunsAsScript() {
        // The output holds the column header line and then the value.
        assertTrue(type("select 1 as one").contains("one\n1\n"));
    }
}
