// Stand-in for the host's file-transfer facility: makes the task that copies files to an SSH
// location (name and run mode are not used here).
package oracle.dbtools.transfer;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.SshLocation;
import oracle.dbtools.transfer.task.TransferTask;

public enum TransferManager {
    INSTANCE;

    public TransferTask createTransferTask(String name, IRaptorTaskRunMode mode, FileSet files, Location target, String targetPath) {
        return new TransferTask(files, (SshLocation) target, targetPath);
    }
}
