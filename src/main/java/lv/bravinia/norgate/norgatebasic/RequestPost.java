package lv.bravinia.norgate.norgatebasic;

import android.content.Context;

import java.util.Map;

/**
 * A Request that sends a ready-made form body (ModifiedDataBuilder.buildString(), or
 * "&GOODS[..][..]=…") as its POST body.
 */
public class RequestPost extends Request {

    public RequestPost(String action, Map<String, String> map, String body, Context context, boolean loader, String message) {
        super(action, map, context, loader, message, true);
        this.postBody = body;
    }
}
