package oracle.dbtools.raptor.migration.postgresql;

import java.io.IOException;
import java.util.List;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SSH server on 127.0.0.1 (random port) for tests: one user with a password, and SFTP over the
 * real file system, so a remote path is the same absolute path on this machine.
 */
public final class SshServerFixture {
    private final SshServer server = SshServer.setUpDefaultServer();

    public SshServerFixture(String user, String password) {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
    }

    /** Starts the server and returns its port. */
    public int start() throws IOException {
        server.start();
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop();
    }
}
