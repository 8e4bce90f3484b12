/*
 * Constant lists of file name endings, one array per kind of file; where both cases are wanted,
 * each spelling is listed separately.
 */
package com.ellalor.file.controller.fileops;

/**
 * File name endings by kind, matched with endsWith.
 */
public class ArchiveExtensions {
    /** Archives the app can extract (java.util.zip). */
    public static final String[] EXTENSIONS = {".zip", ".ZIP"};
    /**
     * Wider than EXTENSIONS: it also names .rar, .7z, .tar and .gz, so a name listed here may not
     * be one EXTENSIONS accepts.
     */
    public static final String[] COMPRESS_EXTENSIONS = {".zip", ".rar", ".7z", ".tar", ".gz", ".ZIP", ".RAR", ".7Z"};
    public static final String[] DOCUMENT_EXTENSIONS = {".doc", ".docx", ".pdf", ".txt", ".xml", ".xls", ".xlsx", ".ppt", ".pptx"};
    public static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".PNG", ".JPG", ".JPEG", ".GIF"};
    public static final String[] VIDEO_EXTENSIONS = {".ts", ".3gp", ".wmv", ".mkv", ".mp4", ".mov", ".MP4", ".MKV", ".MOV"};
    public static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".aac", ".amr", ".ogg", ".flac", ".m4a", ".wma", ".MP3", ".M4A"};
}
