/*
 * Describes a single file known only by hash, size and url; its name is cut from the url and it
 * keeps no path of its own.
 */
package ru.ralsalix.launcher.clients.serialization;

import java.io.Serializable;

import ru.ralsalix.launcher.Utils;

public class DownloadableFile implements Serializable, Downloadable {

    private String sha1;
    private double size;
    private String url;

    @Override
    public String getName() {
        return Utils.extractFileNameFromPath(url);
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public String getHash() {
        return sha1;
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getURL() {
        return url;
    }
}
