/*
 * Immutable description of a backup job: a source path, up to two destination paths, a file length
 * and an optional nested BackupInfo. Every shorter constructor chains to the five-argument one,
 * passing null for each omitted destination path or nested model.
 */
package com.oppo.engineermode.camera.utils;

public class BackupInfo {
    final public String srcPath;
    final public String dstPath;
    final public String dstPath2;
    final public int fileLength;
    final public BackupInfo backupModel;

    public BackupInfo(String srcPath, int length) {
        this(srcPath, null, length);
    }

    public BackupInfo(String srcPath, int length, BackupInfo chBackupModel) {
        this(srcPath, null, length, chBackupModel);
    }

    public BackupInfo(String srcPath, String dstPath, int length) {
        this(srcPath, dstPath, null, length, null);
    }

    public BackupInfo(String srcPath, String dstPath, int length, BackupInfo chBackupModel) {
        this(srcPath, dstPath, null, length, chBackupModel);
    }

    public BackupInfo(String srcPath, String dstPath, String dstPath2, int length) {
        this(srcPath, dstPath, dstPath2, length, null);
    }

    public BackupInfo(String srcPath, String dstPath, String dstPath2, int length, BackupInfo chBackupModel) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.dstPath2 = dstPath2;
        this.fileLength = length;
        this.backupModel = chBackupModel;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The nested backupModel is appended through its own toString, so a chain prints as nested
        // braces; a missing one prints as null.
        builder.append("{mSrcPath: ").append(srcPath).append(", mDstPath: ").append(dstPath).append(", mDstPath2: ")
                .append(dstPath2).append(", mFileLength: ").append(fileLength).append(", mBackupModel: ")
                .append(backupModel).append("}");
        return builder.toString();
    }
}
