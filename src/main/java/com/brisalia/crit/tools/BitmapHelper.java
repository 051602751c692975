package com.brisalia.crit.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

public class BitmapHelper {

    /**
     * Decodes the file sampled down by powers of two while it stays larger than the box, then
     * scales it, keeping its proportions, so that it fits maxWidth x maxHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /**
     * Shows the image file a field value points at, sampled down to a thumbnail.
     */
    public static void setImageFromPath(ImageView view, String uri) {
        String path = Uri.parse(uri).getPath();
        if (path != null && new File(path).exists()) {
            view.setImageBitmap(decodeSampledBitmapFromFile(new File(path), 256, 256));
        }
    }
}
