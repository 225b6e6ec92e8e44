/*
 * Holds the fields of an authentication reply: access and client tokens, the selected profile and
 * the list of available profiles. No field has a setter, so each getter returns null until
 * something writes the private fields directly.
 */
package ru.ralsalix.launcher.mojang.serialisation;

import java.util.ArrayList;

public class AuthenticateResponse {

	private String accessToken, clientToken;
	private Profile selectedProfile;
	private ArrayList<Profile> availableProfiles;

	public String getAccessToken() {

		return accessToken;

	}

	public String getClientToken() {

		return clientToken;

	}

	public Profile getSelectedProfile() {

		return selectedProfile;

	}

	public ArrayList<Profile> getAvailableProfiles() {

		return availableProfiles;

	}

	@Override
	public String toString() {

		return "AuthenticateResponse{"
			+ "accessToken=" + accessToken + ","
			+ "clientToken=" + clientToken + ","
			+ "selectedProfile=" + selectedProfile + ","
			+ "availableProfiles=" + availableProfiles
			+ "}";

	}

}
