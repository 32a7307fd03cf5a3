/*
 * Downloads one picture in the background behind a cancelable progress dialog and sends it to one
 * of two places chosen by FILE_DOCUMENT_ID. Above 0, the picture is downsampled and handed with
 * its url, id and any note id to a HorizontalScrollAdd task. Otherwise it is shown at full size,
 * stretched, in the view's fullScreenImage. fetch, also used by DownloadImageGood, reads a url
 * fully into memory so the same bytes can be decoded twice. putNote must be called before the task
 * finishes for the note id to be passed on.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    String urldisplay;
    ProgressDialog progressDialog;
    Bitmap mIcon11 = null;
    Context context;
    View view;
    String host;
    int user_id;
    /**
     * Above 0 selects the gallery path; 0 or below shows the picture full screen.
     */
    int FILE_DOCUMENT_ID = 0;
    /**
     * 0 means no note, and then none is passed to HorizontalScrollAdd.
     */
    int note_id = 0;
    LinearLayout myGallery;




    public DownloadImageTask(Context con, View view, int FILE_DOCUMENT_ID, LinearLayout myGallery) {
        this.context = con;
        this.view = view;


        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        this.FILE_DOCUMENT_ID = FILE_DOCUMENT_ID;
        // The gallery is used only on the gallery path.
        this.myGallery = myGallery;
    }

    public void putNote(int note_id) {
        this.note_id = note_id;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(context.getResources().getString(R.string.loading_picture));
        progressDialog.setTitle(context.getString(R.string.please_wait));
        progressDialog.setCancelable(true);


        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setIndeterminate(true);

        progressDialog.show();
    }


    protected Bitmap doInBackground(String... urls) {
        urldisplay = urls[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            byte[] picture = fetch(urldisplay);
            // Only a gallery picture (FILE_DOCUMENT_ID above 0) has its size read first, so only
            // it is downsampled; a picture shown full screen keeps its size (the bounds stay 0).
            if (FILE_DOCUMENT_ID > 0) {
                BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            }

            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // Same halving as in DownloadImageGood: a 560x280 image gives sample size 2.
            while (width / 2 >= 140 && height / 2 >= 140) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // BitmapFactory returns null when the bytes cannot be decoded, and that null is what
            // onPostExecute receives.
            mIcon11 = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        } catch (Exception e) {
            // getMessage can be null, so it is turned into a string before Log.e gets it.
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return mIcon11;
    }

    /**
     * The whole content at url, so that a picture's size and the picture itself are decoded from
     * one download.
     */
    static byte[] fetch(String url) throws IOException {
        // Network and read errors come out as IOException, which doInBackground catches and logs.
        InputStream in = (InputStream) new URL(url).getContent();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    /**
     * Both branches use the bitmap from doInBackground; on failure it is null.
     */
    protected void onPostExecute(Bitmap result) {


        if (FILE_DOCUMENT_ID > 0) {

            Log.v("toStringggStart", "" + note_id);

            HorizontalScrollAdd horizontalScrollAdd = new HorizontalScrollAdd(view, context, myGallery, mIcon11, urldisplay, FILE_DOCUMENT_ID);

            // A note id is passed only when putNote set a non-zero one.
            if (note_id != 0) {
                horizontalScrollAdd.putNote(note_id);
            }


            horizontalScrollAdd.execute();

        } else {

            // A null bitmap here leaves the full-screen view empty.
            ImageView draw_image = (ImageView) view.findViewById(R.id.fullScreenImage);
            draw_image.setImageBitmap(result);
            draw_image.setScaleType(ImageView.ScaleType.FIT_XY);

        }

        // Dismissed on both paths; on the gallery path this happens right after that task is
        // started.
        progressDialog.dismiss();

    }


}
