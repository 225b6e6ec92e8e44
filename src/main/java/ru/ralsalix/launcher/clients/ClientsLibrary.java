package ru.ralsalix.launcher.clients;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.download.ClientDownloader;
import ru.ralsalix.launcher.clients.serialization.Client;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.download.FileSideType;
import ru.ralsalix.launcher.events.download.TaskDownloadFinishedEvent;

/**
 * Библиотека клиентов
 */
public class ClientsLibrary {

    // Имя папки версии -> client
    // При заполнении все версии клиентов хранятся в этой LinkedHashMap
    private final LinkedHashMap<String, Client> availableClients = new LinkedHashMap<>();

    // Загрузчик
    private final ClientDownloader clientDownloader = new ClientDownloader(this);

    // GSON, для преобразования .json в Client объект
    private final Gson gson = new Gson();

    // Поток наполнения клиентской библиотеки
    private final Thread clientListFill = new Thread(clientDownloader::init);

    // Создание объекта
    public ClientsLibrary(MainApp instance) {

    }

    /**
     * Запускает процесс заполнения клиентской библиотеки
     */
    public void fillLibrary() {
        // A Thread can be started only once. Starting it again would throw, so later calls skip it
        // and only rescan the folder.
        if (clientListFill.getState().equals(Thread.State.NEW)) {
            this.clientListFill.start();
        }

        // клиентская папка (versions)
        File clientsHome = new File(MainApp.WORKING_DIR, "versions");

        // Если ее не существует, то возвращаем
        if (!clientsHome.exists() || clientsHome.isFile()) {
            return;
        }

        // Получаем все папки в versions (это клиенты)
        Collection<File> listFiles = FileUtils.listFilesAndDirs(clientsHome, FileFilterUtils.falseFileFilter(), FileFilterUtils.directoryFileFilter());

        // Для каждой папки gson найдет и сериализует json в Client объект
        for (File folder : listFiles) {
            // Если клиент уже прочитан, мы его пропускаем
            if (availableClients.containsKey(folder.getName())) {
                continue;
            }

            File json = new File(folder, folder.getName() + ".json");

            // Если json не существует, переходим к следующей версии
            if (!json.exists() || json.isDirectory()) {
                continue;
            }

            try (FileReader reader = new FileReader(json)) {
                Client client = gson.fromJson(reader, Client.class);

                // Ключом клиента становится имя папки, а не его внутреннее название
                availableClients.put(folder.getName(), client);
            } catch (IOException | JsonParseException ex) {
                MainApp.getLogger().log(Level.WARNING, "Failed to read " + folder.getName(), ex);
            }
        }

        // Клиенты, наследующие другие клиенты (inheritsFrom), разрешаются по цепочке,
        // не глубже 10 уровней
        availableClients.keySet().forEach(key -> {
            // The limit of 10 stops a parent chain that loops back on itself. Each pass merges one
            // parent level into the client.
            int inheritanceDepth = 10;
            Client client = getClient(key);

            // A key whose stored value is null is left as it is.
            if (client != null) {
                try {
                    while (client.getInheritsFrom() != null && inheritanceDepth != 0) {
                        client = resolveClientDependencies(client);
                        inheritanceDepth--;
                    }
                } catch (IllegalStateException ex) {
                    // A parent that is not in the map stops this client's chain; it keeps the
                    // levels merged so far.
                    MainApp.getLogger().log(Level.WARNING, "Failed to resolve " + key, ex);
                }

                // Если мы что-то получили, меняем это в client library
                if (inheritanceDepth < 10) {
                    availableClients.put(key, client);
                }
            }
        });

        // Сортируем версии
        LinkedHashMap<String, Client> sortedClients = Utils.sortMapByVersion(availableClients, true);
        // The map is refilled in place so the final field keeps the same instance, now in sorted
        // order.
        availableClients.clear();
        availableClients.putAll(sortedClients);
    }

    /**
     * Ждёт окончания заполнения списка клиентов загрузчика (version manifest)
     */
    public void awaitClientVersions() throws InterruptedException {
        clientListFill.join();
    }

    /**
     * Запускает процесс скачивания клиента
     *
     * @param version версия для закачки
     */
    public void downloadClient(String version) {
        // Both listener threads are started after the downloads have begun. Each one blocks until
        // its lock is released.
        clientDownloader.prepareDownload(version);
        clientDownloader.startDownloadThreads();

        // Перехватчики загрузки
        downloadFinishListener();
    }

    /**
     * Возвращает {@link Client} клиент, который хранится под ключом version в availableClients
     *
     * @param version Версия клиента (имя папки)
     */
    public Client getClient(String version) {
        return availableClients.get(version);
    }

    /**
     * @return Все доступные клиенты, даже те, которые скачиваются
     */
    public ObservableList<String> getAvailableClients() {
        ObservableList<String> list = FXCollections.observableArrayList();
        LinkedList<String> clients = clientDownloader.getClientVersions();
        // Versions from the downloader come first. Local versions not already in that list are
        // added after them.
        availableClients.keySet().stream()
                // Добавляем все availableClients, которых еще нет в списке загрузчика
                .filter(version -> !clients.contains(version)).forEach(clients::add);
        list.addAll(clients);
        return list;
    }

    /**
     * @return true, если клиент скачивается
     */
    public boolean isDownloading() {
        return !clientDownloader.isFinished();
    }

    // Наследуем зависимости клиента
    private Client resolveClientDependencies(Client client) {
        // Если у этого клиента нет наследств — сразу вернётся
        if (client.getInheritsFrom() == null) {
            return client;
        }

        Client inheritsFrom = getClient(client.getInheritsFrom());
        if (inheritsFrom == null) {
            throw new IllegalStateException("Client " + client.getInheritsFrom() + " is unknown or not downloaded!");
        }

        // Наследуем от другого клиента
        return inheritsFrom.applyInheritance(client);
    }

    // Перехватчики завершения загрузки client and assets
    private void downloadFinishListener() {

        new Thread() {
            @Override
            public void run() {
                setName("ClientDownloaderListener");

                // The download-finished event is sent even if waiting was interrupted.
                try {
                    clientDownloader.clientLock();
                } catch (InterruptedException ex) {
                    MainApp.getLogger().log(Level.SEVERE, "Interrupted " + getName(), ex);
                }
                // Вызываем событие завершения загрузки
                EventManager.callEvent(new TaskDownloadFinishedEvent(
                        FileSideType.CLIENT, clientDownloader.getCurrentDownloadingVersion()));
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                setName("AssetsDownloaderListener");

                try {
                    clientDownloader.assetsLock();
                } catch (InterruptedException ex) {
                    MainApp.getLogger().log(Level.SEVERE, "Interruped " + getName(), ex);
                }

                // Вызываем событие завершения загрузки
                EventManager.callEvent(new TaskDownloadFinishedEvent(
                        FileSideType.ASSETS, clientDownloader.getCurrentDownloadingVersion()));
            }
        }.start();
    }
}
