package com.ellalor.file.models;

/**
 * Result of a storage analysis: per-category sizes in bytes, totals and free space in GB, for
 * internal storage and the SD card. Saved as JSON by StoreObjectPrefs.
 */
public class StoreObject {
    public double totalInternal;
    public double freeInternal;
    public long totalImageInternal;
    public long totalAudioInternal;
    public long totalVideoInternal;
    public long totalDocumentInternal;
    public long totalAppInternal;
    public long totalOthersInternal;

    public double totalSdcard;
    public double freeSdcard;
    public long totalImageSdcard;
    public long totalAudioSdcard;
    public long totalVideoSdcard;
    public long totalDocumentSdcard;
    public long totalAppSdcard;
    public long totalOthersSdcard;
}
