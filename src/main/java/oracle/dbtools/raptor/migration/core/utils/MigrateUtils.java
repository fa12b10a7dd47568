package oracle.dbtools.raptor.migration.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.jar.JarFile;

import oracle.dbtools.raptor.migration.core.MigrationRunnerContext;

/**
 * Helpers of the migrate commands.
 */
public final class MigrateUtils {
    private MigrateUtils() {
    }

    /** The source database of the project in the repository, or null when there is none. */
    public static String getSourceDb(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT source_database FROM md_connections ORDER BY connection_id");
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /** The JDBC URL, with its user and password, that the host's bridge and connect open. */
    public static String getJDBCBridgeConnStr(String user, String password, String srcDb, String host, String port,
            String db) {
        return "jdbc:" + srcDb + "://" + host + ":" + port + "/" + db + "?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    }

    /**
     * Writes the resource EXTRACT_SCRIPT_FILE into EXTRACT_SCRIPT_DIRECTORY, from the jar or the
     * classes folder at jarPath.
     */
    public static void extractFileFromJar(RunSQLclCommand runSQLcl, String jarPath) throws IOException {
        Map<String, String> map = MigrationRunnerContext.getInstance().getMigrationContextMap();
        String file = map.get("EXTRACT_SCRIPT_FILE");
        Path source = Paths.get(jarPath);
        Path target = Paths.get(map.get("EXTRACT_SCRIPT_DIRECTORY"), Paths.get(file).getFileName().toString());
        if (Files.isDirectory(source)) {
            Files.copy(source.resolve(file), target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (JarFile jar = new JarFile(source.toFile()); InputStream in = jar.getInputStream(jar.getJarEntry(file))) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        target.toFile().setExecutable(true);
        runSQLcl.writeOut(target + " written." + Strings.NEW_LINE);
    }
}
