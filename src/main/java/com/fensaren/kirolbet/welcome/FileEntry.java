package com.fensaren.kirolbet.welcome;

import java.io.File;

/**
 * A cached banner image with the target it opens: destination 0 a url, 1 notifications, 2 the map.
 */
public class FileEntry {

    private final File file;
    private final String url;
    private final int destination;

    public FileEntry(File file, String url, int destination) {
        this.file = file;
        this.url = url;
        this.destination = destination;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    public int getDestination() {
        return destination;
    }
}
