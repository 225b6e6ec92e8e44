/*
 * Fetches the game's version manifest, builds per-version download queues and drains them with two
 * pools of worker threads. init() turns the manifest into a newest-first version list and creates
 * the threads. prepareDownload(version) resolves that version's metadata, fills one queue with
 * library, native and client-jar tasks and another with asset objects, and records their totals.
 * startDownloadThreads() launches fresh workers, which pull tasks through getNextClientTarget or
 * getNextAssetTarget. Callers then wait with clientLock/assetsLock or poll isFinished.
 */
package ru.ralsalix.launcher.clients.download;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.ClientsLibrary;
import ru.ralsalix.launcher.clients.serialization.Artifact;
import ru.ralsalix.launcher.clients.serialization.AssetEntry;
import ru.ralsalix.launcher.clients.serialization.AssetIndex;
import ru.ralsalix.launcher.clients.serialization.Assets;
import ru.ralsalix.launcher.clients.serialization.Client;
import ru.ralsalix.launcher.clients.serialization.DownloadableFile;
import ru.ralsalix.launcher.clients.serialization.RemoteClient;
import ru.ralsalix.launcher.clients.serialization.RemoteClientList;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.download.FileSideType;
import ru.ralsalix.launcher.events.download.ProgressIncreasedEvent;

public class ClientDownloader {

    public static final String ASSETS_URL = "http://resources.download.minecraft.net/";
    private static final String VERSIONS_LIST = "https://launchermeta.mojang.com/mc/game/version_manifest.json";

    private final File assetsDir = Utils.getFolderFile(new File(Utils.getWorkingDirectory(), "assets"));
    private final File librariesDir = Utils.getFolderFile(new File(Utils.getWorkingDirectory(), "libraries"));
    private final File versionsDir = Utils.getFolderFile(new File(Utils.getWorkingDirectory(), "versions"));
    /**
     * Pool sizes come from MainApp constants; the slots stay null until init or
     * startDownloadThreads fills them.
     */
    private final DownloadThread[] clientDownloadThreads = new DownloadThread[MainApp.CLIENT_DOWNLOADER_THREADS];
    private final DownloadThread[] assetsDownloadThreads = new DownloadThread[MainApp.ASSETS_DOWNLOADER_THREADS];
    private final LinkedList<RemoteClient> clientVersions = new LinkedList<>();
    /**
     * Pending client tasks keyed by file name, so a later task with the same file name replaces an
     * earlier one; insertion order makes workers take libraries before the client jar.
     */
    private final LinkedHashMap<String, DownloadTask> clientDownloadUrls = new LinkedHashMap<>();
    private final LinkedHashMap<String, DownloadTask> assetsDownloadUrls = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private String currentClientVersion;
    /**
     * Queue sizes captured at the end of prepareDownload, so progress is measured against fixed
     * totals while the maps shrink.
     */
    private int clientFilesAmount;
    private int assetsFilesAmount;
    private final ClientsLibrary clientsLibrary;

    public ClientDownloader(ClientsLibrary library) {
        this.clientsLibrary = library;
    }

    /**
     * The manifest is saved with no hash check and parsed only if the file exists; with no file
     * the version list stays empty but the threads are still created.
     */
    public final void init() {
        File versionManifest = new File(MainApp.WORKING_DIR, "version_manifest.json");
        Utils.downloadAndSaveFile(VERSIONS_LIST, versionManifest, null);
        if (versionManifest.exists()) {
            RemoteClientList remoteClients = gson.fromJson(Utils.readJson(versionManifest), RemoteClientList.class);
            // Only releases newer than 1.5.2 are offered
            for (RemoteClient remoteClient : remoteClients.getReleaseVersions()) {
                if (Utils.versionCompare(remoteClient.getId(), "1.5.2") == 1) {
                    clientVersions.add(remoteClient);
                }
            }
            // Sorting ascending by versionCompare and then reversing puts the highest version
            // first, the order getClientVersions returns.
            clientVersions.sort((c1, c2) -> Utils.versionCompare(c1.getId(), c2.getId()));
            Collections.reverse(clientVersions);
        }
        // These threads are not started here; startDownloadThreads replaces them before starting
        // any.
        for (int i = 0; i < clientDownloadThreads.length; i++) {
            clientDownloadThreads[i] = new DownloadThread(this, true);
        }
        for (int i = 0; i < assetsDownloadThreads.length; i++) {
            assetsDownloadThreads[i] = new DownloadThread(this, false);
        }
    }

    public LinkedList<String> getClientVersions() {
        LinkedList<String> result = new LinkedList<>();
        clientVersions.forEach(client -> result.add(client.getId()));
        return result;
    }

    /**
     * A client known to ClientsLibrary takes priority; otherwise the version must be in the
     * manifest list, and its JSON is saved as versions/<version>/<version>.json and parsed. A
     * version found in neither place ends at the Unknown version exception. The queue maps are not
     * cleared, so entries left from an earlier call stay queued.
     */
    public void prepareDownload(String version) {
        currentClientVersion = version;
        Client client = this.clientsLibrary.getClient(version);
        if (client == null) {
            if (getClientVersions().contains(version)) {
                Optional<RemoteClient> rcopt = clientVersions.stream().filter(clnt -> clnt.getId().equals(version)).findFirst();
                if (rcopt.isPresent()) {
                    RemoteClient rclient = rcopt.get();
                    String clientJsonUrl = rclient.getUrl();
                    File currentVersion = Utils.getFolderFile(new File(versionsDir, version));
                    File currentVersionJson = new File(currentVersion, version + ".json");
                    Utils.downloadAndSaveFile(clientJsonUrl, currentVersionJson, null);
                    String versionJsonString = Utils.readJson(currentVersionJson);
                    // A failed download or unreadable file yields null, which stops preparation
                    // before any task is queued.
                    if (versionJsonString == null)
                        throw new IllegalStateException("Failed to read " + currentVersionJson);
                    JsonReader jr = new JsonReader(new StringReader(versionJsonString));
                    client = gson.fromJson(jr, Client.class);
                } else {
                    throw new IllegalArgumentException("Failed to find " + version);
                }
            }
        }
        if (client == null) {
            throw new IllegalArgumentException("Unknown version: " + version);
        }
        client.getLibraries().forEach(library -> {
            // Without a downloads section, the URL is the library's own base, or the default
            // library server, followed by the artifact path; such tasks carry no size or hash.
            if (library.getDownload() == null) {
                String artifactPath = library.getArtifactPath();
                String url = Optional.ofNullable(library.getUrl())
                        .orElse("https://libraries.minecraft.net/");
                File libFile = FileUtils.getFile(MainApp.WORKING_DIR, "libraries", artifactPath);
                this.clientDownloadUrls.put(libFile.getName(),
                        new DownloadTask(libFile, libFile.getName(), url + artifactPath));
            } else {
                // getDownloadInfo(null) gives the main jar and the platform key gives the natives
                // jar; either may be null and each present one becomes its own task.
                Artifact artifact = library.getDownload().getDownloadInfo(null);
                Artifact classifiers = library.getDownload().getDownloadInfo(getNativesType());
                DownloadTask dt;
                if (artifact != null) {
                    File libFile = new File(librariesDir, artifact.getPath());
                    dt = new DownloadTask(libFile, libFile.getName(), artifact);
                    this.clientDownloadUrls.put(libFile.getName(), dt);
                }
                if (classifiers != null) {
                    File libFile = new File(librariesDir, classifiers.getPath());
                    // Native jars are unpacked into versions/<version>/natives once downloaded.
                    dt = new UnpackableDownloadTask(
                            libFile, libFile.getName(), classifiers,
                            new File(Utils.getFolderFile(new File(versionsDir, version)),
                                    "natives")
                    );
                    this.clientDownloadUrls.put(libFile.getName(), dt);
                }
            }
        });
        DownloadableFile clientDownloadable = client.getClientDownloadable();
        // The jar's folder and file name come from the client's jar field when set, otherwise from
        // its id.
        String clientName = Optional.ofNullable(client.getJar()).orElse(client.getId());
        File clientFile = FileUtils.getFile(MainApp.WORKING_DIR.getAbsolutePath(), "versions", clientName, clientName + ".jar");
        this.clientDownloadUrls.put(clientFile.getName(),
                new DownloadTask(clientFile, clientFile.getName(), clientDownloadable.getURL()));
        AssetIndex assetIndex = client.getAssetIndex();
        File assetsIndexes = Utils.getFolderFile(new File(this.assetsDir, "indexes"));
        File assetsObjects = Utils.getFolderFile(new File(this.assetsDir, "objects"));
        File assetFile = new File(assetsIndexes, assetIndex.getId() + ".json");
        // Parsing is skipped when the index is missing or at most 4 bytes long, leaving the asset
        // queue empty.
        Utils.downloadAndSaveFile(assetIndex.getUrl(), assetFile, assetIndex.getSha1());
        if (assetFile.exists() && assetFile.length() > 4L) {
            String assetJsonString = Utils.readJson(assetFile);
            assert assetJsonString != null;
            JsonReader jr = new JsonReader(new StringReader(assetJsonString));
            Assets assets = gson.fromJson(jr, Assets.class);
            for (Map.Entry<String, AssetEntry> entry : assets.getObjects().entrySet()) {
                // Each object is stored at a path derived from its hash, while the queue key is
                // the asset's name.
                String path = Utils.createPathFromHash(entry.getValue().getHash());
                this.assetsDownloadUrls.put(entry.getKey(),
                        new DownloadTask(
                                new File(assetsObjects, path),
                                entry.getKey(),
                                entry.getValue()
                        ));
            }
        }
        this.clientFilesAmount = clientDownloadUrls.size();
        this.assetsFilesAmount = assetsDownloadUrls.size();
    }

    /**
     * New Thread objects are made on every call because a Java thread can be started only once;
     * both pools then run at the same time.
     */
    public void startDownloadThreads() {
        for (int i = 0; i < clientDownloadThreads.length; i++) {
            clientDownloadThreads[i] = new DownloadThread(this, true);
        }
        for (int i = 0; i < assetsDownloadThreads.length; i++) {
            assetsDownloadThreads[i] = new DownloadThread(this, false);
        }
        for (DownloadThread dt : this.clientDownloadThreads) {
            dt.start();
        }
        for (DownloadThread dt : this.assetsDownloadThreads) {
            dt.start();
        }
    }

    public boolean isFinished() {
        return isAssetsDownloadFinished() && isClientDownloadFinished();
    }

    /**
     * isAlive on a null slot throws NullPointerException, which is caught, so null slots count as
     * finished.
     */
    private boolean isClientDownloadFinished() {
        for (DownloadThread dt : this.clientDownloadThreads) {
            try {
                if (dt.isAlive()) return false;
            } catch (NullPointerException ignored) {
            }
        }
        return true;
    }

    private boolean isAssetsDownloadFinished() {
        for (DownloadThread dt : this.assetsDownloadThreads) {
            try {
                if (dt.isAlive()) return false;
            } catch (NullPointerException ignored) {
            }
        }
        return true;
    }

    /**
     * Blocks until every client worker ends; joining a never-started thread returns at once, and a
     * null slot throws, so init must run first.
     */
    public void clientLock() throws InterruptedException {
        for (DownloadThread dt : this.clientDownloadThreads) {
            dt.join();
        }
    }

    public void assetsLock() throws InterruptedException {
        for (DownloadThread dt : this.assetsDownloadThreads) {
            dt.join();
        }
    }

    /**
     * Counts tasks not yet handed out, not files finished.
     */
    private int getClientFilesRemaining() {
        return this.clientDownloadUrls.size();
    }

    private int getAssetsFilesRemaining() {
        return this.assetsDownloadUrls.size();
    }

    /**
     * Takes the first task in insertion order and removes it under the map's lock, so no two
     * workers get the same task. The progress event uses the size after removal: with 10 client
     * files, the first call reports (10 - 9) / 10 = 0.1. Returns null once the map is empty, which
     * ends the calling worker.
     */
    public DownloadTask getNextClientTarget() {
        synchronized (this.clientDownloadUrls) {
            if (clientDownloadUrls.isEmpty()) {
                return null;
            } else {
                Map.Entry<String, DownloadTask> entry = this.clientDownloadUrls.entrySet().stream().findFirst().get();
                this.clientDownloadUrls.remove(entry.getKey());
                EventManager.callEvent(new ProgressIncreasedEvent(FileSideType.CLIENT,
                        currentClientVersion, calculatePercents(clientFilesAmount, getClientFilesRemaining())));
                return entry.getValue();
            }
        }
    }

    public DownloadTask getNextAssetTarget() {
        synchronized (this.assetsDownloadUrls) {
            if (assetsDownloadUrls.isEmpty()) {
                return null;
            } else {
                Map.Entry<String, DownloadTask> entry = this.assetsDownloadUrls.entrySet().stream().findFirst().get();
                this.assetsDownloadUrls.remove(entry.getKey());
                EventManager.callEvent(new ProgressIncreasedEvent(FileSideType.ASSETS,
                        currentClientVersion, calculatePercents(assetsFilesAmount, getAssetsFilesRemaining())));
                return entry.getValue();
            }
        }
    }

    public String getCurrentDownloadingVersion() {
        return currentClientVersion;
    }

    /**
     * Any other platform gives null.
     */
    private String getNativesType() {
        switch (Utils.getCurrentPlatform()) {
            case WINDOWS:
                return "natives-windows";
            case LINUX:
                return "natives-linux";
            case OSX:
                return "natives-osx";
        }
        return null;
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: overall 200 and remaining 150 give 50 /
     * 200 = 0.25. The difference is held as a double so the division keeps its fraction.
     */
    private double calculatePercents(int overall, int remaining) {
        double downloaded = overall - remaining;
        return downloaded / overall;
    }
}
