/*
 * Fixed-size 119x32 "Играть" button styled from the shared stylesheet; a mouse press asks the
 * row's MainApp to open the download frame for that row.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import javafx.scene.control.Button;
import javafx.scene.text.TextAlignment;

import ru.ralsalix.launcher.Utils;

public class EnterButton extends Button {
	public EnterButton(ServerRow instance, String server) {
		getStylesheets().add(Utils.getResourceString("style", "css"));
		setMinSize(119, 32);
		setMaxSize(119, 32);

		setText("Играть");
		setId("playButton");
		setTextAlignment(TextAlignment.CENTER);
		setOnMousePressed(event -> {
			instance.getMainApp().openDownloadFrame(instance);
		});
	}
}
