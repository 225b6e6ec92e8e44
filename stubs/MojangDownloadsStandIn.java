// Stand-in for Mojang's download servers: the version manifest, version JSONs and client jars
// (HTTPS, launchermeta.mojang.com), libraries (HTTPS, libraries.minecraft.net, or the "url" base a
// library names) and the asset index and objects (the index over HTTPS, the objects over HTTP at
// resources.download.minecraft.net/<hash[0:2]>/<hash>). All of it is built at start from
// stubs/mojang-versions.json, with real sha1 and sizes. Every client jar holds GameStandIn, the
// version JSONs' mainClass.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MojangDownloadsStandIn {

    private static final String META = "https://launchermeta.mojang.com/";
    private static final String LIBRARIES = "https://libraries.minecraft.net/";

    /**
     * Fills the two maps (URL path -> file) with what the HTTPS and the HTTP server serve.
     */
    static void build(Path data, Map<String, byte[]> https, Map<String, byte[]> http) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data)).getAsJsonObject();

        JsonArray libraries = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("libraries")) {
            libraries.add(library(e.getAsJsonObject(), https));
        }

        byte[] jar;
        try (InputStream in = GameStandIn.class.getResourceAsStream("GameStandIn.class")) {
            jar = zip(Map.of("GameStandIn.class", in.readAllBytes()));
        }
        // One client jar, built once, serves every version, and the asset index and libraries list
        // below are shared the same way; on Mojang's servers each version has its own client jar,
        // asset index and library list.
        JsonObject client = file(https, META + "v1/objects/" + sha1(jar) + "/client.jar", jar);

        JsonObject objects = new JsonObject();
        long totalSize = 0;
        for (Map.Entry<String, JsonElement> asset : root.getAsJsonObject("assets").entrySet()) {
            byte[] content = asset.getValue().getAsString().getBytes(StandardCharsets.UTF_8);
            String hash = sha1(content);
            http.put("/" + hash.substring(0, 2) + "/" + hash, content);
            JsonObject object = new JsonObject();
            object.addProperty("hash", hash);
            object.addProperty("size", content.length);
            objects.add(asset.getKey(), object);
            totalSize += content.length;
        }
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        byte[] indexFile = bytes(index);

        JsonArray manifestVersions = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("versions")) {
            JsonObject version = e.getAsJsonObject().deepCopy();
            String id = version.get("id").getAsString();
            String assets = version.get("assets").getAsString();

            JsonObject assetIndex = file(https, META + "v1/packages/" + sha1(indexFile) + "/" + assets + ".json", indexFile);
            assetIndex.addProperty("id", assets);
            assetIndex.addProperty("totalSize", totalSize);
            JsonObject downloads = new JsonObject();
            downloads.add("client", client);
            version.add("assetIndex", assetIndex);
            version.add("downloads", downloads);
            version.add("libraries", libraries);
            version.addProperty("mainClass", "GameStandIn");
            // The time field is copied from releaseTime, whereas Mojang's version files carry a
            // separate last-updated time that often differs from the release time.
            version.addProperty("time", version.get("releaseTime").getAsString());

            byte[] json = bytes(version);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("type", version.get("type").getAsString());
            entry.addProperty("url", META + "v1/packages/" + sha1(json) + "/" + id + ".json");
            entry.add("time", version.get("time"));
            entry.add("releaseTime", version.get("releaseTime"));
            https.put(URI.create(entry.get("url").getAsString()).getPath(), json);
            manifestVersions.add(entry);
        }

        JsonObject latest = new JsonObject();
        latest.add("release", manifestVersions.get(0).getAsJsonObject().get("id"));
        // The snapshot entry names the same first version as release, whatever its type, unlike
        // Mojang's manifest, where latest.snapshot names the newest snapshot.
        latest.add("snapshot", manifestVersions.get(0).getAsJsonObject().get("id"));
        JsonObject manifest = new JsonObject();
        manifest.add("latest", latest);
        manifest.add("versions", manifestVersions);
        https.put("/mc/game/version_manifest.json", bytes(manifest));
    }

    /**
     * Builds one "libraries" entry, and its jar from the "files" of the data: with a "url" base it
     * has only a name and that url; with "natives" (os -> classifier) one jar per classifier; else
     * downloads.artifact.
     */
    private static JsonObject library(JsonObject data, Map<String, byte[]> https) throws IOException {
        String name = data.get("name").getAsString();
        String[] parts = name.split(":");
        String path = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2];
        Map<String, byte[]> entries = new LinkedHashMap<>();
        data.getAsJsonObject("files").entrySet().forEach(f -> entries.put(f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));
        byte[] jar = zip(entries);

        JsonObject library = new JsonObject();
        library.addProperty("name", name);
        JsonObject downloads = new JsonObject();
        if (data.has("url")) {
            library.addProperty("url", data.get("url").getAsString());
            https.put(URI.create(data.get("url").getAsString() + path + ".jar").getPath(), jar);
            return library;
        } else if (data.has("natives")) {
            JsonObject classifiers = new JsonObject();
            for (Map.Entry<String, JsonElement> os : data.getAsJsonObject("natives").entrySet()) {
                String classifier = os.getValue().getAsString();
                classifiers.add(classifier, artifact(https, path + "-" + classifier + ".jar", jar));
            }
            library.add("natives", data.get("natives"));
            downloads.add("classifiers", classifiers);
        } else {
            downloads.add("artifact", artifact(https, path + ".jar", jar));
        }
        library.add("downloads", downloads);
        return library;
    }

    private static JsonObject artifact(Map<String, byte[]> https, String path, byte[] content) {
        JsonObject artifact = file(https, LIBRARIES + path, content);
        artifact.addProperty("path", path);
        return artifact;
    }

    /**
     * Serves the content at the URL's path, and describes it as {sha1, size, url}.
     */
    private static JsonObject file(Map<String, byte[]> files, String url, byte[] content) {
        files.put(URI.create(url).getPath(), content);
        JsonObject file = new JsonObject();
        file.addProperty("sha1", sha1(content));
        file.addProperty("size", content.length);
        file.addProperty("url", url);
        return file;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(entry.getKey());
                // A fixed time gives the same jar, and sha1, on every start.
                ze.setTime(0);
                zip.putNextEntry(ze);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
