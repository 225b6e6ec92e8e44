/*
 * Label showing a server's version text, or "?" when built without one; updateServerVersion keeps
 * the stored value and the label text in step, and getImagePath gives the version icon's resource
 * path, resolved once in the constructor.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import javafx.scene.control.Label;

import ru.ralsalix.launcher.Utils;

public final class Version extends Label {
	private final String image;
	private String serverVersion;
	
	public Version() {
		this("?");
	}
	
	public Version(String serverVersion) {
		this.image = Utils.getResourceString("version", "png");	
		updateServerVersion(serverVersion);
	}
	
	public void updateServerVersion(String version) {
		serverVersion = version;
		setText(serverVersion);
	}

	public String getImagePath() {
		return image;
	}
	
	public String getServerVersion() {
		return serverVersion;
	}
	
	public String toString() {
		return this.serverVersion;
	}
}
