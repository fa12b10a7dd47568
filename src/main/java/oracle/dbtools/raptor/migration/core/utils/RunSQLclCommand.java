package oracle.dbtools.raptor.migration.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oracle.dbtools.raptor.migration.core.logging.MigrationLogService;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs scripts through the host's script runner and writes output to the host, for one migrate
 * command. A failing statement throws.
 */
public class RunSQLclCommand {
    private final Connection m_conn;
    private final ScriptRunnerContext m_ctx;
    private final ScriptExecutor m_scriptExecutor;
    private MigrationLogService m_logService;

    public RunSQLclCommand(Connection conn, ScriptRunnerContext ctx, ScriptExecutor scriptExecutor) {
        m_conn = conn;
        m_ctx = ctx;
        m_scriptExecutor = scriptExecutor;
    }

    public void runScript(String script) {
        m_scriptExecutor.run(script, m_ctx);
    }

    public void runScript(InputStream script) {
        try (InputStream in = script) {
            runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeOut(String text) {
        m_ctx.write(text);
        if (m_logService != null) {
            m_logService.log(text);
        }
    }

    public Connection getConnection() {
        return m_conn;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return m_ctx;
    }

    /** From now on, what this command writes also goes to the migration log. */
    public void initiateLogFileWriting() {
        m_logService = new MigrationLogService();
    }
}
