// Stand-in for the host's file-transfer facility: where files are; getLocal() is this machine.
package oracle.dbtools.transfer.location;

public class Location {
    private static final Location LOCAL = new Location();

    public static Location getLocal() {
        return LOCAL;
    }
}
