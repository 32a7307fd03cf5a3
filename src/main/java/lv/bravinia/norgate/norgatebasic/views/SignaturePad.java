package lv.bravinia.norgate.norgatebasic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The signature pad of the acceptance sheets (summary, order_docedit), built on gcacace's pad. It
 * takes a null bitmap, which DownloadSignature hands it when the stored signature could not be
 * fetched.
 */
public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSignatureBitmap(Bitmap signature) {
        if (signature == null) {
            clear();
        } else {
            super.setSignatureBitmap(signature);
        }
    }
}
