/*
 * Holds a library's main artifact and optional classifier-keyed artifacts; a null classifier
 * selects the main one, and a missing map or key gives null.
 */
package ru.ralsalix.launcher.clients.serialization;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
    private Artifact artifact;
    private LinkedTreeMap<String, Artifact> classifiers;

    public Artifact getDownloadInfo(String classifier) {
        if (classifier == null)
            return this.artifact;
        return classifiers == null ? null : this.classifiers.get(classifier);
    }

    public boolean hasClassifiers() {
        return classifiers != null && !classifiers.isEmpty();
    }
}
