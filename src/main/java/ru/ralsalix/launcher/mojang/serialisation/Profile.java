package ru.ralsalix.launcher.mojang.serialisation;

/**
 * Игровой профиль Mojang: uuid без дефисов и ник.
 */
public class Profile {

	private String id, name;

	public String getId() {

		return id;

	}

	public String getName() {

		return name;

	}

	@Override
	public String toString() {

		return "Profile{id=" + id + ",name=" + name + "}";

	}

}
