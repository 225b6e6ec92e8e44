/*
 * Holds one file to fetch, with its target path, URL, expected size and SHA-1, and performs the
 * fetch with verification.
 */
package ru.ralsalix.launcher.clients.download;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.serialization.Downloadable;

public class DownloadTask {

    private final File destination;
    private final String url;
    private final long size;
    private final String hash;
    private final String name;

    public DownloadTask(File destination, String name, Downloadable downloadable) {
        this.destination = destination;
        this.name = name;
        // A null Downloadable leaves url and hash null and size -1.
        if (downloadable == null) {
            this.url = null;
            this.size = -1;
            this.hash = null;
            return;
        }
        this.url = downloadable.getURL();
        this.size = (long) downloadable.getSize();
        this.hash = downloadable.getHash();
    }

    /**
     * Plain-URL tasks carry no size or hash, so the check after downloading is skipped.
     */
    public DownloadTask(File destination, String name, String url) {
        this.destination = destination;
        this.name = name;
        this.url = url;
        this.size = -1;
        this.hash = null;
    }

    public String getName() {
        return name;
    }

    public File getDestination() {
        return destination;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    /**
     * Deletes a local copy whose size or SHA-1 does not match, then downloads only if the file is
     * missing, so a matching existing file is kept without network access.
     */
    public void download() {
        if (!Utils.sizeEquals(getDestination(), getSize())) {
            getDestination().delete();
        }
        if (getDestination().exists()) {
            if (!Utils.checkSHA1(getDestination(), this.hash)) {
                getDestination().delete();
            }
        }
        if (!destination.exists()) {
            destination.getParentFile().mkdirs();
            try {
                URL source = new URL(getUrl());
                FileUtils.copyURLToFile(source, getDestination());
                // On a mismatch the new file is deleted and a warning logged; IOExceptions are
                // logged rather than thrown, so the worker goes on to its next task.
                if (this.hash != null && !Utils.checkSHA1(getDestination(), this.hash)) {
                    getDestination().delete();
                    MainApp.getLogger().log(Level.WARNING, "Контрольная сумма не совпадает для файла " + getName());
                }
            } catch (IOException ex) {
                MainApp.getLogger().log(Level.WARNING, "Ошибка при загрузке файла " + getName(), ex);
            }
        }
    }
}
