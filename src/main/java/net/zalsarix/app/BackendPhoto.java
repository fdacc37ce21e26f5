/*
 * Uploads images through Backend's multipart path after shrinking any file wider or taller than
 * 2048 pixels into a copy in the app cache directory and swapping that copy into the caller's map.
 * Each file part gets a numbered JPEG name from a counter shared by all instances. Resized copies
 * are tracked until cleanCachedFiles deletes them, which the caller needs to invoke once the
 * upload is done. A reply counts as success only when it holds success true and a fileId, and that
 * id becomes the callback body.
 */
package net.zalsarix.app;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.google.common.collect.Multimap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.app.util.Log;

import okhttp3.Call;

import org.json.JSONObject;

public class BackendPhoto extends Backend {

    private static final String TAG = "BackendPhoto";

    private static final int IMAGE_MAX_SIZE = 2048;
    private static final int IMAGE_RESIZE_QUALITY = 90;

    private ArrayList<File> cachedFiles;
    /**
     * Static, so numbering continues across instances; each file part takes the next number, e.g.
     * the first two give Upload1_ and Upload2_ names followed by the build's VERSION_CODE, and
     * resetUploadNumber sets the next one.
     */
    private static int uploadNumber = 1;

    public BackendPhoto(final Context context) {
        super(context);
    }

    @Override
    protected String multipartFileName(File file) {
        String upload = "Upload"+uploadNumber+"_"+BuildConfig.VERSION_CODE+".jpg";
        uploadNumber++;
        return upload;
    }

    @Override
    protected String multipartMediaType(File file) {
        return "image/jpeg";
    }

    @Override
    public Call call(String actionUrl, final String method, final Multimap<String, String> params, final HashMap<String, File> data, final BackendCallback callback) {

        // resize bitmaps that are too big
        if (data != null) {
            for (String key : data.keySet()) {

                File file = data.get(key);
                if (file == null)
                    continue;

                // Bitmap dimensions
                int width = 0;
                int height = 0;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds only the header is read and no pixels are allocated;
                    // for a file the decoder cannot read the sizes come back as -1, so the check
                    // below fails and the original file is sent.
                    BitmapFactory.decodeFile(file.getPath(), options);
                    width = options.outWidth;
                    height = options.outHeight;

                } catch (Exception e) {
                    Log.e(TAG, "call, bitmap decode exception: "+e.getMessage());
                }

                // too big? resize
                if (width > IMAGE_MAX_SIZE || height > IMAGE_MAX_SIZE) {

                    Log.v(TAG, "call, bitmap too big ("+width+" x "+height+"), try to resize...");

                    File fileDst = new File(ctx.getCacheDir(), "resized_"+file.getName());
                    // A copy left from an earlier upload of a file with the same name is removed
                    // before the new one is written.
                    if (fileDst.isFile())
                        fileDst.delete();

                    if (Utils.writeResizedFileToFile(ctx, file, fileDst, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE, Utils.ScalingLogic.FIT, IMAGE_RESIZE_QUALITY, false)) {

                        // replace with resized file:
                        Log.v(TAG, "call, bitmap resized: "+fileDst.getPath());
                        // Replacing the value of an existing key is not a structural change, so
                        // the keySet loop goes on; the caller's map now points at the copy.
                        data.put(key, fileDst);

                        // need to delete this temp file later...
                        if (cachedFiles == null)
                            cachedFiles = new ArrayList<>();

                        cachedFiles.add(fileDst);

                    } else {
                        Log.v(TAG, "call, bitmap resize failed: "+file.getPath() +" => "+fileDst.getPath());
                    }

                } else {
                    Log.v(TAG, "call, bitmap size OK ("+width+" x "+height+"), do nothing, next");
                }
            }
        }

        return super.call(actionUrl, method, params, data, callback);
    }

    /**
     * Deletes each tracked copy that still exists; the list is not cleared, so a later call just
     * skips files already gone.
     */
    public void cleanCachedFiles() {

        if (cachedFiles == null) {
            Log.v(TAG, "cleanCachedFiles, nothing to clean");
            return;
        }

        for (File delete : cachedFiles) {
            if (delete == null)
                continue;
            if (delete.isFile()) {
                Log.v(TAG, "cleanCachedFiles, delete: " + delete.getPath());
                delete.delete();
            }
        }
    }

    @Override
    protected Object parseResponse(String data) throws Exception {

        Log.v(TAG, "parseResponse. response: " + data);

        JSONObject jObj = new JSONObject(data);

        if (jObj.toString().equals("{}"))
            throw new Exception("Empty json {}");

        if (!jObj.has("success"))
            throw new Exception("No success status");

        if (!jObj.getBoolean("success"))
            throw new Exception("Success == false");

        if (!jObj.has("fileId"))
            throw new Exception("No fileId");

        // Android's JSONObject.getString coerces the value, so a numeric fileId is also returned
        // as text.
        return jObj.getString("fileId");
    }

    static void resetUploadNumber(int n) {
        uploadNumber = n;
    }
}
