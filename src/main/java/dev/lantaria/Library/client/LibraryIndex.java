/*
 * Holds the parsed library index: a format version, an update stamp and the list of entries.
 */
package dev.lantaria.Library.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Root library index wrapper:
 * { version, updatedAt, schematics: [...] }
 */
@Environment(EnvType.CLIENT)
public final class LibraryIndex {
    public int version;
    public String updatedAt;
    /**
     * Starts empty, and fetchIndex also replaces a null list.
     */
    public List<LibraryEntry> schematics = new ArrayList<>();
}
