/*
 * Helpers for files and simple HTTP fetches: formatting byte counts, copying files through
 * channels, saving a URL or local path to a file, reading a URL into a string, resolving an app's
 * data directory or a content URI's path, deleting or sizing directory trees, and reading or
 * writing whole byte arrays. The network methods build a GET request on the client from
 * Backend.getClient() and run it synchronously, so they block the calling thread until the
 * response arrives. The copy, download and lookup methods report failure by logging and returning
 * false or null instead of throwing, while writeBytesToFile and readBytesFromFile let IOException
 * reach the caller.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import net.zalsarix.app.App;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HFileSystem {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "HFileSystem";


    public static String readableFileSize(long fileSize) {
        // Zero and negative sizes skip the logarithm and print 0 MB; this includes the -1 that an
        // unknown content length reports.
        if(fileSize <= 0) return "0 MB";
        String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The exponent is the floor of the size's logarithm in base 1024, which picks the unit:
        // 1536 gives 1.058, so 1, and prints 1.5 kB, while 1000 gives 0 and prints 1,000 B.
        int digitGroups = (int) (Math.log10(fileSize)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(fileSize/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * Copies the whole source into dest, replacing any existing content, with one channel transfer
     * from position 0 for the source's size. It returns true once that transfer completes and
     * false if opening a stream or transferring throws.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean copyFile(final File source, final File dest) {
        Log.v(TAG, "copyFile, source: " + source + ", dest: " + dest);
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            Log.v(TAG, "copyFile, bytes: " + readableFileSize(outputChannel.transferFrom(inputChannel, 0, inputChannel.size())));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyFile, Exception: " + e.getMessage());
        } finally {
            // Both channels are closed whether the copy succeeded or not; a close error is only
            // logged and does not change the value already chosen for return.
            try {
                if(inputChannel != null)
                    inputChannel.close();
                if(outputChannel != null)
                    outputChannel.close();
            } catch(IOException e) {
                Log.e(TAG, "copyFile, IOException: " + e.getMessage());
            }
        }
        return false;
    }


    public static boolean saveFileFromUrl(String url, File localFile) {
        Log.v(TAG, "saveFileFromUrl, " + url + " => " + localFile + " ...");
        if(url == null || "".equals(url) || localFile == null) {
            Log.e(TAG, "saveFileFromUrl, bad input");
            return false;
        } else if(url.startsWith("file://") || url.startsWith("/")) {
            File inputFile = new File(url.replace("file://", ""));
            if(!inputFile.isFile())
                return false;
            return copyFile(inputFile, localFile);
        } else if(!url.startsWith("http")) {
            Log.e(TAG, "saveFileFromUrl, bad protocol: " + url);
            return false;
        } else {
            Call call = Backend.getClient().newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build());
            // The try closes the response, and with it the connection, on every return path,
            // including when an exception is thrown.
            try (Response response = call.execute()) {
                if(response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if(responseBody == null) {
                        Log.e(TAG, "saveFileFromUrl, body is null");
                        return false;
                    }
                    // contentLength is -1 when the server sends no length, so it is used only in
                    // the log line below.
                    int count; long downloaded = 0, targetSize = responseBody.contentLength();
                    byte data[] = new byte[8192];
                    Log.v(TAG, "saveFileFromUrl, targetSize: " + readableFileSize(targetSize));
                    InputStream input = responseBody.byteStream();

                    // Opening the stream creates or truncates localFile. The body is then copied
                    // in 8 KB chunks until read returns -1, and the bytes are counted along the
                    // way.
                    try (OutputStream output = new FileOutputStream(localFile)) {
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count); // write
                            downloaded += count;
                        }

                        output.flush();
                        output.close();
                    }

                    // An empty body counts as a failure even though the request succeeded, and the
                    // empty file created above stays on disk.
                    if(downloaded == 0) {
                        Log.e(TAG, "saveFileFromUrl, downloaded = 0");
                        return false;
                    }

                    return true;
                } else {
                    Log.e(TAG, "saveFileFromUrl, response NOT successful, code: " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, "saveFileFromUrl, request Exception: " + e.getMessage());
            }
        }
        return false;
    }


    /**
     * Reads the body as a string with the same synchronous GET as saveFileFromUrl. It returns null
     * for an empty URL, a non-success status, a missing body or any exception.
     */
    public static String getStringFromUrl(final String url) {
        Log.v(TAG, "getStringFromUrl: " + url);
        if(url == null || "".equals(url)) {
            Log.e(TAG, "getStringFromUrl, bad url");
            return null;
        }
        Call call = Backend.getClient().newCall(new Request.Builder()
                .url(url)
                .get()
                .build());
        try (Response response = call.execute()) {
            if(response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                // string() must run inside the try, because the body cannot be read once the
                // response is closed.
                return responseBody == null ? null : responseBody.string();
            } else {
                Log.e(TAG, "getStringFromUrl, response NOT successful, code: " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "getStringFromUrl, request Exception: " + e.getMessage());
        }
        return null;
    }


    /**
     * Returns the data directory of the named installed package, or null when the package manager
     * has no package by that name.
     */
    public static String getPackageDataDir(Context ctx, String packageName) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageDataDir, PackageManager.NameNotFoundException: " + e.getMessage());
        }
        return null;
    }


    /**
     * Maps a content URI to a file path by reading the _data column of the first row. When there
     * is no cursor, no row or no such column, it falls back to the URI's own path.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = App.getAppContext().getContentResolver().query( contentUri,
                null,       // Which columns to return (all columns)
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause (default)
        String picturePath = contentUri.getPath();
        // An empty cursor has no row to read, so it falls back to the URI's path too.
        if(cursor != null)
            cursor.moveToFirst();
        int idx = -1;
        if(cursor != null && cursor.getCount() > 0)
            idx = cursor.getColumnIndex("_data");
        // idx stays -1 for a missing cursor or an empty result, and getColumnIndex also gives -1
        // when the column is absent; all three cases use the URI path.
        if(idx == -1) {
            picturePath = contentUri.getPath();
        } else {
            if(cursor != null)
                picturePath = cursor.getString(idx);
        }
        // The cursor is closed only after its value has been read, because getString cannot be
        // used on a closed cursor.
        if(cursor != null)
            cursor.close();
        return picturePath;
    }


    /**
     * Deletes all files and folders in a directory
     * Does NOT remove the directory itself
     *
     * @param path -
     */
    public static void deleteDirContent(String path) {
        if(path == null) return;
        File f = new File(path);
        if(!f.exists()) {
            Log.v(TAG, "deleteDirContent NOT EXIST: " + path);
            return;
        }
        Log.v(TAG, "deleteDirContent: " + path);
        // listFiles returns null for an unreadable directory, which is then skipped.
        File[] children = f.listFiles();
        // A path that names a plain file is left untouched, since only a directory's children are
        // removed.
        if(f.isDirectory() && children != null) {
            for(File child : children) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
    }


    /**
     * Deletes folder AND content
     *
     * @param path -
     */
    private static void deleteRecursive(String path) {
        if(path == null) return;
        File f = new File(path);
        if(!f.exists()) {
            Log.v(TAG, "deleteRecursive NOT EXIST: " + path);
            return;
        }
        Log.v(TAG, "deleteRecursive: " + path);
        File[] children = f.listFiles();
        // Children are removed first because File.delete fails on a directory that still has
        // entries.
        if(f.isDirectory() && children != null) {
            for(File child : children) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
        // The result of delete is ignored, so an entry that cannot be removed stays in place and
        // no error is reported.
        f.delete();
    }


    /**
     * Takes a path on the local filesystem and return size in bytes (recursive)
     */
    public static long directorySize(String path) {
        Log.v(TAG, "directorySize: " + path);
        File f = new File(path);
        // A plain file returns its own length. A directory sums its files and recurses into its
        // subdirectories, so files of 100 and 200 bytes plus a subfolder holding 50 bytes give
        // 350.
        if(f.isFile())
            return f.length();
        long size = 0;
        // A missing path, an unreadable directory and an empty directory all contribute 0.
        if(f.listFiles() == null)
            return 0;
        if(f.listFiles().length == 0)
            return 0;
        for (File file : f.listFiles()) {
            size += file.isFile() ? file.length() : directorySize(file.getPath());
        }
        return size;
    }


    /**
     * Replaces the file's content with data, since the stream opens without append. A write or
     * flush error reaches the caller as an IOException.
     */
    public static void writeBytesToFile(File output, byte[] data)
            throws IOException {
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
        } finally {
            // A failed final write is thrown by the flush above; only close errors are swallowed.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Reads the whole file into one array sized from its length. It throws IOException when the
     * file is longer than an int can index, or when it ends before that many bytes arrive.
     */
    public static byte[] readBytesFromFile(File input) throws IOException {
        try (InputStream is = new FileInputStream(input)) {

            long len = input.length();

            // Array sizes are int, so a 3 GB file of about 3.2 billion bytes exceeds 2,147,483,647
            // and is refused.
            if (len > Integer.MAX_VALUE) {
                throw new IOException("Could not completely read file " + input.getName() +
                        " as it is too long (" + len + " bytes, max supported " + Integer.MAX_VALUE + ")");
            }

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) len];

            // Read in the bytes
            int offset = 0;
            int numRead;
            // read may return fewer bytes than requested, so the loop advances offset until the
            // array is full or read returns -1 at end of file.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                // The try closes the stream when this is thrown.
                throw new IOException("Could not completely read file " + input.getName());
            }

            // Close the input stream and return bytes
            is.close();
            return bytes;
        }
    }
}
