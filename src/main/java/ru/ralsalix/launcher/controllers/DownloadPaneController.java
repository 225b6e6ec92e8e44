/*
 * Drives the pane that downloads a client and then lets the user launch it. After the FXML loader
 * calls initialize, the caller must set the MainApp instance, parent stage and server row before
 * prepareLaunch. prepareLaunch shows the server's motd and icon, then either starts the download
 * or asks for a version first. startDownload runs the download on a background thread, and the
 * event handlers registered in initialize move each event onto the FX thread to update labels and
 * bars. Once both the client and assets rows read finished, the launch is prepared and play is
 * enabled.
 */
package ru.ralsalix.launcher.controllers;

import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.events.EventHandler;
import ru.ralsalix.launcher.events.EventListener;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.download.FileSideType;
import ru.ralsalix.launcher.events.download.FileStartDownloadingEvent;
import ru.ralsalix.launcher.events.download.ProgressIncreasedEvent;
import ru.ralsalix.launcher.events.download.TaskDownloadFinishedEvent;
import ru.ralsalix.launcher.stages.ParentStage;

public class DownloadPaneController implements EventListener {

    @FXML
    private Pane downloadPane;
    @FXML
    private ImageView serverIconImage;
    @FXML
    private Label serverFullMotdLabel;
    @FXML
    private Label clientProgressLabel;
    @FXML
    private ProgressBar clientProgress;
    @FXML
    private Label assetsProgressLabel;
    @FXML
    private ProgressBar assetsProgress;
    @FXML
    private Label overallProgressLabel;
    @FXML
    private Button playButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label errorLabel;
    @FXML
    private ComboBox<String> versionChoiceBox;
    @FXML
    private CheckBox saveVersionChoice;
    @FXML
    private Button selectVersionButton;

    /**
     * May be null; prepareLaunch then skips the motd and icon and stores the version choice under
     * a fixed key.
     */
    private ServerRow serverRow;
    /**
     * Null until it is taken from the row or picked in the chooser; finish events are matched
     * against it.
     */
    private String clientVersion;

    private MainApp instance;
    private ParentStage parentStage;

    /**
     * Play stays disabled until both downloads report finished.
     */
    public void initialize() {
        EventManager.registerListeners(this);

        errorLabel.setVisible(false);
        versionChoiceBox.setVisible(false);
        saveVersionChoice.setVisible(false);
        selectVersionButton.setVisible(false);
        playButton.setDisable(true);

        // Unregisters before closing, undoing the registration made in initialize.
        cancelButton.setOnMouseClicked((event) -> {
            EventManager.unregisterAll(this);
            parentStage.closeStage();
        });

        // Records the server in history and starts the client before this pane unregisters,
        // closes, and minimizes the main window.
        playButton.setOnMouseClicked((event) -> {
            instance.addToHistory(serverRow);
            instance.startClient();
            EventManager.unregisterAll(this);
            parentStage.closeStage();
            instance.getMainStage().setIconified(true);
        });
    }

    public void setInstance(MainApp instance) {
        this.instance = instance;
    }

    public void setParentStage(ParentStage parentStage) {
        this.parentStage = parentStage;
    }

    /**
     * A null row leaves clientVersion unchanged.
     */
    public void setVersion(ServerRow serverRow) {
        this.serverRow = serverRow;
        if (this.serverRow != null)
            this.clientVersion = this.serverRow.getVersionColumn().getServerVersion();
    }

    /**
     * Needs instance set. The raw motd is either a LinkedTreeMap, read with Utils.getMotd, or cast
     * to String; any other non-null type throws ClassCastException.
     */
    public void prepareLaunch() {
        if (serverRow != null) {
            Object motdObject = serverRow.getRawMotd();
            String motd;
            if (motdObject instanceof LinkedTreeMap) {
                motd = Utils.getMotd((LinkedTreeMap) motdObject, false);
            } else {
                motd = Utils.stripColors((String) motdObject, false);
            }
            serverFullMotdLabel.setText(motd);

            String faviconBase = serverRow.getFaviconBase();
            if (faviconBase != null) {
                // Newlines are removed before base64 decoding, and the image is scaled to 96 by 96
                // without keeping its ratio.
                String imageData = faviconBase.replace("\n", "");
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(imageData));
                    Image img = new Image(stream, 96, 96, false, true);
                    IOUtils.closeQuietly(stream);
                    serverIconImage.setImage(img);
                } catch (Exception ex) {
                    // A bad icon is only logged, with at most 64 characters of its data, and the
                    // pane goes on without it.
                    MainApp.getLogger().log(Level.WARNING, "Не смогли отобразить картинку сервера: {0}", ex.getMessage());
                    MainApp.getLogger().log(Level.WARNING, "Первые 64 символа: {0}", imageData.substring(0, Math.min(64, imageData.length())));
                }
            }
        }

        // The chooser is shown when the version is unknown or no available client has it.
        if (clientVersion == null || !instance.getClientsLibrary().getAvailableClients().contains(clientVersion)) {
            overallProgressLabel.setText("Ожидание...");
            versionChoiceBox.setItems(instance.getClientsLibrary().getAvailableClients());

            // The saved choice is keyed by host, or by a fixed key when there is no row, and is
            // preselected only if it is still offered.
            String server = serverRow != null ? serverRow.getHost() : "singlepalyer";
            String version = instance.getVersionForServer(server);
            if (version != null && versionChoiceBox.getItems().contains(version)) {
                versionChoiceBox.getSelectionModel().select(version);
            }

            // Clicks with nothing selected do nothing; otherwise the choice is saved and both
            // controls are disabled before the download starts.
            selectVersionButton.setOnMouseClicked((event) -> {
                if (!versionChoiceBox.getSelectionModel().isEmpty()) {
                    this.clientVersion = versionChoiceBox.getSelectionModel().getSelectedItem();
                    instance.updateVersionForServer(server, this.clientVersion);
                    versionChoiceBox.setDisable(true);
                    selectVersionButton.setDisable(true);
                    startDownload();
                }
            });

            errorLabel.setVisible(true);
            versionChoiceBox.setVisible(true);
            selectVersionButton.setVisible(true);
        } else {
            // The assert only runs with assertions enabled; otherwise a null row fails at the next
            // line.
            assert serverRow != null;
            // The error label is reused to show the mods text, restyled through its id.
            errorLabel.setText(serverRow.getModsColumn().get());
            errorLabel.setId("modsTestField");
            errorLabel.setVisible(true);
            startDownload();
        }
    }

    /**
     * Only one client download runs at a time; a blocked pane shows a wait message and is retried
     * from onClientDownloadFinished when another version finishes.
     */
    private void startDownload() {
        if (instance.getClientsLibrary().isDownloading()) {
            overallProgressLabel.setText("Дождитесь окончания загрузки предыдущего клиента.");
            return;
        }

        overallProgressLabel.setText("Подготовка к загрузке клиента");

        // The download call runs on its own thread, not the FX thread.
        new Thread("ClientDownloaderThread") {
            @Override
            public void run() {
                // Set before the download starts, so it cannot land after the finished text.
                Platform.runLater(() -> overallProgressLabel.setText("Загрузка клиента"));
                instance.getClientsLibrary().downloadClient(clientVersion);
            }
        }.start();
    }

    @EventHandler
    public void onFileStartDownloading(FileStartDownloadingEvent event) {
        // Events come from the download threads; the controls may only change on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onFileStartDownloading(event));
            return;
        }
        // ASSETS events update the assets row; every other type updates the client row.
        if (event.getType().equals(FileSideType.ASSETS))
            assetsProgressLabel.setText(event.getName());
        else
            clientProgressLabel.setText(event.getName());
    }

    @EventHandler
    public void onProgressIncrease(ProgressIncreasedEvent event) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onProgressIncrease(event));
            return;
        }
        // The value goes straight to the bar, which reads 0 to 1 as the fraction done.
        if (event.getType().equals(FileSideType.ASSETS))
            assetsProgress.setProgress(event.getValue());
        else
            clientProgress.setProgress(event.getValue());
    }

    @EventHandler
    public void onClientDownloadFinished(TaskDownloadFinishedEvent event) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onClientDownloadFinished(event));
            return;
        }
        // A pane still waiting for a version choice has no download to start yet.
        if (clientVersion == null)
            return;
        // A finish for another version means a different download ended, so startDownload is tried
        // again for this pane's version.
        if (clientVersion.equals(event.getVersion())) {
            if (event.getType().equals(FileSideType.ASSETS))
                assetsProgressLabel.setText("Загрузка завершена");
            else clientProgressLabel.setText("Загрузка завершена");

            // Readiness is read from the two label texts, so the finished string must match
            // exactly where it is set. Example: the client ends first while assets still shows a
            // file name, so nothing happens; when assets ends both match and the launch is
            // prepared.
            if (clientProgressLabel.getText().equals("Загрузка завершена") && assetsProgressLabel.getText().equals("Загрузка завершена")) {
                // The library is refilled before getClient looks up the version.
                instance.getClientsLibrary().fillLibrary();
                instance.prepareClientLaunch(instance.getClientsLibrary().getClient(clientVersion), serverRow);
                overallProgressLabel.setText("Клиент готов к запуску.");
                playButton.setDisable(false);
            }
        } else startDownload();
    }
}
