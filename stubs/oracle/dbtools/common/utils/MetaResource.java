package oracle.dbtools.common.utils;

import java.io.InputStream;

/**
 * Stand-in for the host's resource handle: a resource path and the class loader that finds it.
 */
public class MetaResource {
    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    public InputStream openStream() {
        return loader.getResourceAsStream(path);
    }
}
