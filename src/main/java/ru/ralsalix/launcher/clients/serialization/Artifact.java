/*
 * Holds one downloadable library artifact: its size, SHA-1 hash, relative path and url. There are
 * no setters, so the values come from outside the class, such as deserialization.
 */
package ru.ralsalix.launcher.clients.serialization;

import java.io.Serializable;

import ru.ralsalix.launcher.Utils;

public class Artifact implements Serializable, Downloadable {

    private double size;
    private String sha1;
    private String path;
    private String url;

    /**
     * The name is derived from path rather than stored separately.
     */
    @Override
    public String getName() {
        return Utils.extractFileNameFromPath(path);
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
        return path;
    }

    @Override
    public String getURL() {
        return url;
    }
}
