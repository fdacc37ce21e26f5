package net.zalsarix.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

import net.zalsarix.app.util.Log;

@SuppressWarnings("all")
public class Utils
{
    private static final String     TAG = Utils.class.getSimpleName();

    public enum ScalingLogic { CROP, FIT }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger( 1 );

    /***********************************************************************************************
     * STATIC METHODS
     **********************************************************************************************/

    public static int generateViewId()
    {
        // Below API 17 the platform has no View.generateViewId(), so IDs come from a local counter
        // in the same range. The compareAndSet retry loop lets several threads get distinct IDs
        // without a lock.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            for ( ;; )
            {
                final int result = sNextGeneratedId.get();
                // keep generated IDs within 0x00FFFFFF
                int newValue = result + 1;
                // IDs are kept at or below 0x00FFFFFF. After 0x00FFFFFF is handed out, the counter
                // wraps to 1 and earlier IDs can repeat.
                if ( newValue > 0x00FFFFFF )
                {
                    // Zero is never returned, because View.NO_ID is -1 and 0 is not a usable view
                    // ID either.
                    newValue = 1; // Roll over to 1, not 0.
                }
                // If another thread changed the counter since get(), this fails and the loop
                // retries with the fresh value.
                if ( sNextGeneratedId.compareAndSet( result, newValue ) )
                {
                    return result;
                }
            }
        }
        else
        {
            return View.generateViewId();
        }
    }

    private static final String[] units = {"B", "kB", "MB", "GB", "TB"};

    public static String readableFileSize( long size )
    {
        // Zero and negative sizes return "0" with no unit, because log10 is undefined for them.
        if ( size <= 0 ) return "0";
        // The integer part of log base 1024 picks the unit. For example, 1536 bytes gives 1.05, so
        // the group is 1 and the result is "1.5 kB". Values of 1024^5 or more would index past
        // "TB".
        int digitGroups = (int)( Math.log10( size ) / Math.log10( 1024 ) );
        return new DecimalFormat( "#,##0.#" ).format( size / Math.pow( 1024, digitGroups ) ) + " " + units[ digitGroups ];
    }

    public static String getRealPathFromURI( Context context, Uri contentUri )
    {
        String filePath = contentUri.getPath();
        Cursor cursor = context.getContentResolver().query( contentUri, null, null, null, null );
        if ( cursor != null )
        {
            // An empty cursor has no row to read, so it falls back to the Uri's path.
            cursor.moveToFirst();
            int columnIndex = cursor.getCount() > 0 ? cursor.getColumnIndex( MediaStore.Images.Media.DATA ) : -1;
            if ( columnIndex == -1 )
                filePath = contentUri.getPath();
            else
                filePath = cursor.getString( columnIndex );
            cursor.close();
        }
        return filePath;
    }

    /*
     * Decodes the source image file, scales it to the requested destination
     * dimensions using the given scaling logic, optionally corrects its rotation,
     * and writes it as JPEG to the target file.
     *
     * @param context the application context
     * @param source the image file to decode
     * @param target the file to write the result to
     * @param dstWidth width of destination area
     * @param dstHeight height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @param quality JPEG compression quality
     * @param fixRotation whether to correct the rotation from EXIF data
     * @return true if the resized image was written
     */
    public static boolean writeResizedFileToFile( Context context, File source, File target, int dstWidth, int dstHeight, ScalingLogic scalingLogic, int quality, boolean fixRotation )
    {
        Log.v( TAG, "writeResizedBitmapToFile" );
        Uri sourceUri = Uri.fromFile( source );
        Bitmap bitmap = getResizedBitmapFromUri( context, sourceUri, dstWidth, dstHeight, scalingLogic, fixRotation );
        if ( bitmap != null )
        {
            return writeBitmapToFile( bitmap, target, quality );
        }
        else
        {
            return false;
        }
    }

    /**
     * The image is decoded with subsampling first and then drawn at exactly the target size, so a
     * large source never has to be held at full resolution. Returns null for a null URI or an
     * undecodable image.
     */
    public static Bitmap getResizedBitmapFromUri( Context context, Uri imageUri, int dstWidth, int dstHeight, ScalingLogic scalingLogic, boolean fixRotation )
    {
        Log.v( TAG, "getResizedBitmapFromUri, uri: " + imageUri + ", " + dstWidth + " x " + dstHeight + ", logic: " + scalingLogic );
        if ( imageUri == null )
        {
            return null;
        }
        Bitmap unscaledBitmap = decodeUri( context, imageUri, dstWidth, dstHeight, scalingLogic );
        if ( unscaledBitmap == null )
        {
            Log.v( TAG, "getResizedBitmapFromUri, bitmap is null, cancel" );
            return null;
        }
        Bitmap scaledBitmap = createScaledBitmap( unscaledBitmap, dstWidth, dstHeight, scalingLogic );
        // The intermediate bitmap is freed at once, because it can be much larger than the result.
        unscaledBitmap.recycle();
        if ( fixRotation )
        {
            // EXIF orientation is read from the file path, so rotation is applied only after
            // scaling. The result is then rotated, and for 90 or 270 degrees its width and height
            // swap.
            String imagePath = getRealPathFromURI( context, imageUri );
            return correctRotation( imagePath, scaledBitmap );
        }
        else
        {
            return scaledBitmap;
        }
    }

    public static boolean writeBitmapToFile( Bitmap bitmap, File target, int quality )
    {
        Log.v( TAG, "writeBitmapToFile, target: " + target + ", quality: " + quality );
        // The stream is closed on every path; a failed compress returns false.
        try ( FileOutputStream fos = new FileOutputStream( target ) )
        {
            if ( !bitmap.compress( Bitmap.CompressFormat.JPEG, quality, fos ) )
                return false;
            fos.flush();
            fos.close();
        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static Bitmap decodeUri( Context context, Uri imageUri, int dstWidth, int dstHeight, ScalingLogic scalingLogic )
    {
        Bitmap unscaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. The stream must be opened again for the real
        // decode, because the first one has been consumed; each stream is closed after its pass.
        options.inJustDecodeBounds = true;
        try
        {
            try ( InputStream bounds = context.getContentResolver().openInputStream( imageUri ) )
            {
                BitmapFactory.decodeStream( bounds, null, options );
            }
            // A size below 1 means BitmapFactory could not parse the header, so the URI is not a
            // readable image.
            if ( options.outWidth < 1 || options.outHeight < 1 )
            {
                Log.v( TAG, "decodeUri, incorrect image size, uri: " + imageUri + ", " + options.outWidth + "x" + options.outHeight + ", cancel" );
                return null;
            }
            options.inJustDecodeBounds = false;
            // The sample size is computed from the source and target sizes, so the decoded bitmap
            // stays at least as large as the target on the side that matters.
            options.inSampleSize = calculateSampleSize( options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic );
            Log.v( TAG, "decodeUri, uri: " + imageUri + ", " + options.outWidth + "x" + options.outHeight + " => " + dstWidth + "x" + dstHeight + ", sample: " + options.inSampleSize );
            try ( InputStream in = context.getContentResolver().openInputStream( imageUri ) )
            {
                unscaledBitmap = BitmapFactory.decodeStream( in, null, options );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return unscaledBitmap;
    }

    /**
     * Integer division rounds down, so the decoded image never ends up smaller than the target on
     * the limiting side. BitmapFactory treats values of 1 or less as no subsampling. For FIT,
     * 4000x3000 into 1000x1000 gives 4000/1000 = 4. For CROP, the same input gives 3000/1000 = 3,
     * because the shorter side must still cover the target.
     */
    private static int calculateSampleSize( int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic )
    {
        if ( scalingLogic == ScalingLogic.FIT )
        {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if ( srcAspect > dstAspect )
            {
                return srcWidth / dstWidth;
            }
            else
            {
                return srcHeight / dstHeight;
            }
        }
        else
        {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if ( srcAspect > dstAspect )
            {
                return srcHeight / dstHeight;
            }
            else
            {
                return srcWidth / dstWidth;
            }
        }
    }

    /*
     * Utility function for creating a scaled version of an existing bitmap
     *
     * @param unscaledBitmap Bitmap to scale
     * @param dstWidth Wanted width of destination bitmap
     * @param dstHeight Wanted height of destination bitmap
     * @param scalingLogic Logic to use to avoid image stretching
     * @return New scaled bitmap object
     */
    public static Bitmap createScaledBitmap( Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic )
    {
        long time = System.currentTimeMillis();
        Rect srcRect = calculateSrcRect( unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic );
        Rect dstRect = calculateDstRect( unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic );
        // The output always has the size of dstRect. With FIT this can be smaller than requested
        // on one axis.
        Bitmap scaledBitmap = Bitmap.createBitmap( dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( scaledBitmap );
        // FILTER_BITMAP_FLAG makes downscaling use bilinear filtering rather than nearest pixel.
        canvas.drawBitmap( unscaledBitmap, srcRect, dstRect, new Paint( Paint.FILTER_BITMAP_FLAG ) );
        long time1 = System.currentTimeMillis();
        Log.v( TAG, "createScaledBitmap, size: " + unscaledBitmap.getWidth() + "x" + unscaledBitmap.getHeight() + " => " + dstWidth + "x" + dstHeight + " (" + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight() + "), time: " + (time1 - time) + " ms" );
        return scaledBitmap;
    }

    /*
     * ScalingLogic defines how scaling should be carried
     * out if source and destination image has different aspect ratio.
     * CROP: Scales the image the minimum amount
     * while making sure that at least one of the two dimensions fit
     * inside the requested destination area. Parts of the source image
     * will be cropped to realize this. FIT: Scales the image the
     * minimum amount while making sure both dimensions fit inside the
     * requested destination area. The resulting destination dimensions
     * might be adjusted to a smaller size than requested.
     */
    private static Rect calculateSrcRect( int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic )
    {
        if ( scalingLogic == ScalingLogic.CROP )
        {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            // CROP takes a centered region of the source with the target's aspect ratio. For
            // example, 4000x3000 into 1000x1000 gives a 3000-wide region starting at x=500.
            if ( srcAspect > dstAspect )
            {
                final int srcRectWidth = (int) ( srcHeight * dstAspect );
                final int srcRectLeft = ( srcWidth - srcRectWidth ) / 2;
                return new Rect( srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight );
            }
            else
            {
                final int srcRectHeight = (int) ( srcWidth / dstAspect );
                final int scrRectTop = ( srcHeight - srcRectHeight ) / 2;
                return new Rect( 0, scrRectTop, srcWidth, scrRectTop + srcRectHeight );
            }
        }
        else
        {
            return new Rect( 0, 0, srcWidth, srcHeight );
        }
    }

    private static Rect calculateDstRect( int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic )
    {
        if ( scalingLogic == ScalingLogic.FIT )
        {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if ( srcAspect > dstAspect )
            {
                // FIT keeps the source aspect ratio and shrinks the free axis. For example,
                // 4000x3000 into 1000x1000 gives 1000x750.
                return new Rect( 0, 0, dstWidth, (int) ( dstWidth / srcAspect ) );
            }
            else
            {
                return new Rect( 0, 0, (int) ( dstHeight * srcAspect ), dstHeight );
            }
        }
        else
        {
            return new Rect( 0, 0, dstWidth, dstHeight );
        }
    }

    private static Bitmap correctRotation( String path, Bitmap bitmapWithWrongRotation )
    {
        Log.v( TAG, "correctRotation, path: " + path );
        int degree = 0;
        ExifInterface exif;
        try
        {
            exif = new ExifInterface( path );
            int rotation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            // Only pure rotations are handled. Mirrored or transposed orientations stay at 0
            // degrees and are left untouched.
            switch ( rotation )
            {
                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
            }
        }
        catch ( IOException ex )
        {
            Log.e( TAG, "EXIF IO Error" );
            return bitmapWithWrongRotation;
        }

        if ( degree == 0 )
        {
            Log.v( TAG, "correctRotation, NO NEED" );
            return bitmapWithWrongRotation;
        }

        int width = bitmapWithWrongRotation.getWidth();
        int height = bitmapWithWrongRotation.getHeight();
        Log.v( TAG, "correctRotation, rotate degree: " + degree + ", size: " + width + " x " + height );
        Matrix matrix = new Matrix();
        matrix.preRotate( degree );
        // If the rotation produces a new bitmap, the rotated input is not recycled here.
        return Bitmap.createBitmap( bitmapWithWrongRotation, 0, 0, width, height, matrix, false );
    }
}
