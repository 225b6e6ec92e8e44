/*
 * Holds the remote version listing: the latest version id per type and all versions, with filtered
 * views built by matching each version's type case-insensitively.
 */
package ru.ralsalix.launcher.clients.serialization;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

public class RemoteClientList {

    private LinkedTreeMap<String, String> latest;
    private ArrayList<RemoteClient> versions;

    /**
     * Returns null for an unknown type key.
     */
    public String getLatest(String type) {
        return latest.get(type);
    }

    public ArrayList<RemoteClient> getAllVersions() {
        return versions;
    }

    /**
     * Each filter returns a new Set, so list order is not kept, and every version must have a
     * non-null type or the filter throws. Types other than the four matched here appear only in
     * getAllVersions.
     */
    public Set<RemoteClient> getReleaseVersions() {
        return versions
                .stream()
                .filter(version -> version.getType().equalsIgnoreCase("release"))
                .collect(Collectors.toSet());
    }

    public Set<RemoteClient> getSnapshotVersions() {
        return versions
                .stream()
                .filter(version -> version.getType().equalsIgnoreCase("snapshot"))
                .collect(Collectors.toSet());
    }

    public Set<RemoteClient> getBetaVersions() {
        return versions
                .stream()
                .filter(version -> version.getType().equalsIgnoreCase("old_beta"))
                .collect(Collectors.toSet());
    }

    public Set<RemoteClient> getAlphaVersions() {
        return versions
                .stream()
                .filter(version -> version.getType().equalsIgnoreCase("old_alpha"))
                .collect(Collectors.toSet());
    }
}
