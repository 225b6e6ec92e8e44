/*
 * Gson model of one entry in the libraries list of a version JSON. It keeps the Maven coordinate,
 * an optional URL, download info and a natives map, and turns the coordinate into a relative jar
 * path.
 */
package ru.ralsalix.launcher.clients.serialization;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

/**
 * One entry of a version JSON's "libraries".
 */
public class LibraryEntry implements Serializable {

    private String name;
    private String url;
    private DownloadInfo downloads;
    private LinkedTreeMap<String, String> natives;

    public DownloadInfo getDownload() {
        return downloads;
    }

    /**
     * Maven path of the name: "a.b:c:1.0" gives "a/b/c/1.0/c-1.0.jar".
     */
    public String getArtifactPath() {
        // Only the first three colon-separated parts are used. A fourth part, such as a
        // classifier, is dropped, and a name with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = name.split(":");
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2] + ".jar";
    }

    public String getUrl() {
        return url;
    }

    public LinkedTreeMap<String, String> getNatives() {
        return natives;
    }
}
