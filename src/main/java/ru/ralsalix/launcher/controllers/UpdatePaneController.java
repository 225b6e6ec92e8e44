/*
 * Exposes the FXML-injected controls of the update pane (changelog and download labels, download
 * and cancel buttons, progress indicator) so other code can fill in text, attach handlers and
 * report download progress.
 */
package ru.ralsalix.launcher.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

public class UpdatePaneController {
    @FXML
    private Label changelogLabel, downloadLabel;
    @FXML
    private Button downloadButton, cancelButton;
    @FXML
    private ProgressIndicator downloadProgress;

    public Label getChangelogLabel() {
        return changelogLabel;
    }

    public Label getDownloadLabel() {
        return downloadLabel;
    }

    public Button getDownloadButton() {
        return downloadButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ProgressIndicator getDownloadProgress() {
        return downloadProgress;
    }
}
