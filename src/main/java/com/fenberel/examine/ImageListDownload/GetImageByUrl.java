package com.fenberel.examine.ImageListDownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and shows it in an ImageView.
 */
public class GetImageByUrl {

    public void setImage(final ImageView imageView, final String url, Context context) {
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream is = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                // Views are touched on the main thread only; a failed fetch leaves the view as it is.
                if (result != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(result);
                        }
                    });
                }
            }
        }).start();
    }
}
