/*
 * Models a game client description with merging, argument building and file lookup.
 * applyInheritance combines this with an overriding Client into a new one, and getGameFile and
 * getClassPath resolve jars under MainApp.WORKING_DIR. The fields have no setters, so they are
 * filled from outside the class.
 */
package ru.ralsalix.launcher.clients.serialization;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.MainApp;

public class Client {

    private AssetIndex assetIndex;
    private String assets;
    private LinkedTreeMap<String, DownloadableFile> downloads;
    private String id;
    private ArrayList<LibraryEntry> libraries;
    private String mainClass;
    private String minecraftArguments;
    private String type;

    private String inheritsFrom;
    private String jar;

    private int minimumLauncherVersion;
    private LinkedTreeMap<String, ArrayList<Object>> arguments;
    private Date releaseTime;
    private Date time;
    private Object logging;

    /**
     * Values from inheritance win; assetIndex and assets fall back to this only when null there,
     * and only inheritsFrom comes from this. minimumLauncherVersion and arguments are not copied,
     * so the result keeps version 0 and getMinecraftArguments returns the copied string.
     */
    public Client applyInheritance(Client inheritance) {
        Client result = new Client();

        result.assetIndex = Optional.ofNullable(inheritance.assetIndex).orElse(assetIndex);
        result.assets = Optional.ofNullable(inheritance.assets).orElse(assets);

        // Inheritance's entries are put second, so a key present in both ends with its value.
        result.downloads = new LinkedTreeMap<>();
        if (downloads != null)
            this.downloads.forEach((key, value) -> result.downloads.put(key, value));
        if (inheritance.downloads != null)
            inheritance.downloads.forEach((key, value) -> result.downloads.put(key, value));

        // Both library lists must be non-null; inheritance's libraries come first.
        result.libraries = new ArrayList<>();
        result.libraries.addAll(inheritance.libraries);
        result.libraries.addAll(this.libraries);

        result.id = inheritance.id;
        result.mainClass = inheritance.mainClass;
        result.minecraftArguments = inheritance.minecraftArguments;
        result.type = inheritance.type;
        result.inheritsFrom = this.inheritsFrom;
        result.jar = inheritance.jar;

        return result;
    }

    public AssetIndex getAssetIndex() {
        return assetIndex;
    }

    public String getAssets() {
        return assets;
    }

    public DownloadableFile getClientDownloadable() {
        if (this.downloads == null) return null;
        return this.downloads.get("client");
    }

    public String getInheritsFrom() {
        return inheritsFrom;
    }

    public String getId() {
        return id;
    }

    public ArrayList<LibraryEntry> getLibraries() {
        return libraries;
    }

    public String getMainClass() {
        return mainClass;
    }

    /**
     * From minimumLauncherVersion 21 the game list in arguments is rebuilt into the string and
     * cached, keeping only String entries, each followed by a space: "--width", "800" and a map
     * give "--width 800 ".
     */
    public String getMinecraftArguments() {
        if (minimumLauncherVersion >= 21) {
            StringBuilder sb = new StringBuilder();
            this.arguments.get("game").forEach(obj -> {
                if (obj instanceof String)
                    sb.append(obj).append(" ");
            });
            this.minecraftArguments = sb.toString();
        }
        return minecraftArguments;
    }

    public String getType() {
        return type;
    }

    public String getJar() {
        return jar;
    }

    /**
     * With jar null and id 1.12.2 this is versions/1.12.2/1.12.2.jar under the working dir.
     */
    public File getGameFile() {
        String s = Optional.ofNullable(jar).orElse(id);
        return FileUtils.getFile(MainApp.WORKING_DIR, "versions", s, s + ".jar");
    }

    /**
     * Libraries without natives come first, each under libraries/ by artifact path; the game jar
     * goes last.
     */
    public ArrayList<File> getClassPath() {
        ArrayList<File> result = new ArrayList<>();
        libraries.stream()
                .filter(library -> library.getNatives() == null)
                .forEach(library -> result.add(new File(MainApp.WORKING_DIR, "libraries/" + library.getArtifactPath())));

        result.add(getGameFile());

        return result;
    }
}
