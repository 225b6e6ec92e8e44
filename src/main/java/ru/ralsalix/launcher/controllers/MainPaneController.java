/*
 * Drives the launcher's main window. setMainApp must run before the user interacts, because nearly
 * every handler wired in initialize reads the MainApp held in instance. The server table is fed
 * lists from MainApp. Each filter change (name text, version and mod radio items, the
 * all/favorite/history toggle) rebuilds the table's items through instance.searchByAll, using the
 * current selected versions, mods and name text. The version and mod menus are filled on click
 * from MainApp lists and keep their items in versionButtons and modsButtons, so selections survive
 * refills. The controller also listens for player-name events, drags the stage with the mouse and
 * opens links through the host services.
 */
package ru.ralsalix.launcher.controllers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.comparators.InvertedNumberInStringPropertyComparator;
import ru.ralsalix.launcher.comparators.NumberInStringPropertyComparator;
import ru.ralsalix.launcher.comparators.PingComparator;
import ru.ralsalix.launcher.comparators.VersionColumnComparator;
import ru.ralsalix.launcher.controllers.serverrowcontent.EnterButton;
import ru.ralsalix.launcher.controllers.serverrowcontent.Favorite;
import ru.ralsalix.launcher.controllers.serverrowcontent.Ping;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.controllers.serverrowcontent.Version;
import ru.ralsalix.launcher.events.EventHandler;
import ru.ralsalix.launcher.events.EventListener;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.actions.PlayernameChangeEvent;
import ru.ralsalix.launcher.stages.ErrorWindow;
import ru.ralsalix.launcher.stages.Vector2D;

/**
 * Contains all logic responsible for main stage
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class MainPaneController implements EventListener {

	@FXML
	private Pane mainPane;

	@FXML
	private Pane dim;

	@FXML
	private Button hideWindowButton;

	@FXML
	private Button closeWindowButton;

	@FXML
	private Button settingsButton;

	@FXML
	private Button refreshServersButton;

	@FXML
	private ImageView ralsaLixImage;

	@FXML
	private Button addServerButton;

	@FXML
	private Button supportButton;

	@FXML
	private Button authButton;

	@FXML
	private Button playOfflineButton;

	@FXML
	private TextField searchByNameTextField;

	@FXML
	private MenuButton filterByVersionMenu;

	// Radio items built by fillVersionSearch, at most one per distinct version text. Their
	// selected states are the version filter. Items are only ever added or deselected, never
	// removed.
	private final ArrayList<RadioMenuItem> versionButtons = new ArrayList<>();

	@FXML
	private MenuItem resetVersionFilter;

	@FXML
	private MenuItem resetModsFilter;

	@FXML
	private MenuButton filterByModsMenu;

	// Mod counterpart of versionButtons, filled by fillModsSearch. The selected items form the mod
	// filter passed to searchByAll.
	private final ArrayList<RadioMenuItem> modsButtons = new ArrayList<>();

	@FXML
	private MenuButton showSpecifiedServersMenu;

	@FXML
	private RadioMenuItem showAllServers;

	@FXML
	private RadioMenuItem showFavoriteServers;

	@FXML
	private RadioMenuItem showServersHistory;

	// Makes the all, favorite and history items mutually exclusive. Its selectedToggle listener
	// swaps the table's base list.
	private final ToggleGroup specifiedServersList = new ToggleGroup();

	@FXML
	private TableView<ServerRow> serversTable;

	@FXML
	private TableColumn<ServerRow, StringProperty> numberColumn;

	@FXML
	private TableColumn<ServerRow, Version> versionColumn;

	@FXML
	private TableColumn<ServerRow, StringProperty> motdColumn;

	@FXML
	private TableColumn<ServerRow, StringProperty> modsColumn;

	@FXML
	private TableColumn<ServerRow, StringProperty> onlineColumn;

	@FXML
	private TableColumn<ServerRow, Ping> pingColumn;

	@FXML
	private TableColumn<ServerRow, EnterButton> joinColumn;

	@FXML
	private TableColumn<ServerRow, Favorite> favoriteColumn;

	// Offset from the mouse press point to the stage's top-left corner. It is set on press and
	// added back on each drag, so the window keeps its position relative to the cursor.
	private final Vector2D vector = new Vector2D();

	// Set only by setMainApp and null before that, so any handler from initialize fired earlier
	// would fail on it.
	private MainApp instance;

	// Double-click state for handleRowSelect. lastClickTime is set whenever lastClickedRow
	// changes, so it is non-null whenever a row matches lastClickedRow.
	private Date lastClickTime;
	private ServerRow lastClickedRow;

	public void setMainApp(MainApp mainApp) {
		this.instance = mainApp;

		// The table starts on the full server list, before any filter is applied.
		serversTable.setItems(instance.getAllServers());

		// With mnemonic parsing off, an underscore in a player name is shown as typed instead of
		// being taken as a keyboard shortcut marker.
		authButton.setMnemonicParsing(false);
		// A null or empty name shows the default login caption rather than a blank button.
		authButton.setText(instance.getPlayername() == null || instance.getPlayername().isEmpty() ? "Вход" : instance.getPlayername());
	}

	@FXML
	private void handleRowSelect() {
		// If the user has cleared all sorting, the number column is put back so rows are always
		// ordered by some column.
		if (serversTable.getSortOrder().isEmpty())
			serversTable.getSortOrder().add(numberColumn);

		ServerRow row = serversTable.getSelectionModel().getSelectedItem();

		// a second click on the same row within 300 ms counts as a double click
		if (row == null) {
			// A click that leaves no selected row is ignored and does not touch the double-click
			// state.
			return;
		}

		// Example: the first click at t=0 stores the row and time. A second click on the same row
		// at t=250 gives diff 250 < 300 and opens the download frame, unless that row's join
		// button is disabled. At t=400 the time is only reset, so the next click is measured from
		// 400.
		if (row != lastClickedRow) {
			lastClickedRow = row;
			lastClickTime = new Date();
		} else {
			Date now = new Date();
			long diff = now.getTime() - lastClickTime.getTime();
			if (diff < 300 && !row.getJoinColumn().isDisabled()) {
				instance.openDownloadFrame(row);
			} else {
				lastClickTime = new Date();
			}
		}
	}

	// Called by FXMLLoader once the @FXML fields are injected. It registers for events, wires
	// every handler and then sets up the columns.
	public void initialize() {
		EventManager.registerListeners(this);

		// Refresh stays disabled until enableRefreshButton is called, and it is disabled again
		// after each refresh.
		refreshServersButton.setDisable(true);
		// Example: stage at x=100, press at screenX=150 stores -50. Dragging to screenX=300 then
		// puts the stage at x=250.
		mainPane.setOnMousePressed(mouseEvent -> {
			vector.setX(instance.getMainStage().getX() - mouseEvent.getScreenX());
			vector.setY(instance.getMainStage().getY() - mouseEvent.getScreenY());
		});
		mainPane.setOnMouseDragged(mouseEvent -> {
			instance.getMainStage().setX(mouseEvent.getScreenX() + vector.getX());
			instance.getMainStage().setY(mouseEvent.getScreenY() + vector.getY());
		});
		// restores the fixed column order whenever columns get reordered
		serversTable.getColumns().addListener(new ListChangeListener<TableColumn<ServerRow, ?>>() {
			// Guards against re-entry. setAll itself fires a replace change on this same list, and
			// without the flag it would call setAll again and again.
			private boolean suspended = false;

			@SuppressWarnings("unchecked")
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change change) {
				// Only the first sub-change is inspected. A column drag is reported as a
				// replacement, which triggers the reset to the fixed order.
				change.next();
				if (change.wasReplaced() && !suspended) {
					suspended = true;
					serversTable.getColumns().setAll(numberColumn,
							versionColumn,
							motdColumn,
							modsColumn,
							onlineColumn,
							pingColumn,
							joinColumn,
							favoriteColumn);
					suspended = false;
				}
			}
		});
		closeWindowButton.setOnMouseClicked(mouseEvent -> instance.exitApplication());
		hideWindowButton.setOnMouseClicked(mouseEvent -> instance.getMainStage().setIconified(true));
		supportButton.setOnMouseClicked(mouseEvent -> openURL("https://support.example/chat"));
		addServerButton.setOnMouseClicked(mouseEvent -> openURL("https://servers.example/add"));
		ralsaLixImage.setImage(new Image(Utils.getResourceString("logo", "png")));
		ralsaLixImage.setOnMouseClicked(mouseEvent -> openURL("https://servers.example"));
		authButton.setOnMouseClicked(mouseEvent -> instance.openAuthForm());
		playOfflineButton.setOnMouseClicked(mouseEvent -> instance.openDownloadFrame(null));
		// Refresh clears both filter menus and the name text, reloads through MainApp, then shows
		// MainApp's current list.
		refreshServersButton.setOnMouseClicked(mouseEvent -> {
			modsButtons.forEach(item -> item.setSelected(false));
			updateModsMenuName();
			versionButtons.forEach(item -> item.setSelected(false));
			updateVersionMenuName();
			searchByNameTextField.setText("");
			instance.refreshServerList();
			serversTable.setItems(instance.getCurrentServerList());
			refreshServersButton.setDisable(true);
		});
		settingsButton.setOnMouseClicked(mouseEvent -> instance.openSettings());

		// Selected before the group and its listener exist, so this initial state causes no table
		// reload.
		showAllServers.selectedProperty().set(true);
		showAllServers.setToggleGroup(specifiedServersList);
		showFavoriteServers.setToggleGroup(specifiedServersList);
		showServersHistory.setToggleGroup(specifiedServersList);
		// Each branch installs the chosen base list, then replaces it with searchByAll under the
		// current filters. A null toggle leaves the table unchanged.
		specifiedServersList.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			if (newToggle != null && newToggle.equals(showAllServers)) {
				serversTable.setItems(instance.getAllServers());
				serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
			} else if (newToggle != null && newToggle.equals(showFavoriteServers)) {
				serversTable.setItems(instance.getFavoriteServers());
				serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
			} else if (newToggle != null && newToggle.equals(showServersHistory)) {
				serversTable.setItems(instance.getServersHistory());
				serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
			}
		});
		// The menu button's caption mirrors the text of the chosen item.
		showAllServers.setOnAction(event -> showSpecifiedServersMenu.setText(showAllServers.getText()));
		showFavoriteServers.setOnAction(event -> showSpecifiedServersMenu.setText(showFavoriteServers.getText()));
		showServersHistory.setOnAction(event -> showSpecifiedServersMenu.setText(showServersHistory.getText()));
		// The menus are refilled on every click, so versions and mods that MainApp reports later
		// still get items.
		filterByVersionMenu.setOnMouseClicked(mouseEvent -> fillVersionSearch());
		filterByModsMenu.setOnMouseClicked(mouseEvent -> fillModsSearch());
		// Reset deselects every version item, restores the default caption and reapplies the
		// remaining mod and name filters.
		resetVersionFilter.setOnAction(event -> {
			versionButtons.forEach(item -> item.setSelected(false));
			updateVersionMenuName();
			serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
		});
		resetModsFilter.setOnAction(event -> {
			modsButtons.forEach(item -> item.setSelected(false));
			updateModsMenuName();
			serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
		});
		// Every text change, including the clearing done by refresh, reruns the full search with
		// all three filters.
		searchByNameTextField.textProperty().addListener((observable, oldValue, newValue) -> serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText())));

		initializeTable();
	}

	// Each PropertyValueFactory reads the like-named property from ServerRow. Each cell factory
	// builds the graphic the cell displays.
	private void initializeTable() {
		serversTable.setPlaceholder(new Label("Серверов не найдено"));

		numberColumn.setCellValueFactory(new PropertyValueFactory<>("numberColumn"));
		numberColumn.setCellFactory(param -> new TableCell<ServerRow, StringProperty>() {
			@Override
			protected void updateItem(StringProperty item, boolean empty) {
				super.updateItem(item, empty);
				// An empty or recycled cell gets a blank HBox, so a reused cell does not keep
				// another row's label.
				if (item != null) {
					StackPane stackPane = new StackPane();
					Label text = new Label(item.get());
					stackPane.getChildren().addAll(text);
					StackPane.setAlignment(text, Pos.BOTTOM_LEFT);
					setGraphic(stackPane);
				} else {
					HBox box = new HBox();
					setGraphic(box);
				}
			}
		});

		versionColumn.setCellValueFactory(new PropertyValueFactory<>("versionColumn"));
		versionColumn.setCellFactory(param -> new TableCell<ServerRow, Version>() {
			@Override
			public void updateItem(Version item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					StackPane stackPane = new StackPane();
					// The version background image is loaded again on every cell update, with the
					// version text centred over it.
					Image image = new Image(Utils.getResourceString("version", "png"));
					ImageView imageView = new ImageView(image);

					Text text = new Text(item.getText());

					stackPane.getChildren().addAll(imageView, text);
					StackPane.setAlignment(imageView, Pos.CENTER);
					StackPane.setAlignment(text, Pos.CENTER);

					setGraphic(stackPane);
				} else {
					HBox box = new HBox();
					setGraphic(box);
				}
			}
		});
		// Version, online, ping and number columns get their own comparators, so clicking a header
		// sorts by those rules instead of by the raw objects.
		versionColumn.setComparator(new VersionColumnComparator());

		motdColumn.setCellValueFactory(new PropertyValueFactory<>("motdColumn"));
		motdColumn.setCellFactory(param -> new TableCell<ServerRow, StringProperty>() {
			@Override
			public void updateItem(StringProperty item, boolean empty) {
				super.updateItem(item, empty);
				StackPane stackPane = new StackPane();
				if (item != null) {
					Label text = new Label(item.get());
					stackPane.getChildren().addAll(text);
					StackPane.setAlignment(text, Pos.BOTTOM_LEFT);
				}
				setGraphic(stackPane);
			}
		});

		modsColumn.setCellValueFactory(new PropertyValueFactory<>("modsColumn"));
		modsColumn.setCellFactory(param -> new TableCell<ServerRow, StringProperty>() {
			@Override
			public void updateItem(StringProperty item, boolean empty) {
				super.updateItem(item, empty);
				StackPane stackPane = new StackPane();
				if (item != null) {
					Label text = new Label(item.get());
					// The id gives these mod labels a fixed identifier that stylesheets or lookups
					// can target.
					text.setId("modsTestField");
					stackPane.getChildren().addAll(text);
					StackPane.setAlignment(text, Pos.BOTTOM_CENTER);
				}
				setGraphic(stackPane);
			}
		});

		onlineColumn.setCellValueFactory(new PropertyValueFactory<>("onlineColumn"));
		onlineColumn.setCellFactory(param -> new TableCell<ServerRow, StringProperty>() {
			@Override
			public void updateItem(StringProperty item, boolean empty) {
				super.updateItem(item, empty);
				StackPane stackPane = new StackPane();
				if (item != null) {
					Label text = new Label(item.get());
					stackPane.getChildren().addAll(text);
					StackPane.setAlignment(text, Pos.BOTTOM_CENTER);
				}
				setGraphic(stackPane);
			}
		});
		onlineColumn.setComparator(new InvertedNumberInStringPropertyComparator());

		pingColumn.setCellValueFactory(new PropertyValueFactory<>("pingColumn"));
		pingColumn.setCellFactory(param -> new TableCell<ServerRow, Ping>() {
			@Override
			public void updateItem(Ping item, boolean empty) {
				super.updateItem(item, empty);
				HBox box = new HBox();
				if (item != null) {
					Tooltip tp = new Tooltip();
					tp.setText(String.valueOf(item.getPing()) + " ms");
					// The Ping node from the row is itself placed in the cell, with a tooltip of
					// its value. Example: getPing() of 42 shows "42 ms".
					Tooltip.install(item, tp);
					box.getChildren().addAll(item);
				}
				setGraphic(box);
			}
		});
		pingColumn.setComparator(new PingComparator());

		favoriteColumn.setCellValueFactory(new PropertyValueFactory<>("favoriteColumn"));
		favoriteColumn.setCellFactory(param -> new TableCell<ServerRow, Favorite>() {
			@Override
			public void updateItem(Favorite item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					// Clicking the star flips the row's favorite flag. The handler is reassigned
					// on each update, so only one toggle runs per click.
					item.setOnMouseClicked(mouseEvent -> item.setFavorite(!item.isFavorite()));
					HBox box = new HBox();
					StackPane.setAlignment(item, Pos.BASELINE_RIGHT);
					box.getChildren().addAll(item);
					setGraphic(box);
				} else {
					HBox box = new HBox();
					setGraphic(box);
				}
			}
		});

		joinColumn.setCellValueFactory(new PropertyValueFactory<>("joinColumn"));
		joinColumn.setCellFactory(param -> new TableCell<ServerRow, EnterButton>() {
			@Override
			public void updateItem(EnterButton item, boolean empty) {
				super.updateItem(item, empty);
				// A join button is shown only for non-empty cells. Otherwise a blank HBox clears
				// any recycled content.
				if (item != null && !empty) {
					HBox box = new HBox();
					box.getChildren().addAll(item);
					setGraphic(box);
				} else {
					HBox box = new HBox();
					setGraphic(box);
				}
			}
		});

		// servers are sorted by number in ascending order by default
		numberColumn.setComparator(new NumberInStringPropertyComparator());
		// Together with the sort order entry, this makes ascending number order the initial sort
		// and the column handleRowSelect restores.
		numberColumn.setSortType(TableColumn.SortType.ASCENDING);
		serversTable.getSortOrder().add(numberColumn);
	}

	// The labelled continue skips any version that already has an item, so repeated clicks never
	// duplicate entries. Example: versions [a, b] and then [b, c] leave items a, b, c.
	private void fillVersionSearch() {
		List<String> versions = instance.getServerVersions();
		//noinspection LabeledStatement
		newitem:
		for (String v : versions) {
			for (RadioMenuItem item : versionButtons) {
				if (item.getText().equals(v))
					continue newitem;
			}
			RadioMenuItem item = new RadioMenuItem(v);
			// These items have no toggle group, so several versions can be selected at once. Each
			// toggle relabels the menu and reruns the search.
			item.setOnAction(event -> {
				updateVersionMenuName();
				serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
			});
			versionButtons.add(item);
		}
		// Only items not yet in the menu are appended, keeping menu order the same as the order in
		// versionButtons.
		for (MenuItem item : versionButtons) {
			if (!filterByVersionMenu.getItems().contains(item))
				filterByVersionMenu.getItems().add(item);
		}
	}

	// Mod counterpart of fillVersionSearch. Known mod names are skipped, new ones get a radio item
	// that relabels the menu and reruns the search.
	private void fillModsSearch() {
		List<String> mods = instance.getAvailableMods();
		//noinspection LabeledStatement
		newitem:
		for (String mod : mods) {
			for (RadioMenuItem item : modsButtons) {
				if (item.getText().equals(mod))
					continue newitem;
			}
			RadioMenuItem item = new RadioMenuItem(mod);
			item.setOnAction(event -> {
				updateModsMenuName();
				serversTable.setItems(instance.searchByAll(getSelectedVersions(), getSelectedMods(), searchByNameTextField.getText()));
			});
			modsButtons.add(item);
		}
		// Appends only the mod items the menu lacks, so existing items and their selection stay in
		// place.
		for (MenuItem item : modsButtons) {
			if (!filterByModsMenu.getItems().contains(item))
				filterByModsMenu.getItems().add(item);
		}
	}

	/**
	 * @return a list of mods marked in filterByModsMenu, or null if none is marked
	 */
	private String[] getSelectedMods() {
		ArrayList<String> selected = new ArrayList<>();
		// Names are gathered in the order their items were created, not the order they were
		// selected.
		modsButtons.stream().filter(RadioMenuItem::isSelected).forEach(item -> selected.add(item.getText()));
		return selected.isEmpty() ? null : selected.toArray(new String[selected.size()]);
	}

	// Example: selected versions x and y give the caption "x, y". No selection restores the
	// default caption.
	private void updateVersionMenuName() {
		if (getSelectedVersions() == null) {
			filterByVersionMenu.setText("По версиям");
		} else {
			filterByVersionMenu.setText(String.join(", ", getSelectedVersions()));
		}
	}

	// Mod counterpart of updateVersionMenuName. The selected mod names are joined with ", ", or
	// the default caption is shown when none is selected.
	private void updateModsMenuName() {
		if (getSelectedMods() == null) {
			filterByModsMenu.setText("По модам");
		} else {
			filterByModsMenu.setText(String.join(", ", getSelectedMods()));
		}
	}

	/**
	 * @return a list of versions marked in filterByVersionMenu, or null if none is marked
	 */
	private String[] getSelectedVersions() {
		ArrayList<String> selected = new ArrayList<>();
		versionButtons.stream().filter(RadioMenuItem::isSelected).forEach(item -> selected.add(item.getText()));
		// Returning null rather than an empty array tells searchByAll that no version filter is
		// set. The callers here rely on that null check.
		return selected.isEmpty() ? null : selected.toArray(new String[selected.size()]);
	}

	@EventHandler
	public void onNicknameChange(PlayernameChangeEvent event) {
		// A Mojang login raises this event on its worker thread; the button may only change on the
		// FX thread.
		if (!Platform.isFxApplicationThread()) {
			// The same event is handled again on the FX thread, and the off-thread call returns
			// without touching the button.
			Platform.runLater(() -> onNicknameChange(event));
			return;
		}
		// A null nickname puts the default login caption back on the button.
		authButton.setText(event.getNickname() != null ? event.getNickname() : "Вход");
	}

	// Shows the dim overlay pane. disableDim hides it again.
	public void enableDim() {
		dim.setVisible(true);
	}

	public void disableDim() {
		dim.setVisible(false);
	}

	public void enableRefreshButton() {
		// Posted through runLater, so this can be called from any thread.
		Platform.runLater(() -> refreshServersButton.setDisable(false));
	}

	private void openURL(String url) {
		try {
			// A failure from the host services is logged at WARNING. A warning window naming the
			// URL is then queued on the FX thread.
			instance.getHostServices().showDocument(url);
		} catch (Exception ex) {
			MainApp.getLogger().log(Level.WARNING, "Failed to open URI", ex);
			Platform.runLater(() -> new ErrorWindow(instance, ErrorWindow.Level.WARNING, "Произошла ошибка при открытии ссылки" + "\n" + url).show());
		}
	}
}
