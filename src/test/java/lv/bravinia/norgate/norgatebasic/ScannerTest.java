package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanner: a camera frame holding a QR code, decoded by ZXing, goes back to the caller as the
 * "barcode" extra. The camera is Robolectric's ShadowCamera (a back camera mounted at 90 degrees,
 * as on a phone, so the scanner rotates the portrait frame before decoding).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void scannedQrCodeIsReturnedAsBarcodeExtra() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        SimpleScannerActivity activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        // the scanner opens the camera on its own HandlerThread, then sets up the preview on the main thread
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);

        String code = "NG-4711-0815";
        activity.scannerView.onPreviewFrame(frame(activity, code, 640, 480), camera);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(code, shadowOf(activity).getResultIntent().getStringExtra("barcode"));
    }

    /**
     * An NV21 frame of the given camera size whose luminance holds a QR code of the text, placed in
     * the scanner's framing rect as the scanner sees it after turning the frame upright.
     */
    private static byte[] frame(SimpleScannerActivity activity, String text, int width, int height) throws Exception {
        assertEquals(1, activity.scannerView.getRotationCount()); // portrait: the frame is turned by 90 degrees
        Rect rect = activity.scannerView.getFramingRectInPreview(height, width);
        int size = Math.min(rect.width(), rect.height()) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);

        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xFF);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = rect.centerX() - qr.getWidth() / 2;
        int top = rect.centerY() - qr.getHeight() / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    int column = left + x;
                    int row = top + y;
                    // the scanner's 90-degree turn takes camera pixel (row, height - 1 - column) to (column, row)
                    nv21[row + (height - 1 - column) * width] = 0;
                }
            }
        }
        return nv21;
    }
}
