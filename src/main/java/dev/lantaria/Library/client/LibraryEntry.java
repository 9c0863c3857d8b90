package dev.lantaria.Library.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One entry of the library index.
 */
@Environment(EnvType.CLIENT)
public final class LibraryEntry {
    /**
     * Filled by Gson by field name, and any field absent from the JSON stays null. id keys
     * favorites, ratings and the preview and materials caches.
     */
    public String id;
    public String name;
    public String author;
    public String description;
    public String minecraftVersion;
    public String category;

    /** Primary preview image URL */
    public String previewUrl;

    /** Direct file download URL */
    public String downloadUrl;

    /** Actual file name including extension from JSON */
    public String fileName;

    /** Optional file type, used as the extension when fileName is missing */
    public String fileType;

    /** Optional source thread id */
    public String threadId;

    public String createdAt;
    public String updatedAt;

    /** Gallery image URLs */
    public List<String> gallery;
}
