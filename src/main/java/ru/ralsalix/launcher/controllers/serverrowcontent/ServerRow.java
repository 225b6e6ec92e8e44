/*
 * Builds one row of the server list from a host and its StatusResponse. The reply becomes display
 * columns: number, version label, colour-stripped MOTD, online count, ping icon, play button and
 * favourite star. After construction, setPluginsList may refine the shown version from a plugin
 * query string and the server brand. fillMods fills the mods column from the ModsList entries that
 * apply to the row. The constructor also registers the row with MainApp's favourites and history;
 * the button and the star reach the same MainApp through getMainApp.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableRow;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.ModsList;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.server.StatusResponse;

public class ServerRow extends TableRow {
    private final MainApp instance;
    private final String serverHost;
    private final SimpleStringProperty numberColumn;
    private final Version versionColumn;
    private final SimpleStringProperty motdColumn;
    private final SimpleStringProperty modsColumn;
    private final SimpleStringProperty onlineColumn;
    private final Ping pingColumn;
    private final EnterButton joinColumn;
    private final Favorite favoriteColumn;
    private final Object rawMotd;
    private final String faviconBase;
    private final int currentPlayers;
    private final int maxPlayers;
    private final ArrayList<String> plugins = new ArrayList<>();
    private final ArrayList<ModsList> modsList = new ArrayList<>();
    private final String serverBrand;

    public ServerRow(final MainApp instance, final Integer number, final String host, final StatusResponse res) {
        this.instance = instance;
        this.serverHost = host;

        // toString returns just the value instead of the property's default description.
        this.numberColumn = new SimpleStringProperty(number.toString()) {
            public String toString() {
                return getValue();
            }
        };

        this.versionColumn = new Version(res.getVersion().getServerVersionByProtocol());

        this.rawMotd = res.getDescription();
        this.motdColumn = new SimpleStringProperty(getName(this.rawMotd));

        this.modsColumn = new SimpleStringProperty("");

        // Holds "online/max", but toString gives only the online part, e.g. "12/100" gives "12".
        this.onlineColumn = new SimpleStringProperty(res.getPlayers().getOnline() + "/" + res.getPlayers().getMax()) {
            public String toString() {
                return getValue().substring(0, getValue().indexOf("/"));
            }
        };

        this.currentPlayers = res.getPlayers().getOnline();
        this.maxPlayers = res.getPlayers().getMax();

        this.pingColumn = new Ping(res.getTime());

        this.joinColumn = new EnterButton(this, host);

        this.favoriteColumn = new Favorite(this, host);

        // Keep only the base64 payload of a data URI
        if ((res.getFavicon() != null) && (res.getFavicon().startsWith("data:"))) {
            this.faviconBase = res.getFavicon().substring(res.getFavicon().indexOf(",") + 1);
        } else {
            this.faviconBase = res.getFavicon();
        }

        this.serverBrand = res.getVersion().getOriginalServerBrand();

        // isFavorite re-syncs the star with MainApp and itself calls addFavorite for a favourite,
        // so this is a second registration of the same row.
        if (this.favoriteColumn.isFavorite()) {
            this.instance.addFavorite(this);
        }

        // Only rows that MainApp already reports as in history are passed to addToHistory.
        if (this.instance.isInHistory(this)) {
            this.instance.addToHistory(this);
        }

    }

    /**
     * A JSON-object description, which Gson parses into a LinkedTreeMap, is flattened by
     * Utils.getMotd; anything else is cast to String, so any other type throws ClassCastException.
     */
    private String getName(final Object description) {
        if ((description instanceof LinkedTreeMap)) {
            return Utils.getMotd((LinkedTreeMap) description, true);
        }
        return Utils.stripColors((String) description, true);
    }

    public MainApp getMainApp() {
        return this.instance;
    }

    public boolean hasVisited() {
        return this.instance.getHistory().contains(this.serverHost);
    }

    public boolean isFavorite() {
        return this.favoriteColumn.isFavorite();
    }

    public int getNumber() {
        return Integer.parseInt(this.numberColumn.get());
    }

    public String getServerVersion() {
        return this.versionColumn.getServerVersion();
    }

    public String getServerBrand() {
        return this.serverBrand;
    }

    public String getMotdText() {
        return this.motdColumn.get();
    }

    public String getFaviconBase() {
        return this.faviconBase;
    }

    public Object getRawMotd() {
        return this.rawMotd;
    }

    public SimpleStringProperty getNumberColumn() {
        return this.numberColumn;
    }

    public Version getVersionColumn() {
        return this.versionColumn;
    }

    public SimpleStringProperty getMotdColumn() {
        return this.motdColumn;
    }

    public SimpleStringProperty getModsColumn() {
        return this.modsColumn;
    }

    public SimpleStringProperty getOnlineColumn() {
        return this.onlineColumn;
    }

    public Ping getPingColumn() {
        return this.pingColumn;
    }

    public EnterButton getJoinColumn() {
        return this.joinColumn;
    }

    public Favorite getFavoriteColumn() {
        return this.favoriteColumn;
    }

    public String getHost() {
        return this.serverHost;
    }

    public ArrayList<String> getPlugins() {
        return this.plugins;
    }

    public int getCurrentPlayers() {
        return this.currentPlayers;
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    public ArrayList<ModsList> getModsList() {
        return this.modsList;
    }

    /**
     * Always tries to refine the version first, even for null or empty input. Plugins are read
     * after the first colon, e.g. "Brand: A 1.0; B 2.0" adds "A" and "B"; text without a semicolon
     * adds nothing.
     */
    public void setPluginsList(final String value) {
        tryParseServerVersion(value);
        if ((value == null) || (value.equals(""))) {
            return;
        }
        if (!value.contains(";")) {
            return;
        }
        final String[] pluginsArray = value.substring(value.indexOf(":") + 1).split(";");
        for (final String s : pluginsArray) {
            this.plugins.add(s.trim().split(" ")[0]);
        }
    }

    /**
     * Collects two candidates. One comes from the brand part of the query, the text before the
     * first colon, and is skipped when the query mentions forge; the other comes from serverBrand.
     * The query candidate wins and is applied as is; the brand candidate is applied only when
     * there is no query candidate and it differs from the label.
     */
    private void tryParseServerVersion(final String pluginsQuery) {
        String versionByQuery = null;
        String versionByBrand = null;

        if ((pluginsQuery != null) && (!pluginsQuery.equals("")) && (!pluginsQuery.contains("forge"))) {
            String serverBrandQuery = pluginsQuery;
            if (pluginsQuery.contains(":")) {
                serverBrandQuery = pluginsQuery.substring(0, pluginsQuery.indexOf(":"));
            }
            // Drop letters and leading dashes, then keep the first dash-separated token
            String serverVersion = serverBrandQuery.replaceAll("[A-Za-z ]", "");
            while (serverVersion.startsWith("-")) {
                serverVersion = serverVersion.substring(1);
            }
            if (serverVersion.contains("-")) {
                serverVersion = serverVersion.substring(0, serverVersion.indexOf("-"));
            }
            // Example: "CraftBukkit 1.8.8-R0.1" becomes "1.8.8-0.1" after letters and spaces are
            // removed, then "1.8.8"; it is kept only when Utils.versionCompare against the current
            // label text returns 1.
            if (Utils.versionCompare(serverVersion, getVersionColumn().getText()) == 1) {
                versionByQuery = serverVersion;
            }
        }

        // A comma-separated brand is resolved from its last part through getLatestVersionByX;
        // otherwise the brand, stripped of letters and spaces, must match an available client
        // exactly.
        if (this.serverBrand.contains(",")) {
            String[] array = this.serverBrand.split(",");
            String s = getLatestVersionByX(array[(array.length - 1)]);

            if (s != null) {
                versionByBrand = s;
            }
        } else {
            String s = this.serverBrand.replaceAll("[A-Za-z ]", "");
            if (this.instance.getClientsLibrary().getAvailableClients().contains(s)) {
                versionByBrand = s;
            }
        }

        if ((versionByBrand != null) && (versionByQuery == null)) {
            if (!getVersionColumn().getText().equals(versionByBrand)) {
                getVersionColumn().updateServerVersion(versionByBrand);
            }
        } else if (versionByQuery != null) {
            getVersionColumn().updateServerVersion(versionByQuery);
        }
    }

    // Resolves a wildcard version such as "1.8.x" to the newest matching available client
    private String getLatestVersionByX(final String versionX) {
        String globalVersion;
        // "1.8.x" gives the prefix "1.8"; without an x exactly one dot is required, so "1.8" is
        // used as is and "1.8.9" returns null.
        if (versionX.contains("x")) {
            globalVersion = versionX.substring(0, versionX.lastIndexOf(".")).trim();
        } else {
            if (Utils.getCharOccurrences(versionX, '.') != 1) {
                return null;
            }
            globalVersion = versionX.trim();
        }
        final List<String> clients = this.instance.getClientsLibrary().getAvailableClients();
        // Starting from the prefix itself means this path never returns null: with no matching
        // client, "1.8" comes back unchanged.
        String finalVersion = globalVersion;
        for (final String version : clients) {
            if ((version.startsWith(globalVersion)) && (Utils.versionCompare(version, finalVersion) == 1)) {
                finalVersion = version;
            }
        }
        return finalVersion;
    }

    /**
     * Each call appends matching entries to modsList again, while the column text is replaced with
     * their names joined by ", "; returns this for chaining.
     */
    public ServerRow fillMods() {
        final ArrayList<String> mods = new ArrayList<>();
        for (final ModsList entry : ModsList.values()) {
            if (entry.isApplicable(this)) {
                this.modsList.add(entry);
                mods.add(entry.getModName());
            }
        }
        this.modsColumn.set(String.join(", ", mods));
        return this;
    }

}
