/*
 * Starts the JavaFX launcher and owns its shared state: the loaded Configuration, the server list
 * sorter, the clients library, the master server query and the prepared client launcher. start
 * sets up logging, loads the config, checks the saved account in the background, builds the main
 * window and begins the server query, whose results come back through addServerToList. Controllers
 * for the download, settings and login windows receive this instance and call back into it to read
 * settings, launch a client or change the account. Most config accessors here forward to
 * Configuration, and both exit methods save it first through preExitApplicationWithReason.
 */
package ru.ralsalix.launcher;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.clients.ClientLauncher;
import ru.ralsalix.launcher.clients.ClientsLibrary;
import ru.ralsalix.launcher.clients.NBTUtils;
import ru.ralsalix.launcher.clients.serialization.Client;
import ru.ralsalix.launcher.controllers.DownloadPaneController;
import ru.ralsalix.launcher.controllers.LoginPaneController;
import ru.ralsalix.launcher.controllers.MainPaneController;
import ru.ralsalix.launcher.controllers.SettingsPaneController;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.actions.PlayernameChangeEvent;
import ru.ralsalix.launcher.logger.ConsoleLogHandler;
import ru.ralsalix.launcher.logger.FileLogHandler;
import ru.ralsalix.launcher.logger.LoggerOutputStream;
import ru.ralsalix.launcher.mojang.RefreshRequest;
import ru.ralsalix.launcher.mojang.Response;
import ru.ralsalix.launcher.mojang.ValidateRequest;
import ru.ralsalix.launcher.mojang.serialisation.AuthenticateResponse;
import ru.ralsalix.launcher.mojang.serialisation.Profile;
import ru.ralsalix.launcher.server.MasterServerQuery;
import ru.ralsalix.launcher.stages.ErrorWindow;
import ru.ralsalix.launcher.stages.ParentStage;
import ru.ralsalix.launcher.stages.UpdateWindow;

public class MainApp extends Application
{
    public static final String LAUNCHER_VERSION = "2.4.1";
    /**
     * All launcher files live under this folder in the user's home directory, including the config
     * file.
     */
    public static final File WORKING_DIR = new File(System.getProperty("user.home"), ".ralsalix");
    public static final int QUERIES_THREADS = 32;
    public static final int CLIENT_DOWNLOADER_THREADS = 2;
    public static final int ASSETS_DOWNLOADER_THREADS = 6;
    
    private static final File CONFIG_FILE = new File(WORKING_DIR, "config.json");
    private static final Logger LOGGER = Logger.getLogger("Launcher");
    
    /**
     * These three are built with the instance and given this before start runs, so config is still
     * null at that point.
     */
    private final ServerListSorter serverSorter = new ServerListSorter();
    private final ClientsLibrary clientsLibrary = new ClientsLibrary(this);
    private final MasterServerQuery serversQuery = new MasterServerQuery(this);
    
    /**
     * Null until prepareClientLaunch is called; startClient then launches it.
     */
    private ClientLauncher clientLauncher;
    private Configuration config;
    private Stage mainStage;
    private Pane mainPane;
    private MainPaneController mpc;
    
    @Override
    public void start(final Stage stage) throws IOException
    {
        // Records then go only to the two handlers added here and not to the root logger's default
        // console output.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new ConsoleLogHandler(this));
        LOGGER.addHandler(new FileLogHandler().getFileHandler());
        
        // Redirect standard output and error streams to logs
        System.setOut(new PrintStream(new LoggerOutputStream(Level.INFO), true));
        System.setErr(new PrintStream(new LoggerOutputStream(Level.WARNING), true));
        
        Utils.printEnvironment();
        
        stage.getIcons().add(new Image(Utils.getResourceString("icon", "png")));
        stage.setTitle("Ralsalix Launcher v" + LAUNCHER_VERSION);

        // The config must be loaded before the account check, which reads the profile and tokens
        // from it, and before any window asks for settings.
        loadConfig();
        validateMojangAccount();
        clientsLibrary.fillLibrary();
        
        // Set before the getMainStage calls below; initStyle is only allowed before the stage is
        // first shown.
        mainStage = stage;
        
        getMainStage().setResizable(false);        
        getMainStage().initStyle(StageStyle.UNDECORATED);

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(Utils.getResourceURL("mainFrame", "fxml"));
        mainPane = loader.load();
        // The controller is stored before the query starts because pingFinished and the dim
        // methods call it.
        mpc = loader.getController();
        mpc.setMainApp(this);
        // Start to get list of servers, once the window that shows it and its refresh button exist
        startServersQuery();
        Scene scene = new Scene(mainPane);
        scene.getStylesheets().add(Utils.getResourceString("style", "css"));

        getMainStage().setScene(scene);
        getMainStage().show();
        
        // Version checker
        new Thread("Update checker")
        {
            @Override
            public void run()
            {
                    // Runs off the FX thread, and null means no newer version, so nothing is
                    // shown; the window itself is created on the FX thread through runLater.
                    final URI uri = Utils.checkVersion();
                    if (uri != null)
                        {
                            final String changelog = Utils.readChangelog();
                            Platform.runLater(() ->
                            {
                                new UpdateWindow(MainApp.this, uri, changelog).show(false);
                            });
                        }
            }
        }.start();
    }

    public void openDownloadFrame(ServerRow server)
    {
        // A missing or empty nickname shows a warning and opens no download window.
        if (getPlayername() == null || getPlayername().isEmpty())
        {
            showErrorWindow(ErrorWindow.Level.WARNING, "Вы не ввели свой ник. Играть без ника на сервере, к сожалению, нельзя.");
            return;
        }
        
        ParentStage ps = new ParentStage(this, Utils.getResourceURL("downloadPane", "fxml"));
        
        DownloadPaneController dpc = ps.getController();
        dpc.setInstance(this);
        dpc.setParentStage(ps);
        dpc.setVersion(server);

        // The window is shown before prepareLaunch is called, so the download pane is already
        // visible while preparation runs.
        ps.show();
        dpc.prepareLaunch();
    }

    public void openSettings() 
    {
        ParentStage ps = new ParentStage(this, Utils.getResourceURL("settingsPane", "fxml"));

        SettingsPaneController spc = ps.getController();
        spc.setConfiguration(config);
        spc.setParentStage(ps);

        ps.show();
    }

    public void openAuthForm() 
    {
        ParentStage ps = new ParentStage(this, Utils.getResourceURL("loginPane", "fxml"));

        LoginPaneController lpc = ps.getController();
        lpc.setInstance(this);
        lpc.setParentStage(ps);

        ps.show();
    }

    public void prepareClientLaunch(Client client, ServerRow server)
    {
        // Replaces any earlier prepared launch; nothing starts until startClient.
        clientLauncher = new ClientLauncher(this, client, server);
    }
    
    public void startClient() 
    {
        try 
        {
            // Calling startClient before prepareClientLaunch ends in this exception, which the
            // catch below logs instead of passing to the caller.
            if (clientLauncher == null) 
            {
                throw new IllegalStateException("Невозможно запустить null");
            }
            
            // The latest server is recorded before the launch; the server may be null, in which
            // case the log shows null as the host.
            NBTUtils.updateLatestServer(clientLauncher.getServer());
            String srv = clientLauncher.getServer() != null ? clientLauncher.getServer().getHost() : null;
            getLogger().log(Level.INFO, "Starting client {0}. Server: {1}", new Object[]{clientLauncher.getClient().getId(), srv});
            clientLauncher.launchClient();
        } catch (Exception ex) 
        {
            getLogger().log(Level.SEVERE, "Unexpected exception", ex);
        }
    }

    /**
     * Called when server pinging ends: re-enables the refresh button, and any failure there is
     * ignored so the garbage collection request still runs.
     */
    public void pingFinished()
    {
        try
        {
            mpc.enableRefreshButton();
        }
        catch (Exception e){}
        System.gc();
    }

    public void enableDim() 
    {
        mpc.enableDim();
    }

    public void disableDim() 
    {
        mpc.disableDim();
    }
    
    private void startServersQuery()
    {
        serversQuery.start();
    }
    
    public void refreshServerList()
    {
        // Old rows are cleared before the new query starts so its results are not mixed with the
        // previous ones.
        serverSorter.clear();
        startServersQuery();
    }
    
    public void addServerToList(final ServerRow server)
    {
        // Rows come from the query threads; the list that the table shows may only change on the FX thread.
        Platform.runLater(() -> serverSorter.addServer(server));
    }
    
    public void removeServerFromList(final ServerRow server)
    {
        serverSorter.removeServerFromList(server);
    }
    
    public Pane getMainPane() 
    {
        return mainPane;
    }
    
    public void showErrorWindow(ErrorWindow.Level level, String text)
    {
        // Posted to the FX thread, so any thread, such as a query or download thread, can report
        // an error.
        Platform.runLater(() ->
        {
            new ErrorWindow(MainApp.this, level, text).show();
        });
    }
    
    public Stage getMainStage() 
    {
        return mainStage;
    }
    
    public ClientsLibrary getClientsLibrary()
    {
        return clientsLibrary;
    }

    public ObservableList<ServerRow> getAllServers()
    {
        return serverSorter.getServerList(ServerListSorter.CurrentList.ALL);
    }

    public ObservableList<ServerRow> getFavoriteServers()
    {
        return serverSorter.getServerList(ServerListSorter.CurrentList.FAVORITE);
    }

    public ObservableList<ServerRow> getServersHistory() 
    {
        return serverSorter.getServerList(ServerListSorter.CurrentList.HISTORY);
    }
    
    public ObservableList<ServerRow> getCurrentServerList() 
    {
        return serverSorter.getCurrentServerList();
    }
    
    public List<String> getServerVersions() 
    {
        return serverSorter.getServerVersions();
    }
    
    public List<String> getAvailableMods()
    {
        return serverSorter.getModsList();
    }
    
    public ObservableList<ServerRow> searchByAll(String[] versionsList, String[] modsList, String name)
    {
        return serverSorter.searchByAll(versionsList, modsList, name);
    }
    
    public final void exitApplication()
    { 
        preExitApplicationWithReason("Launcher closed.");
        System.exit(0);
    }
    
    public final void updateAndRelaunchApplication(final URI downloadLink)
    {
        // The config is saved and the window hidden before the download starts, and the pane is
        // hidden too so nothing can be clicked during the update.
        preExitApplicationWithReason("Launcher is updating.");
        
        getMainPane().setVisible(false);
        new Thread("Update downloader")
        {
            @Override 
            public void run()
            {
                File backupFolder = Utils.getFolderFile(new File(WORKING_DIR, "launcher_backups"));
                StringBuilder sb = new StringBuilder();
                // With version 2.4.1 and an executable named launcher.jar, the backup is named
                // launcher.jar.outdated-2.4.1 followed by a dot and the executable type. If the
                // running file's name already contains the suffix, as when a backup itself is
                // running, the name is kept as is.
                String appended = ".outdated-" + LAUNCHER_VERSION;
                
                if (!Utils.getExecutableFile().getName().contains(appended))
                    sb.append(Utils.getExecutableFile().getName()).append(appended).append(".").append(Utils.getExecutableFileType());
                else
                    sb.append(Utils.getExecutableFile().getName());
                
                File outputFile = new File(backupFolder, sb.toString());
                
                // Application running from jar / executable.
                try
                {
                    // Copies with the original file date kept; a failed backup is only logged and
                    // the update goes on.
                    FileUtils.copyFile(Utils.getExecutableFile(), outputFile, true);
                }
                catch (IOException ex)
                {
                    getLogger().log(Level.WARNING, "Failed to backup old launcher", ex);
                }
                
                // Downloaded beside the backup first, so a failed download leaves the launcher as it was.
                File downloaded = new File(backupFolder, "update.tmp");
                try
                {
                    FileUtils.copyURLToFile(downloadLink.toURL(), downloaded);
                    // The running executable is overwritten only after the download succeeds; an
                    // exception at either step skips what follows in this block and is logged.
                    FileUtils.copyFile(downloaded, Utils.getExecutableFile());
                    getLogger().info("Launcher is updated, launching new version...");
                }
                catch (IOException ex)
                {
                    getLogger().log(Level.WARNING, "Failed to download update or overwrite file", ex);
                }

                try
                {
                    // Runs whatever file is at the executable path, so after a failed download the
                    // old launcher starts again; inheritIO gives the child this process's console
                    // streams.
                    new ProcessBuilder(Utils.getJavaExecutable(), "-Xmx192M", "-jar", Utils.getExecutableFile().getAbsolutePath()).inheritIO().start();
                    getLogger().log(Level.INFO, "New launcher started. Old launcher now at {0}", outputFile.getAbsolutePath());
                }
                catch (IOException ex)
                {
                    getLogger().log(Level.WARNING, "Failed to launch a new copy of launcher", ex);
                }
                // Exits whether or not the download and relaunch worked.
                System.exit(0);
            }
        }.start();
    }
    
    private void preExitApplicationWithReason(String reason)
    {
        // Both exit paths run this, so the window is gone and the config saved before the process
        // ends.
        mainStage.hide();
        
        saveConfig();
        
        getLogger().info(reason);
    }
    
    private void sendLogs()
    {
        try
        {
            // An empty nickname is reported as Anonymous; the zip is deleted after it is sent, and
            // any failure is logged, not thrown.
            String playername = !getPlayername().equals("") ? getPlayername() : "Anonymous";
            File file = Utils.makeZipWithLogs(playername);
            Utils.sendLogFile(file);
            file.delete();
        }
        catch (Exception ex)
        {
            getLogger().log(Level.WARNING, "Failed to send log file", ex);
        }
    }
    /**
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception
    {
        launch(args);
    }

    public static Logger getLogger()
    {
        return LOGGER;
    }
    
    private void loadConfig()
    {
        if (CONFIG_FILE.exists())
        {
            // A read failure falls back to defaults, and the next save then overwrites the
            // unreadable file with them.
            try (FileReader reader = new FileReader(CONFIG_FILE))
            {
                config = new Gson().fromJson(reader, Configuration.class);
            }
            catch (IOException ex)
            {
                getLogger().log(Level.SEVERE, "Failed to load config", ex);
                config = new Configuration();
            }
            // An empty config file deserializes to null
            if (config == null)
                config = new Configuration();
        }
        else
        {
            config = new Configuration();
        }
    }
    
    private void validateMojangAccount()
    {
        // Without a saved profile there is no account to check.
        if (config.getProfile() == null)
            return;
        
        new Thread()
        {
            @Override
            public void run()
            {
                setName("Mojang account validator thread");
                ValidateRequest req = new ValidateRequest(getAccessToken(), getClientToken());
                // Only a FAILED validation triggers a refresh; any other status leaves the stored
                // account as it is.
                if (req.processRequest().getStatus() == Response.Status.FAILED)
                {
                    RefreshRequest refreshReq = new RefreshRequest(getAccessToken(), getClientToken());
                    Response res = refreshReq.processRequest();
                    if (res.getStatus() == Response.Status.SUCCESS)
                    {
                        // A successful refresh replaces both the profile and the access token, and
                        // setProfile also sets the nickname to the profile's name.
                        AuthenticateResponse authResp = res.getSerializedResponse(AuthenticateResponse.class);
                        setProfile(authResp.getSelectedProfile());
                        setAccessToken(authResp.getAccessToken());
                        
                        getLogger().info("Mojang account successfully refreshed.");
                    }
                    else
                    {
                        getLogger().warning("Failed to validate and refresh Mojang account. Account has been removed.");
                        // Clearing the profile resets the nickname and fires the caption event;
                        // clearing the token means the next getAccessToken call makes a random
                        // one.
                        setProfile(null);
                        setAccessToken(null);
                    }
                }
            }
        }.start();
    }
    
    private void saveConfig()
    {
        // FileWriter replaces the whole file, so the JSON always holds the full current config.
        try (FileWriter fw = new FileWriter(CONFIG_FILE))
        {
            new Gson().toJson(config, Configuration.class, fw);
        }
        catch (IOException ex)
        {
            getLogger().log(Level.SEVERE, "Failed to save config", ex);
        }
    }
    
    public String getPlayername()
    {
        return config.getPlayername();
    }
    
    public void setPlayername(String name)
    {
        config.setPlayername(name);
    }
    
    public String getClientToken()
    {
        return config.getClientToken();
    }
    
    public String getUserUUID()
    {
        // Without an account a new random UUID is returned on each call with its dashes removed,
        // so a value like 123e4567-e89b-12d3-a456-426614174000 becomes 32 hex characters.
        return config.getProfile() != null ? config.getProfile().getId() : UUID.randomUUID().toString().replace("-", "");
    }
    
    public Profile getProfile()
    {
        return config.getProfile();
    }
    
    public void setProfile(Profile profile)
    {
        // A null profile stores a null nickname, which Configuration reads back as an empty
        // string.
        this.setPlayername(profile == null ? null : profile.getName());
        config.setProfile(profile);
        // A cleared account (logout, or a token that failed the check at start) puts the login caption back.
        if (profile == null)
            EventManager.callEvent(new PlayernameChangeEvent(null, false));
    }
    
    public String getAccessToken()
    {
        return config.getAccessToken();
    }
    
    public void setAccessToken(String token)
    {
        config.setAccessToken(token);
    }

    public boolean isFullscreen()
    {
        return config.isFullscreen();
    }

    public String getWindowWidth()
    {
        return config.getWindowWidth();
    }

    public String getWindowHeight()
    {
        return config.getWindowHeight();
    }

    public String getXms()
    {
        return config.getXms();
    }

    public String getXmx()
    {
        return config.getXmx();
    }

    public String getJvmArguments()
    {
        return config.getJvmArguments();
    }
    
    public boolean isFavorite(String server)
    {
        return config.isFavorite(server);
    }
    
    public void addFavorite(ServerRow server)
    {
        // The check and the add run under one lock on config, so two threads going through these
        // methods cannot both add the same host.
        synchronized (config)
        {
            if (!isFavorite(server.getHost()))
                config.addFavorite(server.getHost());
        }
    }
    
    public void removeFavorite(ServerRow server)
    {
        synchronized (config)
        {
            if (isFavorite(server.getHost()))
                config.removeFavorite(server.getHost());
        }
    }
    
    public List<String> getHistory()
    {
        // Callers get a read-only view: they cannot change the history, but later additions show
        // through it.
        return Collections.unmodifiableList(config.getHistory());
    }
        
    public boolean isInHistory(ServerRow server)
    {
        return config.isInHistory(server.getHost());
    }
    
    public void addToHistory(ServerRow server)
    {
        // A null server is ignored; a host already in the history is not added again, so it keeps
        // its first position.
        if (server == null)
            return;
        
        synchronized (config)
        {
            if (!config.isInHistory(server.getHost()))
                config.addToHistory(server.getHost());
        }
    }
    
    public String getVersionForServer(String server)
    {        
        return config.getVersionForServer(server);
    }
    
    public void updateVersionForServer(String server, String version)
    {
        config.updateVersionForServer(server, version);
    }
}
