/*
 * Downloads an image from the URL given as the first task argument, scales it down by a power of
 * two toward a 140-pixel target, and hands the bitmap to the SignaturePad given to the
 * constructor. onPreExecute shows a non-cancelable, indeterminate dialog on the UI thread.
 * doInBackground fetches the bytes through DownloadImageTask.fetch and decodes them twice: first
 * only the bounds, then the pixels. onPostExecute passes the result to the pad and dismisses the
 * dialog. When the fetch or decode throws, the bitmap stays null, and that null is what the pad
 * receives.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;


import lv.bravinia.norgate.norgatebasic.views.SignaturePad;

public class DownloadSignature  extends AsyncTask<String, Void, Bitmap> {
    Context context;
    ProgressDialog progressDialog;
    /**
     * Holds the decoded result; it stays null when anything in the try block throws, and
     * doInBackground returns it either way.
     */
    Bitmap bmp = null;
    SignaturePad signaturePad;

    public DownloadSignature(Context context, SignaturePad signaturePad) {
        this.context = context;
        this.signaturePad = signaturePad;
    }


    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params[0];
        Log.v("urlDisplay", params[0]);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            byte[] picture = DownloadImageTask.fetch(url);
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

            // Calculate inSampleSize
            int reqWidth = 140;
            int reqHeight = 140;

            // The bounds decode above has filled outWidth and outHeight on these options.
            final int width = options.outWidth;

            final int height = options.outHeight;

            // The sample size doubles as long as halving both sides still leaves each at least
            // 140. Example: 1000x600 halves to 500x300 (sample 2), then to 250x150 (sample 4); the
            // next halving would give 125x75, which is below 140, so the loop stops there. An
            // image under 280 on either side keeps sample 1.
            int inSampleSize = 1;

            int reqWidth1 = width;
            int reqHeight1 = height;

            while (((reqWidth1 / 2) >= reqWidth) && ((reqHeight1 / 2) >= reqHeight)) {
                reqWidth1 /= 2;
                reqHeight1 /= 2;
                inSampleSize *= 2;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;

            bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

        } catch (Exception e) {
            // getMessage() can be null, so it goes through String.valueOf before Log.e.
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread, so the pad can be touched here; result is null after a failed
        // download.
        signaturePad.setSignatureBitmap(result);
        if (this.progressDialog != null) this.progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getResources().getString(R.string.loading_signature));
        this.progressDialog.setTitle(context.getString(R.string.please_wait));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.setProgressPercentFormat(null);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
    }



}
