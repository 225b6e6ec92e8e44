/*
 * Worker that drains one of ClientDownloader's two queues, chosen by isClientDownloader,
 * downloading one task at a time until the queue is empty.
 */
package ru.ralsalix.launcher.clients.download;

import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.download.FileDownloadedEvent;
import ru.ralsalix.launcher.events.download.FileSideType;
import ru.ralsalix.launcher.events.download.FileStartDownloadingEvent;

public class DownloadThread extends Thread {

    private final ClientDownloader instance;
    private final boolean isClientDownloader;

    public DownloadThread(ClientDownloader instance, boolean isClientDownloader) {
        this.instance = instance;
        this.isClientDownloader = isClientDownloader;
    }

    @Override
    public void run() {
        DownloadTask dwnTask = null;
        boolean available = true;
        while (available) {
            // The first pass has no task and only fetches one; each later pass downloads the task
            // fetched before, wrapped in start and finished events.
            if (dwnTask != null) {
                EventManager.callEvent(new FileStartDownloadingEvent(isClientDownloader ? FileSideType.CLIENT : FileSideType.ASSETS,
                        dwnTask.getDestination(), dwnTask.getUrl(), dwnTask.getName()));
                dwnTask.download();
                EventManager.callEvent(new FileDownloadedEvent(isClientDownloader ? FileSideType.CLIENT : FileSideType.ASSETS,
                        dwnTask.getDestination(), dwnTask.getUrl(), dwnTask.getName()));
            }
            if (!isClientDownloader) {
                dwnTask = this.instance.getNextAssetTarget();
            } else {
                dwnTask = this.instance.getNextClientTarget();
            }
            // A null target ends the loop; the 5 ms pause between tasks ignores interrupts.
            available = (dwnTask != null);
            try {
                sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
