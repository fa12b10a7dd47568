// Stand-in for the host's file-transfer facility: an SSH host reached with a user and password
// through jsch; files go over SFTP. The callers pass no key file, and the host key is not checked.
package oracle.dbtools.transfer.location;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class SshLocation extends Location {
    private final Session session;

    public SshLocation(String host, int port, String user, String keyFile) throws JSchException {
        session = new JSch().getSession(user, host, port);
        session.setConfig("StrictHostKeyChecking", "no");
    }

    public void setPassword(String password) {
        session.setPassword(password.getBytes(StandardCharsets.UTF_8));
    }

    public void connect() throws JSchException {
        session.connect();
    }

    /** Puts each local file into the remote directory targetPath, then closes the session. */
    public void upload(List<String> files, String targetPath) throws JSchException, SftpException {
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            for (String file : files) {
                sftp.put(file, targetPath);
            }
        } finally {
            session.disconnect();
        }
    }
}
