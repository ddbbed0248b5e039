/*
 * Carries one video's display fields. The six-argument constructor takes raw media store text and
 * converts duration and size in place: formatDuration turns milliseconds into clock text, and
 * formatSize rewrites size from bytes to a unit string. resolvePath passes a Uri on to
 * FilePathResolver.
 */
package app.videocut;

import android.content.Context;
import android.net.Uri;

import app.database.FilePathResolver;

import java.util.Locale;

/**
 * One video as the lists and the cutter show it, with its duration and size formatted for display.
 */
public class MediaInfo {

    public String duration = "";
    public String name = "";
    /**
     * Unlike the other strings, dataPath has no default and stays null with the no-argument
     * constructor.
     */
    public String dataPath;
    public String size = "0B";
    public String resolution = "";
    public Uri uri;

    public MediaInfo() {
    }

    /**
     * Takes media store columns as text: duration in milliseconds (may be ""), size in bytes and a
     * resolution that may be null.
     */
    public MediaInfo(String name, Uri uri, String dataPath, String duration, String size, String resolution) {
        this.name = name;
        this.uri = uri;
        this.dataPath = dataPath;
        long ms = 0;
        // An empty or non-numeric duration leaves ms at 0, which formats as "00:00".
        try {
            ms = Long.parseLong(duration);
        } catch (NumberFormatException e) {
        }
        this.duration = formatDuration(ms);
        this.size = size;
        // formatSize works on the field, so size must be assigned before the call.
        formatSize();
        // A null resolution becomes "", so readers never see null here.
        this.resolution = resolution == null ? "" : resolution;
    }

    /**
     * Gives MM:SS, with hours in front from one hour on and milliseconds behind when there are
     * any, e.g. "01:02.500". ffmpeg reads the same text for -ss and -to. 0 gives "00:00".
     */
    public String formatDuration(long ms) {
        if (ms <= 0) {
            return "00:00";
        }
        long seconds = ms / 1000;
        // Minutes wrap at 60 because hours are added separately. For 3725000 ms, seconds = 3725,
        // giving "02:05" and then "01:02:05".
        String text = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
        if (seconds >= 3600) {
            text = String.format(Locale.US, "%02d:", seconds / 3600) + text;
        }
        // Milliseconds are shown only when non-zero: 61500 gives "01:01.500", while 4000 gives
        // "00:04".
        if (ms % 1000 != 0) {
            text += String.format(Locale.US, ".%03d", ms % 1000);
        }
        return text;
    }

    /**
     * Turns size, a byte count as text, into a short readable size, e.g. "2048" into "2.0KB". Text
     * that is not a number stays as it is.
     */
    public void formatSize() {
        long bytes;
        try {
            bytes = Long.parseLong(size);
        } catch (NumberFormatException e) {
            return;
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Sizes under 1024 bytes keep a whole number: 512 gives "512B".
        if (bytes < 1024) {
            size = bytes + "B";
            return;
        }
        double value = bytes / 1024.0;
        int unit = 0;
        // The loop divides by 1024 until the value drops below 1024 or TB is reached. 1572864
        // bytes is 1536.0 KB, then 1.5 MB, giving "1.5MB". Larger values stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        size = String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /**
     * The file path behind a Uri such as the camera app's result.
     */
    public String resolvePath(Context context, Uri uri) {
        return FilePathResolver.getPath(context, uri);
    }
}
