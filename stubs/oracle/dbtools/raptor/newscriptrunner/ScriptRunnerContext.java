package oracle.dbtools.raptor.newscriptrunner;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's script runner context: where output goes (the console and, while a spool
 * is open, the spool file), the SET properties and the directory that cd sets.
 */
public class ScriptRunnerContext {
    private final Map<String, Object> properties = new HashMap<>();
    private final PrintStream out;
    private Writer spool;
    private Path directory = Paths.get(System.getProperty("user.dir"));

    public ScriptRunnerContext(PrintStream out) {
        this.out = out;
    }

    public void write(String text) {
        out.print(text);
        out.flush();
        if (spool != null) {
            try {
                spool.write(text);
                spool.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Path getDirectory() {
        return directory;
    }

    public void setDirectory(Path directory) {
        this.directory = directory;
    }

    /** Starts spooling to the file, or stops with a null file. */
    public void spool(Path file) throws IOException {
        if (spool != null) {
            spool.close();
            spool = null;
        }
        if (file != null) {
            spool = new FileWriter(file.toFile());
        }
    }
}
