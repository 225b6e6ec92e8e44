/*
 * Describes one asset by its hash and size; name, local path and download url are all derived from
 * the hash, so the entry stores nothing else.
 */
package ru.ralsalix.launcher.clients.serialization;

import java.io.Serializable;

import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.download.ClientDownloader;

public class AssetEntry implements Serializable, Downloadable {
    private String hash;
    private double size;

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public String getName() {
        return hash;
    }

    @Override
    public String getPath() {
        return Utils.createPathFromHash(hash);
    }

    /**
     * The url appends the same hash-based path to ClientDownloader.ASSETS_URL, so remote and local
     * layouts match.
     */
    @Override
    public String getURL() {
        return ClientDownloader.ASSETS_URL + getPath();
    }
}
