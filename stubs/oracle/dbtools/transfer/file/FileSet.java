// Stand-in for the host's file-transfer facility: files (absolute paths) at a location.
package oracle.dbtools.transfer.file;

import java.util.List;

import oracle.dbtools.transfer.location.Location;

public record FileSet(Location location, List<String> files) {
}
