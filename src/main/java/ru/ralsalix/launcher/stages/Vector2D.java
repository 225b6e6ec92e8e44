package ru.ralsalix.launcher.stages;

/**
 * Pair of doubles: the offset from the pointer to the stage origin while dragging.
 */
public class Vector2D {

	private double x;
	private double y;

	public double getX() {

		return x;

	}

	public void setX(double x) {

		this.x = x;

	}

	public double getY() {

		return y;

	}

	public void setY(double y) {

		this.y = y;

	}

}
