/*
 * Download task for native-library archives that extracts the archive after fetching it.
 */
package ru.ralsalix.launcher.clients.download;

import java.io.File;

import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.serialization.Artifact;

public class UnpackableDownloadTask extends DownloadTask {

    private final File unpackDest;

    public UnpackableDownloadTask(File destination, String name, Artifact artifact, File unpackDestination) {
        super(destination, name, artifact);
        this.unpackDest = unpackDestination;
    }

    @Override
    public void download() {
        super.download();
        // Extraction runs after every download() call, including when an existing verified file
        // was kept.
        this.unpackDest.mkdirs();
        Utils.unzipArchive(this.getDestination(), this.unpackDest);
    }
}
