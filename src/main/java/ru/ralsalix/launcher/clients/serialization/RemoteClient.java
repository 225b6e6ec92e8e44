package ru.ralsalix.launcher.clients.serialization;

/**
 * Entry of the version manifest: id, type (release, snapshot...) and the URL of its version JSON.
 */
public class RemoteClient {

    private String id;
    private String type;
    private String url;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
