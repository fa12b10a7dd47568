package oracle.dbtools.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Stand-in for the host program, the start: connects to the target (arguments: JDBC URL, user,
 * password), loads the command listeners through ServiceLoader, reads typed lines and hands each to
 * the listeners; a line no listener handles runs as a script; exit ends.
 */
public final class Main {
    private final Connection conn;
    private final ScriptRunnerContext ctx;
    private final List<CommandListener> listeners = new ArrayList<>();

    public Main(Connection conn, PrintStream out) throws ReflectiveOperationException {
        this.conn = conn;
        this.ctx = new ScriptRunnerContext(out);
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            listeners.add(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
    }

    public void type(String line) {
        ISQLCommand cmd = () -> line;
        try {
            listeners.forEach(l -> l.beginEvent(conn, ctx, cmd));
            boolean handled = false;
            for (CommandListener l : listeners) {
                if (!handled) {
                    handled = l.handleEvent(conn, ctx, cmd);
                }
            }
            listeners.forEach(l -> l.endEvent(conn, ctx, cmd));
            if (!handled) {
                new ScriptExecutor(conn).run(line, ctx);
            }
        } catch (RuntimeException e) {
            ctx.write("Error: " + e.getMessage() + "\n");
        }
    }

    public static void main(String[] args) throws Exception {
        Connection conn = null;
        try {
            conn = TargetConnection.open(args[0], args[1], args[2]);
        } catch (Exception e) {
            System.out.println("Not connected: " + e.getMessage());
        }
        Main host = new Main(conn, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("SQL> ");
        // Each typed line is handled on its own, unlike SQLcl, which gathers a statement over
        // several lines until its terminator before running it.
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("exit");) {
            if (!line.isBlank()) {
                host.type(line);
            }
            System.out.print("SQL> ");
        }
    }
}
