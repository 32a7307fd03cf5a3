/*
 * Shows a full-screen ZXing camera view, sends the first decoded code back to the activity that
 * started it and closes. The camera is started on each resume and stopped on each pause, and the
 * result handler is set again before each start.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera barcode scanner. The first code that ZXing decodes goes back to the caller in the
 * "barcode" extra.
 */
public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera here releases it whenever the screen leaves the foreground,
        // including the pause that follows the finish in handleResult.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        // Only the decoded text is returned; the barcode format that Result also carries is
        // dropped.
        data.putExtra("barcode", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
