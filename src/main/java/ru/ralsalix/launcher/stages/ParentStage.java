/*
 * Base for the launcher's undecorated pop-up windows. It builds a Stage whose Scene holds either
 * an FXML-loaded pane or an empty pane of fixed size, applies the shared stylesheet, and lets the
 * user drag the window by the pane. show turns the main window's dim on and closeStage turns it
 * off.
 */
package ru.ralsalix.launcher.stages;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;

public class ParentStage {

	/**
	 * Offset from the pointer to the stage's top-left corner; it is set on mouse press and read on
	 * drag.
	 */
	private final Vector2D vector;

	final MainApp instance;
	private Pane pane;
	/**
	 * Set only by the FXML constructor; otherwise it is null, and getController returns null.
	 */
	private FXMLLoader loader;
	private final Stage stage;
	private Scene scene;

	/**
	 * It creates a new stage from fxml.
	 *
	 * @param instance is the instance of the application.
	 * @param fxml is a screen to load in this stage.
	 */
	public ParentStage(MainApp instance, URL fxml) {

		vector = new Vector2D();

		this.instance = instance;
		stage = new Stage();
		// WINDOW_MODAL blocks only an owner window; JavaFX treats a stage without an owner, as
		// after show(false), as modeless.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setResizable(false);

		loader = new FXMLLoader();
		loader.setLocation(fxml);
		try {

			pane = loader.load();

		} catch (IOException ex) {

			MainApp.getLogger().log(Level.SEVERE, "Ошибка при загрузке fxml файла", ex);
			// Leaves pane and scene null, so show() does nothing for this stage.
			return;

		}

		scene = new Scene(pane);
		scene.getStylesheets().add(Utils.getResourceString("style", "css"));
		stage.setScene(scene);
		// Example: a stage at x=100 pressed at screen x=150 stores -50; dragging to x=200 then
		// moves the stage to 150, keeping the grab point under the pointer.
		pane.setOnMousePressed((MouseEvent event) -> {

			vector.setX(stage.getX() - event.getScreenX());
			vector.setY(stage.getY() - event.getScreenY());

		});
		pane.setOnMouseDragged((MouseEvent event) -> {

			stage.setX(event.getScreenX() + vector.getX());
			stage.setY(event.getScreenY() + vector.getY());

		});

	}

	/**
	 * It creates a new empty stage of the given size.
	 *
	 * @param instance is the instance of the application.
	 * @param width is the width of the stage.
	 * @param height is the height of the stage.
	 */
	public ParentStage(MainApp instance, int width, int height) {

		vector = new Vector2D();

		this.instance = instance;
		pane = new Pane();
		pane.setId("pane");
		stage = new Stage();
		stage.setWidth(width);
		stage.setHeight(height);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initStyle(StageStyle.UNDECORATED);

		scene = new Scene(pane);
		scene.getStylesheets().add(Utils.getResourceString("style", "css"));
		stage.setScene(scene);

		pane.setOnMousePressed((MouseEvent event) -> {

			vector.setX(stage.getX() - event.getScreenX());
			vector.setY(stage.getY() - event.getScreenY());

		});
		pane.setOnMouseDragged((MouseEvent event) -> {

			stage.setX(event.getScreenX() + vector.getX());
			stage.setY(event.getScreenY() + vector.getY());

		});

	}

	public Stage getStage() {

		return stage;

	}

	public Scene getScene() {

		return scene;

	}

	public Pane getPane() {

		return pane;

	}

	public void show() {

		show(true);

	}

	public void show(boolean initOwner) {

		if (pane == null) {

			return;

		}

		if (initOwner) {

			// JavaFX allows initOwner only before the stage is first shown, so show(true) throws
			// if the same stage is shown a second time.
			stage.initOwner(instance.getMainPane().getScene().getWindow());

		}
		instance.enableDim();
		stage.show();

	}

	@SuppressWarnings("unchecked")
	public <T> T getController() {

		if (loader == null) {

			return null;

		}
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment.
		return (T) loader.getController();

	}

	public void closeStage() {

		instance.disableDim();
		stage.close();

	}

}
