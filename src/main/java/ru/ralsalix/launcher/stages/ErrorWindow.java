package ru.ralsalix.launcher.stages;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;

/**
 * Fixed 480x200 dialog whose children are placed by absolute coordinates.
 */
public final class ErrorWindow extends ParentStage {

	public static enum Level {

		WARNING, SEVERE

	}

	/**
	 * It creates a new error stage.
	 *
	 * @param instance is the instance of the application.
	 * @param level is the type of error: WARNING dialog or SEVERE dialog.
	 * @param text is an error message.
	 */
	public ErrorWindow(MainApp instance, Level level, String text) {

		super(instance, 480, 200);
		createWindow(level, "Ошибка", text);

	}

	/**
	 * It creates a new error stage.
	 *
	 * @param instance is the instance of the application.
	 * @param label is a label's text of the window.
	 * @param text is an error message.
	 */
	public ErrorWindow(MainApp instance, String label, String text) {

		super(instance, 480, 200);
		createWindow(Level.SEVERE, label, text);

	}

	private void createWindow(Level level, String label, String text) {

		ImageView imageLevel = new ImageView();
		// The icon resource name is the lower-cased level, "warning" or "severe", with a png
		// extension.
		imageLevel.setImage(new Image(Utils.getResourceString(level
			.toString().toLowerCase(), "png"))
		);

		imageLevel.setLayoutX(25D);
		imageLevel.setLayoutY(52D);
		imageLevel.setFitHeight(92D);
		imageLevel.setFitWidth(92D);

		Label errorLabel = new Label(label);
		errorLabel.setLayoutX(25D);
		errorLabel.setLayoutY(14D);
		// Equal min and max sizes pin the label: it spans x 25 to 460 inside the 480-wide window.
		errorLabel.setMinSize(435D, 28D);
		errorLabel.setMaxSize(435D, 28D);
		errorLabel.setAlignment(Pos.CENTER);

		Label errorText = new Label(text);
		// The text column starts at 140, clear of the 92-pixel icon that ends at x 117.
		errorText.setLayoutX(140D);
		errorText.setLayoutY(52D);
		errorText.setMinSize(315D, 96D);
		errorText.setMaxSize(315D, 96D);
		errorText.setAlignment(Pos.CENTER);
		errorText.setWrapText(true);

		Button closeButton = new Button("ОК");
		closeButton.setLayoutX(375D);
		closeButton.setLayoutY(158D);
		closeButton.setMinSize(80D, 28D);
		closeButton.setMaxSize(80D, 28D);

		closeButton.setOnMouseClicked((MouseEvent event) -> closeStage());

		getPane().getChildren().addAll(errorLabel, imageLevel, errorText, closeButton);

	}

}
