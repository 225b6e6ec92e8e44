package ru.ralsalix.launcher.clients.serialization;

/**
 * A file that can be downloaded.
 */
public interface Downloadable {
    /**
     * @return name of file
     */
    String getName();

    /**
     * @return size in bytes
     */
    double getSize();

    /**
     * @return SHA-1 hash
     */
    String getHash();

    /**
     * @return preferable path
     */
    String getPath();

    /**
     * @return url of file
     */
    String getURL();
}
