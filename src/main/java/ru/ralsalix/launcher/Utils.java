package ru.ralsalix.launcher;

import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Класс, предоставляющий широкий набор для выполнения простых действий.
 */
public class Utils {

    private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
    private static final HashMap<String, String> FILE_ASSOCIATIONS = new HashMap<>();
    private static final HashMap<Integer, String> NEW_PROTOCOL_VERSIONS = new HashMap<>();
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)[§&\\$][0-9A-FK-OR]");

    static {
        FILE_ASSOCIATIONS.put("fxml", "panes");
        FILE_ASSOCIATIONS.put("css", "styles");
        FILE_ASSOCIATIONS.put("png", "images");
        FILE_ASSOCIATIONS.put("otf", "fonts");

        NEW_PROTOCOL_VERSIONS.put(3, "1.7.2");
        NEW_PROTOCOL_VERSIONS.put(4, "1.7.5");
        NEW_PROTOCOL_VERSIONS.put(5, "1.7.10");
        NEW_PROTOCOL_VERSIONS.put(47, "1.8.9");
        NEW_PROTOCOL_VERSIONS.put(107, "1.9");
        NEW_PROTOCOL_VERSIONS.put(108, "1.9.1");
        NEW_PROTOCOL_VERSIONS.put(109, "1.9.2");
        NEW_PROTOCOL_VERSIONS.put(110, "1.9.4");
        NEW_PROTOCOL_VERSIONS.put(210, "1.10.2");
        NEW_PROTOCOL_VERSIONS.put(315, "1.11");
        NEW_PROTOCOL_VERSIONS.put(316, "1.11.2");
        NEW_PROTOCOL_VERSIONS.put(335, "1.12");
    }

    private static final byte[] HOST = {104, 116, 116, 112, 58, 47, 47, 100, 108, 49, 46, 103, 101, 116, 99, 115, 49,
            54, 46, 114, 117, 47, 109, 99, 47, 108, 117, 110, 99, 104, 101, 114, 47, 118, 101, 114, 115, 105, 111, 110,
            46, 112, 104, 112};

    /**
     * Сравнивание локальной и облачной версии лаунчера.
     *
     * @return url к файлу с новой версией или null если у лаунчера
     * актуальная версия.
     */
    public static URI checkVersion() {
        try {
            URL url = new URL(new String(HOST));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String urlParameters = "version=" + MainApp.LAUNCHER_VERSION + "&" + Utils.getExecutableFileType();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(2000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                dos.writeBytes(urlParameters);
                dos.flush();
            }

            String response;
            try (InputStreamReader isr = new InputStreamReader(connection.getInputStream())) {
                try (BufferedReader reader = new BufferedReader(isr)) {
                    response = reader.readLine();
                }
            }

            if (response == null || response.equals("0"))
                return null;
            else
                return new URI(response);
        } catch (IOException | URISyntaxException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to check updates: {0}", ex.getMessage());
            return null;
        }
    }


    /**
     * Чтение списка изменений последней версии лаунчера с облачного хранилища.
     *
     * @return текст списка изменений или null, если его нет или возникла ошибка.
     */
    public static String readChangelog() {
        try {
            URL url = new URL("http://downloads.example/mc/luncher/latestChangelog.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String urlParameters = "version=" + MainApp.LAUNCHER_VERSION;
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(2000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                dos.writeBytes(urlParameters);
                dos.flush();
            }

            String response;
            try (InputStreamReader isr = new InputStreamReader(connection.getInputStream())) {
                try (BufferedReader reader = new BufferedReader(isr)) {
                    response = String.join("\n", reader.lines().collect(Collectors.toList()));
                }
            }

            if (response == null || response.equals("0"))
                return null;
            else
                return response;
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to read changelog: {0}", ex.getMessage());
            return null;
        }
    }

    /**
     * Скачивание файла с облачного хранилища.
     *
     * @param url    Ссылка на файл.
     * @param destination   Путь для сохранения файла.
     * @param sha1  Сумма хеша проверяемого файла. Если null, то загрузка
     *               выполнится в обычном режиме.
     */
    public static void downloadAndSaveFile(String url, File destination, String sha1) {
        try {
            downloadAndSaveFile(new URL(url), destination, sha1);
        } catch (MalformedURLException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to download {1}: {0}", new Object[] { ex.getMessage(), destination.getName()});
        }
    }

    /**
     * Скачивание файла с облачного хранилища.
     *
     * @param url    Ссылка на файл.
     * @param destination   Путь для сохранения файла.
     * @param sha1  Сумма хеша проверяемого файла. Если null, то загрузка
     *               выполнится в обычном режиме.
     */
    public static void downloadAndSaveFile(URL url, File destination, String sha1) {
        if (destination.exists()) {
            if (sha1 != null && checkSHA1(destination, sha1))
                return;
            else
                destination.delete();
        }

        try (InputStream is = url.openStream()) {
            FileUtils.copyInputStreamToFile(is, destination);
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to download {1}: {0}", new Object[] { ex.getMessage(), destination.getName() });
        }
    }

    /**
     * Отправка get реквеста.
     *
     * @param url       Куда отправить запрос.
     * @param proxy   Прокси, через который выполняется соединение.
     * @return Строку данных
     * @throws IOException если запрос не удался.
     */
    public static String performGet(URL url, Proxy proxy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setConnectTimeout(3000);
        connection.setRequestMethod("GET");
        InputStream inputStream = connection.getInputStream();
        String s;
        try {
            s = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return s;
    }

    /**
     * Чтение json файла с компонента.
     *
     * @param json Путь к json файлу.
     */
    public static String readJson(File json) {
        try {
            return new String(Files.readAllBytes(Paths.get(json.getAbsolutePath())), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to read Json: {0}", ex.getMessage());
            return null;
        }
    }

    /**
     * Возвращает ссылку на какой-либо ресурс, предоставляемый ядром.
     *
     * @param name имя файла.
     * @param type тип файла, например: png, fxml, css.
     * @return Ссылку на ресурс.
     */
    public static URL getResourceURL(String name, String type) {
        return Utils.class.getResource(getResourceString(name, type));
    }

    /**
     * Возвращает путь к какой-либо ассоциации файла, предоставляемый
     * ядром.
     *
     * @param name имя файла.
     * @param type тип файла, например: png, fxml, css.
     * @return Относительный путь к файлу ассоциации.
     */
    public static String getResourceString(String name, String type) {
        String folder = FILE_ASSOCIATIONS.get(type);

        if (folder == null)
            throw new IllegalArgumentException("\"" + type + "\" is unknown type of file");

        return "/" + folder + "/" + name + "." + type;
    }

    /**
     * Возвращает файл папки ядра, создавая её при необходимости.
     *
     * @return Папку ядра.
     */
    public static File getWorkingDirectory() {
        if (MainApp.WORKING_DIR.exists() && MainApp.WORKING_DIR.isFile())
            MainApp.WORKING_DIR.delete();

        if (!MainApp.WORKING_DIR.exists())
            MainApp.WORKING_DIR.mkdir();

        return MainApp.WORKING_DIR;
    }

    /**
     * Возвращает заданный путь к файлу под папку.
     *
     * @param dest    Путь к папке.
     * @return Заданную папку.
     */
    public static File getFolderFile(File dest) {
        if (dest.exists() && dest.isFile())
            dest.delete();

        if (!dest.exists())
            dest.mkdir();

        return dest;
    }

    /**
     * Разархивирование архива.
     *
     * @param from Архив для распаковки.
     * @param to Путь к папке.
     */
    public static void unzipArchive(File from, File to) {
        try (ZipFile zipFile = new ZipFile(from)) {
            String basePath = to.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(to, entry.getName());
                String entryPath = entryDestination.getCanonicalPath();

                if (!entryPath.startsWith(basePrefix) && !entryPath.equals(basePath)) {
                    MainApp.getLogger().log(Level.WARNING, "Skipping entry outside of target folder: {0}", entry.getName());
                    continue;
                }

                if (entryDestination.exists() || entry.getName().startsWith("META-INF/") || entry.getName().equals("MANIFEST.MF"))
                    continue;

                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    entryDestination.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);

                    try (FileOutputStream out = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(in, out);
                        IOUtils.closeQuietly(in);
                    } catch (Exception ex) {
                        MainApp.getLogger().log(Level.WARNING, "Failed to exctract " + entryDestination.getName(), ex);
                    }
                }
            }
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to unpack archive " + from.getName(), ex);
        }
    }

    /**
     * Сравнение local файла, с требуемым по размеру.
     *
     * @param local Файл, который надо проверить.
     * @param need Требуемый размер local файла.
     * @return Равны ли размеры.
     */
    public static boolean sizeEquals(File local, String need) {
        return sizeEquals(local, Long.parseLong(need));
    }

    /**
     * Сравнение local файла, с требуемым по размеру.
     *
     * @param local Файл, который надо проверить.
     * @param need Требуемый размер local файла.
     * @return Равны ли размеры.
     */
    public static boolean sizeEquals(File local, long need) {
        if (local.isDirectory())
            throw new IllegalArgumentException(local.getName() + " is a directory!");

        if (!local.exists())
            return false;
        else if (need == -1)
            return true;

        return local.length() == need;
    }

    /**
     * Удаляет цвета сообщений из строки.
     *
     * @param in      Входящая строка.
     * @param newLine Удалять ли новую строку.
     * @return Обработанную строку.
     */
    public static String stripColors(String in, boolean newLine) {
        String out = STRIP_COLOR_PATTERN.matcher(in).replaceAll("");
        return newLine ? out.replace("\n", "").trim() : out.trim();
    }

    /**
     * Конвертирование номера протокола сервера в его версию.
     *
     * @param in номер протокола.
     * @return версию.
     */
    public static String getVersionByProtocol(String in) {
        int id = Integer.parseInt(in);
        return NEW_PROTOCOL_VERSIONS.getOrDefault(id, "?");
    }

    /**
     * Возвращает описание сервера в красивой и читаемой форме, даже
     * с тегами.
     *
     * @param description Рукодельное описание сервера, содержащее в себе
     *                    просто текст или замудоханный json.
     * @return Описание сервера.
     */
    public static String getMotd(LinkedTreeMap description, boolean stripNewLine) {
        if (!description.containsKey("extra"))
            return stripColors((String) description.get("text"), stripNewLine);

        return treeMapCollector((ArrayList<LinkedTreeMap>) description.get("extra"), stripNewLine);
    }

    private static String treeMapCollector(ArrayList<LinkedTreeMap> values, boolean stripNewLine) {
        StringBuilder sb = new StringBuilder();
        values.forEach((part) -> {
            sb.append(part.get("text"));
        });
        return stripColors(sb.toString(), stripNewLine);
    }

    /**
     * Рассчет суммы хеша sha1 файла.
     *
     * @param file Файл, который надо обработать.
     * @return null если возникли проблемы с подсчетом, иначе значение хеша.
     */
    private static String calcSHA1(File file) {
        if (!file.exists())
            throw new IllegalArgumentException("File " + file.getName() + " does not exists");

        try (InputStream input = new FileInputStream(file)) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int len = input.read(buffer);

            while (len != -1) {
                sha1.update(buffer, 0, len);
                len = input.read(buffer);
            }

            return new HexBinaryAdapter().marshal(sha1.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to calculate SHA-1", ex);
            return null;
        }
    }

    /**
     * Проверяет сумму sha1 файла на соотвествие.
     *
     * @param local Файл, хеш которого проверяется.
     * @param sha1 Хеш-сумма, с которой сравнивается файл.
     * @return совпадает ли хеш файла с заданным.
     */
    public static boolean checkSHA1(File local, String sha1) {
        if(sha1 == null) return true;

        String localSHA1 = calcSHA1(local);
        return localSHA1 != null && localSHA1.equalsIgnoreCase(sha1);
    }

    /**
     * Генерирует путь к файлу по его хеш-сумме.
     *
     * @param hash Хеш-сумма файла, от кого надо получить путь.
     * @return хеш-сумму с поставленной ей в начале 2-мя первыми
     * символами, именно такой путь будет к файлу.
     */
    public static String createPathFromHash(String hash) {
        return hash.substring(0, 2) + "/" + hash;
    }

    /**
     * Получает имя файла из его человеческого пути.
     *
     * @param in Путь-урл к файлу.
     * @return имя файла.
     */
    public static String extractFileNameFromPath(String in) {
        return in.substring(in.lastIndexOf("/") + 1, in.lastIndexOf("."));
    }

    /**
     * Возвращает прикрепление к операционной системе.
     *
     * @return прикрепление к операционной системе.
     */
    public static OperatingSystem getCurrentPlatform() {
        String osName = System.getProperty("os.name").toLowerCase();
        for (OperatingSystem os : OperatingSystem.values()) {
            for (String alias : os.getAliases()) {
                if (osName.contains(alias)) {
                    return os;
                }
            }
        }
        return OperatingSystem.UNKNOWN;
    }

    /**
     * Возвращает путь до java.
     *
     * @return путь до java.
     */
    public static String getJavaExecutable() {
        String slash = System.getProperty("file.separator");
        String path = System.getProperty("java.home") + slash + "bin" + slash;
        if (getCurrentPlatform() == OperatingSystem.WINDOWS && new File(path, "javaw.exe").isFile())
            return "\"" + path + "javaw.exe" + "\"";
        else {
            return path + "java";
        }
    }

    /**
     * Сравнение 2-ух версий майна.
     *
     * @param str1 первая версия.
     * @param str2 вторая версия.
     * @return 1 если первая версия новее второй, иначе 0 или -1.
     */
    public static int versionCompare(String str1, String str2) {
        if (str1.equals("?") || !str1.matches("[0-9.]+\\d")) {
            return -1;
        } else if (str2.equals("?") || !str2.matches("[0-9.]+\\d")) {
            return 1;
        }

        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
            i++;
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Сортировка хешмапы по ключам-версиям.
     *
     * @param unsorted хешмапа для сортировки.
     * @return новую хешмапу.
     */
    public static <K, V> LinkedHashMap<K, V> sortMapByVersion(Map<K, V> unsorted, boolean reverse) {
        List<Map.Entry<K, V>> list = new LinkedList<>(unsorted.entrySet());
        list.sort((o1, o2) -> versionCompare((String) o1.getKey(), (String) o2.getKey()));
        if (reverse) {
            Collections.reverse(list);
        }

        LinkedHashMap<K, V> result = new LinkedHashMap<>();
        list.forEach((entry) -> {
            result.put(entry.getKey(), entry.getValue());
        });
        return result;
    }

    /**
     * Список операционных систем.
     */
    public enum OperatingSystem {
        LINUX("linux", new String[] {"linux", "unix"}),
        WINDOWS("windows", new String[] {"win"}),
        OSX("osx", new String[] {"mac"}),
        UNKNOWN("unknown", new String[0]);

        private final String name;

        private final String[] aliases;

        OperatingSystem(String name, String[] aliases) {
            this.name = name;
            this.aliases = aliases == null ? new String[0] : aliases;
        }

        public String getName() {
            return this.name;
        }

        public String[] getAliases() {
            return this.aliases;
        }
    }

    /**
     * Создания zip архива с логами лаунчера.
     *
     * @param username имя пользователя для названия архива.
     * @return получившийся архив.
     * @throws IOException если проблемы с записью или созданием получившегося архива.
     */
    public static File makeZipWithLogs(String username) throws IOException {
        File logFile = new File(TEMP_DIR, "logs-" + username + "-" + System.currentTimeMillis() + ".zip");

        File workDir = FileUtils.getFile(MainApp.WORKING_DIR, "logs", "launcher");
        URI uri = URI.create("jar:" + logFile.toURI().toString());
        HashMap<String, String> env = new HashMap<>();
        env.put("create", "true");
        try (FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
            for (File tempLogFile : workDir.listFiles()) {
                if (!tempLogFile.getName().endsWith(".log")) {
                    continue;
                }
                Path externalTxtFile = Paths.get(tempLogFile.getPath());
                Path pathInZipfile = zipfs.getPath("/" + tempLogFile.getName());
                Files.copy(externalTxtFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        return logFile;
    }

    /**
     * Скидывает созданный zip архив с логами на облако.
     *
     * @param file архив с логами для отправки.
     * @throws IOException если отправка не удалась.
     */
    public static void sendLogFile(File file) throws IOException {
        String boundary = Long.toHexString(System.currentTimeMillis());
        Charset charset = StandardCharsets.UTF_8;
        String requestURL = "http://downloads.example/mc/logs/upload.php";
        String CRLF = "\r\n";
        HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream output = connection.getOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true)) {
            writer.append("--").append(boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"")
                    .append(file.getName()).append("\"").append(CRLF);
            writer.append("Content-Type: ").append(
                    URLConnection.guessContentTypeFromName(file.getName())).append(CRLF);
            writer.append("Content-Transfer-Encoding: binary").append(CRLF);
            writer.append(CRLF).flush();
            Files.copy(file.toPath(), output);
            output.flush();
            writer.append(CRLF).flush();
            writer.append("--").append(boundary).append("--").append(CRLF).flush();
            connection.getResponseCode();
            connection.disconnect();
        }
    }

    /*
     * Возвращает тип исполняемого файла лаунчера (jar или exe).
     * @return тип исполняемого файла лаунчера (jar или exe).
     */
    public static String getExecutableFileType() {
        String launcherName = getExecutableFile().getName();
        String type = launcherName.substring(launcherName.lastIndexOf(".") + 1);
        return type.equalsIgnoreCase("exe") ? "exe" : "jar";
    }

    /*
     * Возвращает исполняемый файл лаунчера.
     * @return исполняемый файл лаунчера.
     */
    public static File getExecutableFile() {
        try {
            return new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Выводит в лог сведения о лаунчере и окружении, в котором он запущен.
     */
    public static void printEnvironment() {
        Logger log = MainApp.getLogger();
        log.log(Level.INFO, "Launcher started. Local time: {0}", LocalDateTime.now().toString());
        log.log(Level.INFO, "Launcher version: {0}", MainApp.LAUNCHER_VERSION);
        log.log(Level.INFO, "Launcher path: {0}", getExecutableFile().getAbsolutePath());
        log.log(Level.INFO, "OS: {0} {1} {2}",
                new Object[] { System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch") });
        log.log(Level.INFO, "Java Version: {0}", System.getProperty("java.version"));
    }

    /**
     * Поиск в строке количества повторений отдельного символа.
     *
     * @param str    строка для поиска.
     * @param search отдельный символ для достижения цели.
     * @return достижимое количество отдельных символов в строке.
     */
    public static int getCharOccurrences(String str, char search) {
        int count = 0;
        for (int x = str.length(); x-- != 0; ) {
            if (Character.compare(str.charAt(x), search) == 0)
                count++;
        }
        return count;
    }

}
