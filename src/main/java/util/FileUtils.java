/*
 * Thin java.io.File wrappers for listing, making directories, creating and recursively deleting
 * files, and copying files by byte stream. copyFile and copyFileByPath create the target's parent
 * directories and then send both streams to copyStream, which copies in 8 KB chunks and closes the
 * streams. Failures are mostly reported as false or null return values, with stack traces printed.
 */
package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Evaluated once when the class loads, so it reflects the external storage path at that
     * moment.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static File[] listFiles2(String path) {
        return new File(path).listFiles();
    }

    public static boolean isDirectory2(String path) {
        return new File(path).isDirectory();
    }

    public static void createDirectory(String path) {
        File dir = new File(path);

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns the new File only if parentDir is a directory and filepath did not exist and was
     * created. filepath is used as given and is not resolved against parentDir. An existing file
     * also yields null.
     */
    public static File createFile(File parentDir, String filepath) {
        File file = null;
        boolean result = false;

        if (parentDir.isDirectory()) {
            file = new File(filepath);

            if (!file.exists()) {
                try {
                    result = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (result) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Empties a directory depth-first before deleting it, because File.delete fails on a non-empty
     * directory. The return value reflects only the final delete of fileOrDir itself, so failures
     * deeper down show up as false there.
     */
    public static boolean deleteRecursive(File fileOrDir) {
        boolean result = false;
        if (fileOrDir.exists()) {
            if (fileOrDir.isDirectory()) {
                File[] files = fileOrDir.listFiles();

                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursive(file);
                    } else {
                        file.delete();
                    }
                }
            }

            result = fileOrDir.delete();
        }

        return result;
    }

    public static boolean copyFile(File sourceFile, File targetFile) {
        return copyFileByPath(sourceFile.getPath(), targetFile.getPath());
    }

    /**
     * Reads until read() returns -1 (end of stream) and writes only the bytes read each time.
     * Streams are closed only on the success path, after which the method returns true.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        boolean result = false;

        try {
            byte[] data = new byte[8192];
            int count = 0;

            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            outputStream.close();
            outputStream.close();

            inputStream.close();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A target path with no parent directory makes getParentFile() return null; the resulting
     * exception is caught and gives false.
     */
    public static boolean copyFileByPath(String sourceFilepath, String targetFilepath) {
        boolean result = false;

        try {
            if (!new File(targetFilepath).getParentFile().isDirectory()) {
                new File(targetFilepath).getParentFile().mkdirs();
            }

            result = copyStream(new FileInputStream(sourceFilepath),
                new FileOutputStream(targetFilepath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the app-specific external directory is unavailable, since
     * getExternalFilesDir then returns null and the dereference throws.
     */
    public final static String getExternalFilesPath(Context context) {
        String externalFilesPath = null;

        try {
            externalFilesPath = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
        }

        return externalFilesPath;
    }

    public final static String getInternalFilesPath(Context context) {
        String internalFilesPath = null;

        try {
            internalFilesPath = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
        }

        return internalFilesPath;
    }

}
