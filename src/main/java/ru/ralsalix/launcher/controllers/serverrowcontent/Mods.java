/*
 * Empty subclass of SimpleStringProperty that adds no behaviour of its own.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import javafx.beans.property.SimpleStringProperty;

class Mods extends SimpleStringProperty {
	
}
