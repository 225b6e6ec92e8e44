/*
 * Backs a JavaFX login dialog with three button modes held in state: offline play with a checked
 * nickname, online sign-in through an authentication request, and sign-out of a stored profile.
 * setInstance picks the starting mode from the stored profile and the checkbox, and the checkbox
 * listener switches between the two signed-out modes. Network requests run on plain threads, and
 * results reach the UI through Platform.runLater. Both setters must be called before the buttons
 * are clicked, because the handlers read instance, parentStage and state.
 */
package ru.ralsalix.launcher.controllers;

import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.actions.PlayernameChangeEvent;
import ru.ralsalix.launcher.mojang.AuthenticateRequest;
import ru.ralsalix.launcher.mojang.Response;
import ru.ralsalix.launcher.mojang.SignoutRequest;
import ru.ralsalix.launcher.mojang.serialisation.AuthenticateResponse;
import ru.ralsalix.launcher.mojang.serialisation.Profile;
import ru.ralsalix.launcher.stages.ParentStage;

public class LoginPaneController {
    @FXML
    private Pane pane;
    @FXML
    private TextField loginField;
    @FXML
    private CheckBox mojangCheckbox;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button loginButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label statusLabel;

    /**
     * Current button mode; setState also updates the button label and the password field.
     */
    private Action state;

    private MainApp instance;
    private ParentStage parentStage;

    public void initialize() {
        // mojangCheckbox
        mojangCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            loginField.promptTextProperty().set(newValue ? "Логин" : "Введите ник");

            // While signed in the mode stays LOGOUT, so toggling the checkbox, including
            // setInstance's own setSelected(true), leaves it unchanged.
            if (state != Action.LOGOUT) {
                setState(newValue ? Action.LOGIN : Action.OK);
            }
        });


        // cancelButton
        cancelButton.setOnMouseClicked(event -> parentStage.closeStage());

        // loginButton
        loginButton.setOnMouseClicked(event -> {
            switch (state) {
            case OK: {
                // Offline names must be 3 to 16 letters, digits or underscores, in any case:
                // "Steve_99" passes, while "ab" and "a-b" fail.
                if (!offlineNameCheck(loginField.getText())) {
                    setStatusText("Некорректный ник");
                } else {
                    // The false flag marks an offline name, as opposed to the true flag sent after
                    // authentication.
                    EventManager.callEvent(new PlayernameChangeEvent(loginField.getText(), false));
                    instance.setPlayername(loginField.getText());
                    parentStage.closeStage();
                }
                break;
            }

            case LOGIN: {
                setStatusText("Вход...");

                // Authentication runs off the FX thread, so the dialog stays responsive;
                // setStatusText posts its update back through runLater.
                new Thread(() -> {
                    String login = loginField.getText();
                    String password = passwordField.getText();


                    AuthenticateRequest req = new AuthenticateRequest(login, password, instance.getClientToken());
                    Response res = req.processRequest();

                    // On failure the dialog stays open with only a status message, so the user can
                    // retry.
                    if (res.getStatus() == Response.Status.FAILED) {
                        setStatusText("Неудачная авторизация");
                        return;
                    }

                    AuthenticateResponse auth = res.getSerializedResponse(AuthenticateResponse.class);

                    // An account that authenticates but has no selected profile is rejected the
                    // same way.
                    if (auth.getSelectedProfile() == null) {
                        setStatusText("Не лицензионный аккаунт.");
                        return;
                    } else {
                        EventManager.callEvent(new PlayernameChangeEvent(auth.getSelectedProfile().getName(), true));

                        // Token, profile and closing are applied on the FX thread, after the name
                        // event was fired from this worker thread.
                        Platform.runLater(() -> {
                            instance.setAccessToken(auth.getAccessToken());
                            instance.setProfile(auth.getSelectedProfile());
                            
                            parentStage.closeStage();
                        });
                    }
                }).start();

                break;
            }

            // The UI returns to LOGIN mode at once, while sign-out continues in the background.
            case LOGOUT: {
                loginField.setDisable(false);
                mojangCheckbox.setDisable(false);
                passwordField.setDisable(false);

                loginField.setText("");
                passwordField.setText("");

                setState(Action.LOGIN);

                new Thread(() -> {
                    // The token is read here, before it is set to null below.
                    SignoutRequest req = new SignoutRequest(instance.getAccessToken(), instance.getClientToken());
                    if (req.processRequest().getStatus() == Response.Status.FAILED) {
                        MainApp.getLogger().warning("Failed to signout");
                    }

                    // Profile and token are cleared even when the sign-out request fails, so the
                    // user ends up signed out locally either way.
                    instance.setProfile(null);
                    instance.setAccessToken(null);
                }).start();

                break;
            }
            }
        });
    }

    public void setInstance(MainApp ins) {
        instance = ins;

        Profile profile = instance.getProfile();
        // A stored profile means LOGOUT; otherwise the checkbox picks LOGIN when checked and OK
        // when not.
        state = (profile != null) ? Action.LOGOUT : (mojangCheckbox.isSelected() ? Action.LOGIN : Action.OK);
        setState(state);

        loginField.setText(instance.getPlayername());

        if (state == Action.LOGOUT) {
            loginField.setDisable(true);
            mojangCheckbox.setDisable(true);
            passwordField.setDisable(true);

            setStatusText("Аккаунт Mojang");

            mojangCheckbox.setSelected(true);
            // Fills the disabled password field with filler text.
            passwordField.setText("password");
        }
    }
    
    public void setParentStage(ParentStage ps) {
        parentStage = ps;
    }

    public void setStatusText(String text) {
        // Wrapped in runLater so that the worker threads can call it too.
        Platform.runLater(() -> statusLabel.setText(text));
    }

    private void setState(Action state) {
        this.state = state;

        loginButton.setText(state.getName());
        // Only offline mode disables the password, because a nickname needs none.
        passwordField.setDisable(state == Action.OK);
    }

    private boolean offlineNameCheck(String string) {
        return Pattern.matches("(?i)([a-z0-9_]{3,16})", string);
    }

    private enum Action {
        /**
         * Each constant carries the text shown on the login button.
         */
        OK("\u041e\u041a"), LOGIN("Войти"), LOGOUT("Выйти");

        private final String name;

        private Action(String text) {
            name = text;
        }

        public String getName() {
            return name;
        }
    }
}
