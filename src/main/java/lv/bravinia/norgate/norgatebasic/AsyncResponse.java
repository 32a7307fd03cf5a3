/*
 * Callback that delivers a finished task's result string, an operation label and a list of string
 * maps; implementations may throw JSONException.
 */
package lv.bravinia.norgate.norgatebasic;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public interface AsyncResponse {
    void processFinish(String result, String operation, List<HashMap<String, String>> list) throws JSONException;
}
