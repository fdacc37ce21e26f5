/*
 * Lets the user pick a gallery image or take a camera photo and then shows it downscaled and
 * upright in an image view. createChoserIntent collects every gallery and camera app into one
 * chooser and gives camera apps a temp file in the cache directory via FileProvider; it has to run
 * before onActivityResult, which falls back to that file when the result carries no data URI.
 * onActivityResult stores the chosen file path, and setBitmap decodes it to the view's size,
 * turning it per its EXIF orientation.
 */
package net.zalsarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zalsarix.app.util.Log;

class FormPhoto {

    private static final String TAG = "FormPhoto";
    /**
     * onActivityResult ignores every other request code, so the chooser must be started with this
     * code.
     */
    static final int SELECT_PHOTO_REQUEST = 1001;

    private final Context context;
    /**
     * Set only by a handled result and kept until a later one replaces it; setBitmap does nothing
     * while it is null.
     */
    private String selectedPhotoPath;
    /**
     * Output file handed to camera apps by the latest createChoserIntent.
     */
    private File cameraPhoto;

    FormPhoto(final Context context) {
        this.context = context;
    }

    Intent createChoserIntent() {

        Log.v(TAG, "createChoserIntent");

        List<Intent> intents = new ArrayList<>();

        // pick image
        Intent selectIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addIntentsToList(context, intents, selectIntent, null);

        // capture image
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new empty temp file is created each time the chooser is built; it is null when
        // creation fails, and then no camera entry is offered.
        File photo = getCaptureImageOutput();
        if (photo != null) {
            // The authority must match a FileProvider declared as "<package>.provider", otherwise
            // getUriForFile throws.
            Uri photoUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    photo);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            addIntentsToList(context, intents, photoIntent, photoUri);
            cameraPhoto = photo;
        }

        // no intents?
        if (intents.size() == 0) {
            return null;
        }

        // create choser
        Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), context.getString(R.string.titleSelectPhoto));
        // The last collected intent becomes the chooser's main target and the rest become extra
        // entries; camera intents are added last, e.g. with two gallery apps and one camera app
        // the camera is the main target.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));

        return chooserIntent;
    }

    /**
     * Returns true once it handled the result, even when no path was found, in which case the
     * earlier selection is kept; false tells the caller the result was not for this class.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        if (requestCode != SELECT_PHOTO_REQUEST)
            return false;

        if (resultCode != Activity.RESULT_OK)
            return false;

        String uri = getPickImageResultPath(data);
        Log.v(TAG, "onActivityResult. uri: " + uri);

        if (uri != null) {
            selectedPhotoPath = uri;
            Log.v(TAG, "onActivityResult. picUri: 1");
        } else {
            Log.v(TAG, "onActivityResult. picUri: 2");
        }

        return true;
    }

    String getSelectedPhotoPath() {
        return selectedPhotoPath;
    }

    private void addIntentsToList(Context context, List<Intent> intents, Intent intent, Uri uri) {
        // Each matching app gets an explicit copy of the intent, and camera apps are granted read
        // and write access to the output Uri so they can write the photo.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent intentCloned = new Intent(intent);
            intentCloned.setPackage(packageName);
            if (uri != null) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intents.add(intentCloned);
        }
    }

    private File getCaptureImageOutput() {
        File imageStorageDir = context.getCacheDir();
        String fileName = UUID.randomUUID().toString();
        File storageOutputFile = null;
        try {
            // createTempFile adds random digits after the UUID prefix and keeps the ".jpg" suffix,
            // so each call yields a distinct file.
            storageOutputFile = File.createTempFile(fileName, ".jpg", imageStorageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Log.v(TAG, "getCaptureImageOutput. file:" + storageOutputFile);
        return storageOutputFile;
    }

    private String getPickImageResultPath(final Intent data) {

        Log.v(TAG, "getPickImageResultPath. intent: " + data);

        // Gallery results carry a content Uri; a camera writing to EXTRA_OUTPUT may return no
        // data, so the camera file path is used instead.
        return data != null && data.getData() != null
                ? getRealPathFromURI(data.getData())
                : cameraPhoto.getAbsolutePath();
    }

    private Bitmap decodePhoto(String path, int w, int h) {

        Log.v(TAG, "decodeUri(), path: " + path + ", max_w: " + w + ", max_h: " + h);

        Bitmap bitmap;
        File f = null;

        // A view not yet laid out reports 0 width or height, so 300 pixels is used as the bound.
        int max_height = h != 0 ? h : 300;
        int max_width = w != 0 ? w : 300;

        if (path != null)
            f = new File(path);

        Log.v(TAG, "file: " + f);

        // org bitmap opts...
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This reads only the real size into opts; the bitmap is decoded below, scaled when needed.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        Log.v(TAG, "org image opts: " + opts);

        // scale opts zu hoch?
        if (opts.outHeight > max_height || opts.outWidth > max_width) {

            // Scale is the larger rounded ratio, e.g. 4000 x 3000 into 400 x 300 gives 10; the
            // decoder rounds inSampleSize down to a power of two, so 8 is used and the bitmap is
            // 500 x 375. A ratio under 1.5 rounds to 1 and decodes at full size.
            final int heightScale = Math.round((float) opts.outHeight / (float) max_height);
            final int widthScale = Math.round((float) opts.outWidth / (float) max_width);
            final int scale = Math.max(heightScale, widthScale);

            BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
            scaledOpts.inSampleSize = scale;
            scaledOpts.inDither = false;
            scaledOpts.inPurgeable = true;
            scaledOpts.inInputShareable = true;
            scaledOpts.inJustDecodeBounds = false;

            System.gc();
            bitmap = BitmapFactory.decodeFile(path, scaledOpts);

            Log.v(TAG, "scale: " + scale + ", width: " + opts.outWidth + ", height: " + opts.outHeight);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }

        // rotate...
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // check
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        int rotateAngle = 0;
        // A file without EXIF data or without the tag keeps ORIENTATION_NORMAL.
        String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        if (orientString != null) {
            orientation = Integer.parseInt(orientString);
        }
        // Only the three plain rotations set an angle; mirrored orientation values leave it at 0
        // and the bitmap is shown unrotated.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotateAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotateAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotateAngle = 270;

        // rotate?
        if (rotateAngle != 0) {

            Log.v(TAG, "rotate: " + rotateAngle);

            Matrix matrix = new Matrix();
            matrix.setRotate(rotateAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            // Filtering is on, so the rotated copy is smoothed; for 90 and 270 degrees width and
            // height swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // bitmap...
        return bitmap;
    }

    /**
     * Falls back to the Uri's own path when there is no cursor, no row or no DATA column.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = contentUri.getPath();
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // The MediaStore DATA column holds the file path; with no rows or no such column the
            // Uri's own path is kept.
            int idx = cursor.getCount() > 0 ? cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : -1;
            if (idx == -1) path = contentUri.getPath();
            else path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    /**
     * Shows the current selection; decoding runs on the calling thread, which must be the main
     * thread because the view is updated.
     */
    void setBitmap(AppCompatImageView imageView) {
        setBitmap(imageView, selectedPhotoPath);
    }

    private void setBitmap(AppCompatImageView imageView, final String imageUri) {

        Log.v(TAG, "setBitmap(), imageUri: " + imageUri);

        if (imageUri == null || imageView == null)
            return;

        try {

            // Any decode or rotation error is caught below and only logged, leaving the view's
            // current image in place.
            Bitmap bitmap = decodePhoto(imageUri, imageView.getWidth(), imageView.getHeight());
            imageView.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "decodeUri() (decode bitmap error)");
        }
    }
}
