package ru.ralsalix.launcher.server;

import ru.ralsalix.launcher.Utils;

/**
 * Gson model of a game server's status JSON, plus the ping time measured by ServerDescriptor.
 */
public class StatusResponse {

	private Version version;
	private Players players;
	// A plain string or a JSON object, which Gson gives as a LinkedTreeMap.
	private Object description;
	private String favicon;
	private transient int time;

	public Version getVersion() {

		return version;

	}

	public Players getPlayers() {

		return players;

	}

	public Object getDescription() {

		return description;

	}

	public String getFavicon() {

		return favicon;

	}

	public int getTime() {

		return time;

	}

	void setTime(int time) {

		this.time = time;

	}

	public static class Version {

		// ServerRow reads the brand unchecked, so a status without a name gives "".
		private String name = "";
		private int protocol;

		public String getServerVersionByProtocol() {

			return Utils.getVersionByProtocol(String.valueOf(protocol));

		}

		public String getOriginalServerBrand() {

			return name;

		}

	}

	public static class Players {

		private int max;
		private int online;

		public int getOnline() {

			return online;

		}

		public int getMax() {

			return max;

		}

	}

}
