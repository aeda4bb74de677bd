/*
 * Maps each directory kind to the file extension and MIME type its files use. Audio and video
 * share .mp4, and every other constant, including invalid, falls to .png.
 */
package com.talsatec.enums;

public enum Directory {
    invalid, visuals, profile, sketch, photo, audio, video, temp, stickers, thumb;

    public static final String EXTENSION_IMAGE = ".png";
    public static final String EXTENSION_MEDIA = ".mp4";
    public static final String MIME_TYPE_PLAIN = "text/plain";

    private static final String MIME_TYPE_IMAGE = "image/png";
    private static final String MIME_TYPE_AUDIO = "audio/mp4";
    /**
     * Video reports a generic binary type rather than a video type, while audio keeps audio/mp4.
     */
    private static final String MIME_TYPE_VIDEO = "binary/octet-stream";
    public static final Directory[] values = Directory.values();

    public String getExtension() {
        String res;
        switch (this) {
            case audio:
            case video:
                res = EXTENSION_MEDIA;
                break;
            // Covers every constant except audio and video, so temp, thumb, invalid and the rest
            // all get .png.
            default:
                res = EXTENSION_IMAGE;
                break;
        }
        return res;
    }

    public String getMimeType() {
        String res;
        switch (this) {
            case audio:
                res = MIME_TYPE_AUDIO;
                break;
            case video:
                res = MIME_TYPE_VIDEO;
                break;
            // Same fallback as getExtension: every constant other than audio and video reports
            // image/png.
            default:
                res = MIME_TYPE_IMAGE;
                break;
        }
        return res;
    }
}
