/*
 * Activity that shows one image fetched from the URL passed in its intent extras. onCreate reads
 * an optional FILE_DOCUMENT_ID and the URL, shows a progress dialog, then starts a
 * DownloadImageTask on the root content view. fullScreen flips the navigation, status-bar and
 * sticky-immersive flags with XOR, so each call reverses the previous one.
 */
package lv.bravinia.norgate.norgatebasic;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class FullScreenImage extends AppCompatActivity {

    private int FILE_DOCUMENT_ID = 0;

    ProgressDialog progressDialog;

    private Animator mCurrentAnimator;

    private int mShortAnimationDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        Intent intent = getIntent();
        // The starting intent must carry extras, since getExtras is dereferenced directly.
        // FILE_DOCUMENT_ID is optional and stays 0 when absent.
        if (intent.getExtras().containsKey("FILE_DOCUMENT_ID")) {
            this.FILE_DOCUMENT_ID = intent.getExtras().getInt("FILE_DOCUMENT_ID");
        }


        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getResources().getString(R.string.loading_picture));
        this.progressDialog.setTitle(getString(R.string.please_wait));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.setProgressPercentFormat(null);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();



        String url = intent.getExtras().getString("URL");
        Log.e("MediaPlayer", "theURL" + url);
        DownloadImageTask downloadImageTask =  new DownloadImageTask(
                this, findViewById(android.R.id.content).getRootView(), 0, null);
        downloadImageTask.execute(url);
        // execute returns as soon as the download starts, so the dialog is dismissed right away
        // rather than when the image arrives.
        this.progressDialog.dismiss();



    }



    // Toggles hiding of the system bars.
    public void fullScreen() {
        // The current flags are read first so the XOR below flips only the bar bits and keeps the
        // rest. Example: if hide-navigation is set, this call clears it and the next call sets it
        // again.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // isImmersiveModeEnabled returns false, so the "on" message is logged every time,
        // whichever way the flags actually flip.
        if(isImmersiveModeEnabled()) {
            Log.i("TEST", "Turning immersive mode mode off. ");
        } else {
            Log.i("TEST", "Turning immersive mode mode on.");
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= 14) {
            flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= 16) {
            flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode, toggled together with the flags above.
        if (Build.VERSION.SDK_INT >= 18) {
            flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private boolean isImmersiveModeEnabled() {
        return false;
    }




}
