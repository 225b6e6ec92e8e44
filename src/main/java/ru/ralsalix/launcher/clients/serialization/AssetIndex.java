/*
 * Holds the metadata of an asset index (id, SHA-1 hash, size, url and totalSize), exposed through
 * getters only; nothing in the class assigns the fields.
 */
package ru.ralsalix.launcher.clients.serialization;

import java.io.Serializable;

public class AssetIndex implements Serializable {

    private String id;
    private String sha1;
    private double size;
    private String url;
    private double totalSize;

    public String getId() {
        return id;
    }

    public String getSha1() {
        return sha1;
    }

    public double getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public double getTotalSize() {
        return totalSize;
    }
}
