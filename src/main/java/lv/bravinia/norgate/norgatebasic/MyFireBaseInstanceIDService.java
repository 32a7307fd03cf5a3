/*
 * Listens for Firebase instance-ID token refreshes, fetches the new token from FirebaseInstanceId
 * and passes it to sendRegistrationToServer; only a fixed message is logged, not the token.
 */
package lv.bravinia.norgate.norgatebasic;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFireBaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.v("tokenito", "token refreshed");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }


}
