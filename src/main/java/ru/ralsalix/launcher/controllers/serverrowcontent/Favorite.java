/*
 * Star icon that mirrors and toggles whether a server is a favourite in MainApp, showing favorite2
 * when set and favorite1 otherwise.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;

public class Favorite extends ImageView {
	private final ServerRow serverRow;
	private final MainApp launcher;
	private final String server;
	private boolean favorite;

	public Favorite(ServerRow instance, String server) {
		launcher = instance.getMainApp();
		favorite = launcher.isFavorite(server);
		this.serverRow = instance;
		this.server = server;
		refreshImage();
	}

	public String getServerHost() {
		return server;
	}

	/**
	 * Not a plain getter: re-reads the state from the launcher and passes it to setFavorite, which
	 * calls addFavorite or removeFavorite with the owning row and reloads the image every time.
	 */
	public boolean isFavorite() {
		favorite = launcher.isFavorite(server);
		setFavorite(favorite);
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
		if (this.favorite)
			launcher.addFavorite(serverRow);
		else
			launcher.removeFavorite(serverRow);
		refreshImage();
	}

	private void refreshImage() {
		String name = favorite ? "favorite2" : "favorite1";
		setImage(new Image(Utils.getResourceString(name, "png")));
	}

	public String toString() {
		return "FavoriteColumn{isFavorite= " + ((this.favorite) ? "1" : "0") + "}";
	}
}
