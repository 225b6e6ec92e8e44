package ru.ralsalix.launcher.events.actions;

import ru.ralsalix.launcher.events.IEvent;

/**
 * Событие для каких-либо действий после смены имени игрока
 *
 */
public class PlayernameChangeEvent implements IEvent {

    /**
     * Both fields are final and set once in the constructor, so every listener sees the same
     * nickname and account kind.
     */
    private final String nickname;
    private final boolean isMojang;

    /**
     *
     * @param nickname ник
     * @param isMojang true, если аккаунт Mojang, иначе false
     */
    public PlayernameChangeEvent(String nickname, boolean isMojang) {
        this.nickname = nickname;
        this.isMojang = isMojang;
    }

    /**
     * @return текущий ник
     */
    public String getNickname() {
        return nickname;
    }

    /**
     *
     * @return true, если аккаунт Mojang, иначе false
     */
    public boolean isMojang() {
        return isMojang;
    }

}
