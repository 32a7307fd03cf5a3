/*
 * Downloads one goods picture in the background behind a cancelable progress dialog and decodes it
 * downsampled to roughly thumbnail size. It then starts a HorizontalGoodScrollAdd task with the
 * bitmap, url, goods id and gallery. The url is the first argument to execute. setGoodId and
 * setMyGallery need to be called before the task finishes, since onPostExecute reads both fields
 * then; left unset, the id is 0 and the gallery null.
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


public class DownloadImageGood extends AsyncTask<String,Void,Bitmap> {
    ImageView bmImage;
    private int good_id;
    private Context context;
    private String host;
    private int user_id;
    String urldisplay;
    ProgressDialog progressDialog;
    /**
     * Stays null when the download or the decode fails, and is passed on as it is.
     */
    Bitmap mIcon11 = null;

    private View view;
    LinearLayout myGallery;

    public DownloadImageGood(Context context, View view){
        this.context = context;
        this.view = view;
        // The host and user id come from the same preferences file DownloadImageTask reads, with
        // defaults when missing.
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);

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
            // With this flag set only the size is read, into outWidth and outHeight.
            options.inJustDecodeBounds = true;
            // The whole picture is read into memory once, so the size pass and the real decode
            // share the same bytes.
            byte[] picture = DownloadImageTask.fetch(urldisplay);
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // Halves while both halves stay at least 140. For example, 1000x600 gives 500x300,
            // then 250x150, so inSampleSize is 4. For a small picture the loop does not run and
            // the sample size stays 1.
            while (width / 2 >= 140 && height / 2 >= 140) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // BitmapFactory returns null when the bytes are not a decodable image.
            mIcon11 = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        } catch (Exception e) {
            // Any failure is only logged, so the task still finishes, with a null bitmap.
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result){


        // Uses the field rather than result; both hold the same bitmap.
        HorizontalGoodScrollAdd goodScrollAdd = new HorizontalGoodScrollAdd(view, context, urldisplay, mIcon11, good_id,myGallery);
        goodScrollAdd.execute();






        // The dialog closes once the follow-up task is started, not when that task finishes.
        progressDialog.dismiss();

    }

    public void setGoodId(int goodId){

        good_id = goodId;
    }



    public void setMyGallery(LinearLayout gallery){

        myGallery = gallery;

    }
}
