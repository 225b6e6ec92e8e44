/*
 * Wraps the map of asset keys to AssetEntry objects; Gson's LinkedTreeMap iterates in insertion
 * order.
 */
package ru.ralsalix.launcher.clients.serialization;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class Assets implements Serializable {

    private LinkedTreeMap<String, AssetEntry> objects;

    public LinkedTreeMap<String, AssetEntry> getObjects() {
        return objects;
    }
}
