/*
 * Binds a settings pane to a Configuration. setConfiguration fills the width, height, fullscreen,
 * heap-size menu and JVM-argument controls from it. The close button writes them back through
 * saveSettings and then asks the parent stage to close. initialize only wires handlers, so config
 * and parentStage must be set before any button is clicked, because the handlers dereference them.
 * Width and height fields accept digits only, and ticking fullscreen disables both.
 */
package ru.ralsalix.launcher.controllers;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import ru.ralsalix.launcher.Configuration;
import ru.ralsalix.launcher.stages.ParentStage;

public class SettingsPaneController {

	@FXML
	private TextField jvmArgumentsField;
	@FXML
	private TextField widthField;
	@FXML
	private TextField heightField;
	@FXML
	private Button cleanHistoryButton;
	@FXML
	private Button clearFavoriteServersButton;
	@FXML
	private Button closeWindowButton;
	@FXML
	private MenuButton xmxMemoryMenu;
	@FXML
	private CheckBox fullscreenCheckBox;
	
	/**
	 * Groups the heap-size menu items so that selecting one deselects the others; setConfiguration
	 * also uses it to tell whether the stored value matched a preset.
	 */
	private final ToggleGroup memoryToggle = new ToggleGroup();
	private Configuration config;
	private ParentStage parentStage;
	
	public void initialize() {
		closeWindowButton.setOnMouseClicked((mouseEvent) -> {
			saveSettings();
			parentStage.closeStage();
		});
				
		widthField.textProperty().addListener(getNumberEventHandler());
		heightField.textProperty().addListener(getNumberEventHandler());
				
		fullscreenCheckBox.setOnMouseClicked((mouseEvent) -> {
			widthField.setDisable(fullscreenCheckBox.isSelected());
			heightField.setDisable(fullscreenCheckBox.isSelected());
		});
		
		cleanHistoryButton.setOnMouseClicked((mouseEvent) -> config.cleanHistory());
		clearFavoriteServersButton.setOnMouseClicked((mouseEvent) -> config.clearFavorite());
	}
	
	public void setConfiguration(Configuration config) {
		this.config = config;
		
		widthField.setText(config.getWindowWidth());
		heightField.setText(config.getWindowHeight());
		fullscreenCheckBox.setSelected(config.isFullscreen());
		widthField.setDisable(config.isFullscreen());
		heightField.setDisable(config.isFullscreen());
		
		// Throws NumberFormatException if the stored maximum heap is not a plain integer.
		int currentMemory = Integer.parseInt(config.getXmx());
		// Builds five presets: 512M, 768M, 1024M, 1280M and 1536M.
		for (int i = 512; i <= 1536; i = i + 256) {
			RadioMenuItem mi = new RadioMenuItem(String.valueOf(i) + "M");
			// Choosing an item only changes the menu text; saveSettings reads that text back when
			// the window closes.
			mi.setOnAction(action -> xmxMemoryMenu.setText(mi.getText()));
			mi.setToggleGroup(memoryToggle);
			if (currentMemory == i) {
				xmxMemoryMenu.setText(mi.getText());
				memoryToggle.selectToggle(mi);
				mi.setSelected(true);
			}
			xmxMemoryMenu.getItems().add(mi);
		}
		
		// Configured value is not one of the menu presets
		if (memoryToggle.getSelectedToggle() == null)
			xmxMemoryMenu.setText(config.getXmx() + "M");
		
		jvmArgumentsField.setText(config.getJvmArguments());
	}
	
	public void setParentStage(ParentStage ps) {
		parentStage = ps;
	}
	
	private void saveSettings() {		
		if (!config.getWindowWidth().equals(widthField.getText()))
			config.setWindowWidth(widthField.getText());
		if (!config.getWindowHeight().equals(heightField.getText()))
			config.setWindowHeight(heightField.getText());
		
		config.setFullscreen(fullscreenCheckBox.isSelected());
		
		// Strips the unit, e.g. "1024M" becomes "1024"; when it differs from the stored value, Xms
		// is set to 1024 / 4 = 256, and 768 gives 192.
		String mem = xmxMemoryMenu.getText().replace("M", "");
		if (!config.getXmx().equals(mem)) {
			config.setXmx(mem);
			int memInt = Integer.parseInt(mem);
			// Initial heap is a quarter of the maximum heap
			config.setXms(String.valueOf(memInt / 4));
		}
		
		if (!config.getJvmArguments().equals(jvmArgumentsField.getText())) {
			config.setJvmArguments(jvmArgumentsField.getText());
		}
	}
	
	// Reverts any edit that would put a non-digit character into the field
	private ChangeListener<String> getNumberEventHandler() {
		// Restoring oldValue fires the listener again with that value, which passes, so there is
		// no loop; an empty string also passes, so a field can be cleared.
		return (observable, oldValue, newValue) -> {
			boolean allow = isDigit(newValue);
			((StringProperty) observable).setValue(allow ? newValue : oldValue);			
		};
	}
	
	private boolean isDigit(String value) {
		for (char c : value.toCharArray()) {
			if (!Character.isDigit(c)) return false;
		}
		return true;
	}
}
