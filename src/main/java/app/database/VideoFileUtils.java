/*
 * Builds output paths and moves finished files. getOutputDirectory gives a base that ends with a
 * separator. buildUniqueOutputPath adds the app folder and a name not yet taken on disk. moveFile
 * puts a temporary file at such a path. The path is only chosen here; neither the folder nor the
 * file is created.
 */
package app.database;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its output and how it names and moves the files.
 */
public class VideoFileUtils {

    /**
     * The app folder inside an output directory; the same name as the string resource
     * folder_name, which the screens append themselves.
     */
    static final String APP_FOLDER = "ReverseVideos";

    /**
     * The base folder of the app's output, ending with a separator.
     */
    public static String getOutputDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * A path in outputDir's app folder named after the input file and the tag, e.g.
     * "<outputDir>ReverseVideos/clip_rev.mp4", numbered "clip_rev_1.mp4" and on while a file of
     * that name exists.
     */
    public static String buildUniqueOutputPath(String inputPath, String extension, String tag, String outputDir) {
        // Only the last name segment is kept, so the input's directory never reaches the output.
        String name = new File(inputPath).getName();
        int dot = name.lastIndexOf('.');
        // Using dot > 0 keeps names that start with a dot whole: ".mp4" stays ".mp4", while
        // "clip.mov" becomes "clip".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        if (tag != null) {
            name = name + "_" + tag;
        }
        // outputDir is joined by plain concatenation, so it must end with a separator, as
        // getOutputDirectory's result does.
        File folder = new File(outputDir + APP_FOLDER);
        File file = new File(folder, name + "." + extension);
        // Numbering starts at 1 and stops at the first free name. With clip_rev.mp4 and
        // clip_rev_1.mp4 both present, the result is clip_rev_2.mp4.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + "." + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Renames the file, or copies it and deletes the original where a rename can't cross file
     * systems. A file already at the target is replaced.
     */
    public static boolean moveFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.exists()) {
            return false;
        }
        // Clearing the target first means the rename and the copy both start with no file there.
        target.delete();
        if (source.renameTo(target)) {
            return true;
        }
        // The fallback copies in 64 KiB blocks, and try-with-resources closes both streams before
        // the source is deleted.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failed copy removes the partial target, and the source is left in place.
            target.delete();
            return false;
        }
        // The result is whether the source could be deleted. If that fails, the copy stays at the
        // target and the source remains too.
        return source.delete();
    }
}
