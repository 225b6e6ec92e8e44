/*
 * Signal-strength icon chosen from a ping time in the constructor; the raw value stays available
 * through getPing.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import ru.ralsalix.launcher.Utils;

public final class Ping extends ImageView {
    private int ping;
    private String fileName;

    public Ping(int ping) {
        updatePing(ping);
    }

    private void updatePing(int ping) {
        this.ping = ping;
        // -1 means no reply and shows signal0; otherwise lower times get more bars, e.g. 80 gives
        // signal5, 300 gives signal3 and 500 gives signal1.
        if (ping == -1) {
            fileName = "signal0";
        } else if (ping < 100) {
            fileName = "signal5";
        } else if (ping < 225) {
            fileName = "signal4";
        } else if (ping < 350) {
            fileName = "signal3";
        } else if (ping < 475) {
            fileName = "signal2";
        } else {
            fileName = "signal1";
        }

        setImage(new Image(Utils.getResourceString(getFileName(), "png")));
    }

    public int getPing() {
        return this.ping;
    }

    private String getFileName() {
        return this.fileName;
    }

    public String toString() {
        return "PingColumn{ping= " + this.ping + "}";
    }

}
