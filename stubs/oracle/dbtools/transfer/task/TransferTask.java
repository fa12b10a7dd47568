// Stand-in for the host's file-transfer facility: the background task copying a file set into a
// directory of a connected SSH location.
package oracle.dbtools.transfer.task;

import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.SshLocation;

public class TransferTask extends RaptorTask {
    private final FileSet files;
    private final SshLocation target;
    private final String targetPath;

    public TransferTask(FileSet files, SshLocation target, String targetPath) {
        this.files = files;
        this.target = target;
        this.targetPath = targetPath;
    }

    @Override
    protected void doWork() throws Exception {
        target.upload(files.files(), targetPath);
    }
}
