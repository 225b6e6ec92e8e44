/*
 * Update prompt built from the updatePane FXML. It fills in the changelog, hides the download
 * widgets, and wires Cancel to close the window and Download to start the update through MainApp.
 */
package ru.ralsalix.launcher.stages;

import java.net.URI;

import javafx.scene.input.MouseEvent;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.controllers.UpdatePaneController;

public class UpdateWindow extends ParentStage {

	private final UpdatePaneController controller;
	private final URI updateURI;

	public UpdateWindow(MainApp instance, URI updateURI, String changelog) {

		super(instance, Utils.getResourceURL("updatePane", "fxml"));
		this.controller = getController();
		this.updateURI = updateURI;

		// A null or empty changelog leaves the label with whatever text the FXML gives it.
		if (changelog != null && !changelog.equals("")) {

			controller.getChangelogLabel().setText(changelog);

		}
		controller.getDownloadProgress().setVisible(false);
		controller.getDownloadLabel().setVisible(false);
		controller.getCancelButton().setOnMouseClicked((MouseEvent event) -> closeStage());
		controller.getDownloadButton().setOnMouseClicked((MouseEvent event) -> startDownload());

	}

	private void startDownload() {

		controller.getDownloadProgress().setVisible(true);
		controller.getDownloadLabel().setVisible(true);
		// Both buttons are disabled so the download can neither be cancelled here nor started
		// twice; the window stays open while MainApp updates and relaunches.
		controller.getCancelButton().setDisable(true);
		controller.getDownloadButton().setDisable(true);
		instance.updateAndRelaunchApplication(updateURI);

	}

}
