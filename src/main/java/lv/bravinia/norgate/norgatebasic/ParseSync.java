/*
 * Applies one server sync response to the local database inside a single transaction. It parses
 * the JSON and walks thirteen arrays of records in a fixed order, nine of them required and four
 * optional. For each record it looks up the local row by that table's id column, then either
 * updates the match or inserts a new row. Two scratch maps are shared by every loop and refilled
 * per record: values holds the columns to write and conditions holds the one id used for both
 * lookup and update. Every JSON value is stored as its toString text, and most tables get MODIFIED
 * "0". Notes are the exception: an unknown note is inserted only when it belongs to the user id
 * kept in shared preferences, and it is flagged "1".
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and no other members, so the DBManager handle, the maps and the cursors are all
 * locals of one run, and two instances share nothing but the database itself.
 */
public class ParseSync {
    /**
     * All the work runs in the constructor, so creating the object performs the whole sync. A
     * failed sync is rolled back and thrown on to the caller as a RuntimeException.
     */
    public ParseSync(Context context, String result) {
        // One DBManager serves the whole sync, so every fetch, update and insert below runs on the
        // same handle and inside the one transaction begun next.
        DBManager db = new DBManager(context);

        // The database is opened and a transaction begun before any parsing. The success path ends
        // with closeTransaction and the catch block with rollbackTransaction, both then close, so
        // the handle is released either way.
        db.open();
        db.beginTransaction();

        // Read before parsing so the notes loop can compare each note's USER_ID with the logged-in
        // user; mode 0 is Context.MODE_PRIVATE. If user_id was never saved, the default 0 is used,
        // and then only notes whose USER_ID parses to 0 are inserted.
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        int user_id = settings.getInt("user_id", 0);
        try {
            // result must be the text of a JSON object. Malformed text, or a value that is not an
            // object, throws JSONException here and ends in the rollback below before any row is
            // touched.
            JSONObject jsonObject = new JSONObject(result);

            JSONArray json = jsonObject.getJSONArray("response");
            // Only the first element of the response array is read, and any further elements are
            // ignored. An empty response array makes getJSONObject(0) throw.
            JSONObject responseJson = json.getJSONObject(0);
            // getClients

            JSONArray getClients = responseJson.getJSONArray("getClients");
            // Like getClients just above, each getJSONArray call throws when its key is absent or
            // not an array. All eight keys, plus getImages further down, must therefore be in
            // every response, even if empty. The four service keys near the end are checked with
            // has first and may be left out.
            JSONArray getStock = responseJson.getJSONArray("getStock");
            JSONArray getCars = responseJson.getJSONArray("getCars");
            JSONArray getGoods = responseJson.getJSONArray("getGoods");
            JSONArray getClientContactPersons = responseJson.getJSONArray("getClientContactPersons");
            JSONArray getClientServiceSchedule = responseJson.getJSONArray("getClientServiceSchedule");
            JSONArray getSpareParts = responseJson.getJSONArray("getSpareParts");
            JSONArray getNotes = responseJson.getJSONArray("getNotes");

            // Both maps are reused by every loop below instead of being created per record, so the
            // clear at the top of each iteration is what keeps them correct.
            HashMap<String, String> values = new HashMap<String, String>();
            HashMap<String, String> conditions = new HashMap<String, String>();
            // i is the index for the eight main loops and is reset by each for header. The fixed
            // order is clients, cars, goods, stock, contact persons, schedules, spare parts,
            // notes, whatever order the keys have in the JSON.
            int i = 0;
            for (i = 0; i < getClients.length(); i++) {

                // Without these clears a record would inherit the previous one's columns. A client
                // lacking EMAIL would get the prior client's EMAIL, and the first car would carry
                // client columns into CARS.
                values.clear();
                conditions.clear();
                // get throws JSONException when CLIENT_ID is missing, so every client must carry
                // it, and the has test on CLIENT_ID below is then true. A JSON number 42 becomes
                // the text "42"; a JSON null becomes the text "null".
                conditions.put("CLIENT_ID", getClients.getJSONObject(i).get("CLIENT_ID").toString());

                // Asks for local CLIENTS rows whose CLIENT_ID equals the incoming id, returning
                // _ID and CLIENT_ID. "=" and " and " are passed as the comparison and the joiner
                // for the conditions; with a single condition the joiner has nothing to join.
                Cursor cursor = db.fetch("CLIENTS", new String[]{BaseColumns._ID, "CLIENT_ID"}, conditions, "=", " and ");

                // A field is copied only when its key is present, so a partial record passes
                // update just the columns it carries. has is also true for a key whose value is
                // JSON null, and that value is written as the text "null".
                if (getClients.getJSONObject(i).has("CLIENT_ID")) values.put("CLIENT_ID", getClients.getJSONObject(i).get("CLIENT_ID").toString());
                if (getClients.getJSONObject(i).has("CLIENT_NAME")) values.put("CLIENT_NAME", getClients.getJSONObject(i).get("CLIENT_NAME").toString());
                if (getClients.getJSONObject(i).has("EMAIL")) values.put("EMAIL", getClients.getJSONObject(i).get("EMAIL").toString());
                if (getClients.getJSONObject(i).has("MOBILE_PHONE")) values.put("MOBILE_PHONE", getClients.getJSONObject(i).get("MOBILE_PHONE").toString());
                if (getClients.getJSONObject(i).has("REG_NR")) values.put("REG_NR", getClients.getJSONObject(i).get("REG_NR").toString());
                if (getClients.getJSONObject(i).has("ADDRESS")) values.put("ADDRESS", getClients.getJSONObject(i).get("ADDRESS").toString());
                if (getClients.getJSONObject(i).has("CLIENT_NAME_PAYER")) values.put("CLIENT_NAME_PAYER", getClients.getJSONObject(i).get("CLIENT_NAME_PAYER").toString());
                if (getClients.getJSONObject(i).has("MANAGER")) values.put("MANAGER", getClients.getJSONObject(i).get("MANAGER").toString());
                if (getClients.getJSONObject(i).has("GPS_COORDS")) values.put("GPS_COORDS", getClients.getJSONObject(i).get("GPS_COORDS").toString());
                if (getClients.getJSONObject(i).has("OBJECT_NAME")) values.put("OBJECT_NAME", getClients.getJSONObject(i).get("OBJECT_NAME").toString());
                if (getClients.getJSONObject(i).has("CLIENT_NR")) values.put("CLIENT_NR", getClients.getJSONObject(i).get("CLIENT_NR").toString());

                // A row counts as existing only when the cursor has rows and the CLIENT_ID it
                // reads equals the incoming id text exactly. For example, stored "42" against
                // incoming 42 matches, while stored "42" against incoming 42.0 (text "42.0") does
                // not.
                if (cursor.getCount() > 0) {

                    // getColumnIndex looks up the CLIENT_ID column by name, which works because
                    // that column was requested in the fetch. Dropping it from the projection
                    // would make this read fail.
                    if (cursor.getString(cursor.getColumnIndex("CLIENT_ID")).equals(getClients.getJSONObject(i).get("CLIENT_ID").toString())) {
                        Log.v("syncclient", "updating_existing_client");
                        Log.v("syncclient", values.toString());
                        // The update is keyed by the same conditions map as the lookup. With its
                        // one entry, "or" and " and " give the same filter. Clients, like cars,
                        // get no MODIFIED entry in values.
                        db.update("CLIENTS", values, conditions, "=", "or");
                    } else {
                        Log.v("syncclient", "inserting_new_client");
                        Log.v("syncclient", values.toString());
                        // Taken when the cursor has rows but the CLIENT_ID text read back differs
                        // from the incoming text; the record is then written as a new row rather
                        // than merged.
                        db.insert("CLIENTS", values);
                    }
                } else {
                    Log.v("syncclient", "inserting_new_client");
                    Log.v("syncclient", values.toString());
                    db.insert("CLIENTS", values);
                }
                // Closed on every pass, after both branches, so at most one lookup cursor is open
                // at a time while the transaction runs.
                cursor.close();

            }

            // A single cursor variable serves every later section. Each iteration assigns it
            // before use and closes it at the end, and the service sections reset it to null
            // first.
            Cursor cursor;

            for (i = 0; i < getCars.length(); i++) {

                values.clear();
                conditions.clear();
                // CAR_ID is required in the same way as CLIENT_ID: a car without it throws here,
                // and every row written so far, including all clients, is rolled back.
                conditions.put("CAR_ID", getCars.getJSONObject(i).get("CAR_ID").toString());

                cursor = db.fetch("CARS", new String[]{BaseColumns._ID, "CAR_ID"}, conditions, "=", " and ");

                // Car columns take the incoming key names unchanged. A key that appears more than
                // once in the list below just puts the same text into values again, because a
                // HashMap keeps one value per column.
                if (getCars.getJSONObject(i).has("CAR_ID")) values.put("CAR_ID", getCars.getJSONObject(i).get("CAR_ID").toString());
                if (getCars.getJSONObject(i).has("CAR_MARKA")) values.put("CAR_MARKA", getCars.getJSONObject(i).get("CAR_MARKA").toString());
                if (getCars.getJSONObject(i).has("CAR_MODELIS")) values.put("CAR_MODELIS", getCars.getJSONObject(i).get("CAR_MODELIS").toString());
                if (getCars.getJSONObject(i).has("CAR_NR")) values.put("CAR_NR", getCars.getJSONObject(i).get("CAR_NR").toString());
                if (getCars.getJSONObject(i).has("CAR_CLIENT_ID")) values.put("CAR_CLIENT_ID", getCars.getJSONObject(i).get("CAR_CLIENT_ID").toString());
                if (getCars.getJSONObject(i).has("CAR_SASIJAS_NR")) values.put("CAR_SASIJAS_NR", getCars.getJSONObject(i).get("CAR_SASIJAS_NR").toString());
                if (getCars.getJSONObject(i).has("CAR_NOTES")) values.put("CAR_NOTES", getCars.getJSONObject(i).get("CAR_NOTES").toString());
                if (getCars.getJSONObject(i).has("ENGINE_VOLUME")) values.put("ENGINE_VOLUME", getCars.getJSONObject(i).get("ENGINE_VOLUME").toString());
                if (getCars.getJSONObject(i).has("ENGINE_POWER")) values.put("ENGINE_POWER", getCars.getJSONObject(i).get("ENGINE_POWER").toString());
                if (getCars.getJSONObject(i).has("CAR_KARBA")) values.put("CAR_KARBA", getCars.getJSONObject(i).get("CAR_KARBA").toString());
                if (getCars.getJSONObject(i).has("CAR_MOTORS")) values.put("CAR_MOTORS", getCars.getJSONObject(i).get("CAR_MOTORS").toString());
                if (getCars.getJSONObject(i).has("CAR_USER_ID")) values.put("CAR_USER_ID", getCars.getJSONObject(i).get("CAR_USER_ID").toString());
                if (getCars.getJSONObject(i).has("REGULAR_SERVICE")) values.put("REGULAR_SERVICE", getCars.getJSONObject(i).get("REGULAR_SERVICE").toString());
                if (getCars.getJSONObject(i).has("TYPE_NAME")) values.put("TYPE_NAME", getCars.getJSONObject(i).get("TYPE_NAME").toString());
                if (getCars.getJSONObject(i).has("PHYSICAL_LOCATION")) values.put("PHYSICAL_LOCATION", getCars.getJSONObject(i).get("PHYSICAL_LOCATION").toString());
                if (getCars.getJSONObject(i).has("CHECKLIST")) values.put("CHECKLIST", getCars.getJSONObject(i).get("CHECKLIST").toString());
                if (getCars.getJSONObject(i).has("REG_DATE")) values.put("REG_DATE", getCars.getJSONObject(i).get("REG_DATE").toString());
                if (getCars.getJSONObject(i).has("IS_ACTIVE")) values.put("IS_ACTIVE", getCars.getJSONObject(i).get("IS_ACTIVE").toString());
                if (getCars.getJSONObject(i).has("PERSON")) values.put("PERSON", getCars.getJSONObject(i).get("PERSON").toString());
                if (getCars.getJSONObject(i).has("KASKO_DATE")) values.put("KASKO_DATE", getCars.getJSONObject(i).get("KASKO_DATE").toString());
                if (getCars.getJSONObject(i).has("OCTA_DATE")) values.put("OCTA_DATE", getCars.getJSONObject(i).get("OCTA_DATE").toString());
                if (getCars.getJSONObject(i).has("SURVEY_DATE")) values.put("SURVEY_DATE", getCars.getJSONObject(i).get("SURVEY_DATE").toString());
                if (getCars.getJSONObject(i).has("CHANGE_FILTERS")) values.put("CHANGE_FILTERS", getCars.getJSONObject(i).get("CHANGE_FILTERS").toString());
                if (getCars.getJSONObject(i).has("NFC")) values.put("NFC", getCars.getJSONObject(i).get("NFC").toString());
                if (getCars.getJSONObject(i).has("KASKO_DATE")) values.put("KASKO_DATE", getCars.getJSONObject(i).get("KASKO_DATE").toString());
                if (getCars.getJSONObject(i).has("OCTA_DATE")) values.put("OCTA_DATE", getCars.getJSONObject(i).get("OCTA_DATE").toString());
                if (getCars.getJSONObject(i).has("SURVEY_DATE")) values.put("SURVEY_DATE", getCars.getJSONObject(i).get("SURVEY_DATE").toString());
                if (getCars.getJSONObject(i).has("VERIFICATION_DATE")) values.put("VERIFICATION_DATE", getCars.getJSONObject(i).get("VERIFICATION_DATE").toString());
                if (getCars.getJSONObject(i).has("RADIO_LIC_DATE")) values.put("RADIO_LIC_DATE", getCars.getJSONObject(i).get("RADIO_LIC_DATE").toString());
                if (getCars.getJSONObject(i).has("FIRECHECK_DATE")) values.put("FIRECHECK_DATE", getCars.getJSONObject(i).get("FIRECHECK_DATE").toString());
                if (getCars.getJSONObject(i).has("PROTEHNIKA_DATE")) values.put("PROTEHNIKA_DATE", getCars.getJSONObject(i).get("PROTEHNIKA_DATE").toString());
                if (getCars.getJSONObject(i).has("CLASS_ID")) values.put("CLASS_ID", getCars.getJSONObject(i).get("CLASS_ID").toString());

                // Same rule as for clients: update on an exact CAR_ID text match read back from
                // the cursor, insert otherwise.
                if (cursor.getCount() > 0) {

                    if (cursor.getString(cursor.getColumnIndex("CAR_ID")).equals(getCars.getJSONObject(i).get("CAR_ID").toString())) {
                        Log.v("synccar", "updating_existing_car");
                        Log.v("synccar", values.toString());
                        // values carries no MODIFIED entry for cars, so the update names only the
                        // car columns the server sent.
                        db.update("CARS", values, conditions, "=", "or");
                    } else {
                        Log.v("synccar", "inserting_new_car");
                        Log.v("synccar", values.toString());
                        db.insert("CARS", values);
                    }
                } else {
                    Log.v("synccar", "inserting_new_car");
                    Log.v("synccar", values.toString());
                    db.insert("CARS", values);
                }
                // Closed before the next car is looked up, so every iteration ends with its own
                // cursor released.
                cursor.close();

            }

            // goods come either with short keys (A, B, ...) or with full column names
            for (i = 0; i < getGoods.length(); i++) {

                // The maps still hold the last car, or the last client when there were no cars,
                // until these clears run.
                values.clear();
                conditions.clear();
                // The lookup id comes from K when present, else from GOOD_ID. A good with neither
                // key throws JSONException and rolls the sync back. Example: {"K":7} and
                // {"GOOD_ID":7} both look up GOOD_ID "7".
                if (getGoods.getJSONObject(i).has("K")) {
                    conditions.put("GOOD_ID", getGoods.getJSONObject(i).get("K").toString());
                } else {
                    conditions.put("GOOD_ID", getGoods.getJSONObject(i).get("GOOD_ID").toString());
                }

                // GOODS is searched on GOOD_ID only, whichever incoming key supplied the id.
                cursor = db.fetch("GOODS", new String[]{BaseColumns._ID, "GOOD_ID"}, conditions, "=", " and ");

                // The short keys are mapped to GOODS columns exactly as written here, one letter
                // code per column, and the letters do not run in column order. For example, R, S
                // and Q feed CODE1, CODE2 and CODE3.
                if (getGoods.getJSONObject(i).has("A")) values.put("ACTION_START", getGoods.getJSONObject(i).get("A").toString());
                if (getGoods.getJSONObject(i).has("B")) values.put("ACTION_END", getGoods.getJSONObject(i).get("B").toString());
                if (getGoods.getJSONObject(i).has("C")) values.put("IS_AKCIJA", getGoods.getJSONObject(i).get("C").toString());
                if (getGoods.getJSONObject(i).has("D")) values.put("ACTION_PERCENT", getGoods.getJSONObject(i).get("D").toString());
                if (getGoods.getJSONObject(i).has("E")) values.put("OUR_PRICE", getGoods.getJSONObject(i).get("E").toString());
                if (getGoods.getJSONObject(i).has("F")) values.put("ACTION_PRICE", getGoods.getJSONObject(i).get("F").toString());
                if (getGoods.getJSONObject(i).has("G")) values.put("PVN_ID", getGoods.getJSONObject(i).get("G").toString());
                if (getGoods.getJSONObject(i).has("H")) values.put("PRICE_TYPE", getGoods.getJSONObject(i).get("H").toString());
                if (getGoods.getJSONObject(i).has("I")) values.put("OUR_PRICE_CURRENCY", getGoods.getJSONObject(i).get("I").toString());
                if (getGoods.getJSONObject(i).has("J")) values.put("CURRENCY_ID", getGoods.getJSONObject(i).get("J").toString());
                // Both K here and X further down fill GOOD_ID. Because a HashMap keeps the last
                // put, X wins when a record carries both, and a full GOOD_ID key in the next block
                // wins over either.
                if (getGoods.getJSONObject(i).has("K")) values.put("GOOD_ID", getGoods.getJSONObject(i).get("K").toString());
                if (getGoods.getJSONObject(i).has("L")) values.put("NAME", getGoods.getJSONObject(i).get("L").toString());
                if (getGoods.getJSONObject(i).has("M")) values.put("NAME2", getGoods.getJSONObject(i).get("M").toString());
                if (getGoods.getJSONObject(i).has("N")) values.put("NAME3", getGoods.getJSONObject(i).get("N").toString());
                if (getGoods.getJSONObject(i).has("O")) values.put("NAME4", getGoods.getJSONObject(i).get("O").toString());
                if (getGoods.getJSONObject(i).has("P")) values.put("NAME5", getGoods.getJSONObject(i).get("P").toString());
                if (getGoods.getJSONObject(i).has("R")) values.put("CODE1", getGoods.getJSONObject(i).get("R").toString());
                if (getGoods.getJSONObject(i).has("S")) values.put("CODE2", getGoods.getJSONObject(i).get("S").toString());
                if (getGoods.getJSONObject(i).has("Q")) values.put("CODE3", getGoods.getJSONObject(i).get("Q").toString());
                if (getGoods.getJSONObject(i).has("T")) values.put("CODE4", getGoods.getJSONObject(i).get("T").toString());
                if (getGoods.getJSONObject(i).has("U")) values.put("CODE5", getGoods.getJSONObject(i).get("U").toString());
                if (getGoods.getJSONObject(i).has("W")) values.put("GOOD_SELL_PRICE", getGoods.getJSONObject(i).get("W").toString());
                if (getGoods.getJSONObject(i).has("X")) values.put("GOOD_ID", getGoods.getJSONObject(i).get("X").toString());
                if (getGoods.getJSONObject(i).has("Y")) values.put("PROFIT_PERCENT", getGoods.getJSONObject(i).get("Y").toString());
                if (getGoods.getJSONObject(i).has("Z")) values.put("MEASURE_ID", getGoods.getJSONObject(i).get("Z").toString());
                if (getGoods.getJSONObject(i).has("AA")) values.put("SUBGROUP_ID", getGoods.getJSONObject(i).get("AA").toString());
                if (getGoods.getJSONObject(i).has("AB")) values.put("NFC", getGoods.getJSONObject(i).get("AB").toString());
                if (getGoods.getJSONObject(i).has("AC")) values.put("BARCODE", getGoods.getJSONObject(i).get("AC").toString());
                if (getGoods.getJSONObject(i).has("AD")) values.put("LATIN_NAME", getGoods.getJSONObject(i).get("AD").toString());
                if (getGoods.getJSONObject(i).has("AE")) values.put("IS_SER_NR", getGoods.getJSONObject(i).get("AE").toString());
                if (getGoods.getJSONObject(i).has("AF")) values.put("SUPPLIER1", getGoods.getJSONObject(i).get("AF").toString());
                if (getGoods.getJSONObject(i).has("AG")) values.put("SUPPLIER2", getGoods.getJSONObject(i).get("AG").toString());
                if (getGoods.getJSONObject(i).has("AH")) values.put("SUPPLIER3", getGoods.getJSONObject(i).get("AH").toString());
                if (getGoods.getJSONObject(i).has("AI")) values.put("SUPPLIER4", getGoods.getJSONObject(i).get("AI").toString());
                if (getGoods.getJSONObject(i).has("AJ")) values.put("SUPPLIER5", getGoods.getJSONObject(i).get("AJ").toString());
                if (getGoods.getJSONObject(i).has("AK")) values.put("MANUFACTURER", getGoods.getJSONObject(i).get("AK").toString());
                // STOCK_NR and STOCK_NAME are stored on the good itself; these puts do not touch
                // the STOCK table, which is filled by its own section later.
                if (getGoods.getJSONObject(i).has("AM")) values.put("STOCK_NR", getGoods.getJSONObject(i).get("AM").toString());
                if (getGoods.getJSONObject(i).has("AN")) values.put("STOCK_NAME", getGoods.getJSONObject(i).get("AN").toString());
                if (getGoods.getJSONObject(i).has("AP")) values.put("MIXED_NAME", getGoods.getJSONObject(i).get("AP").toString());
                if (getGoods.getJSONObject(i).has("AR")) values.put("WEIGHT_TYPE_TRUCK", getGoods.getJSONObject(i).get("AR").toString());
                if (getGoods.getJSONObject(i).has("AU")) values.put("IS_PAKALPOJUMS", getGoods.getJSONObject(i).get("AU").toString());

                // The full-name block runs after the short-key block, so when a record carries
                // both forms of a field the full-name value is the one stored. Example:
                // {"E":"1.00","OUR_PRICE":"2.00"} writes OUR_PRICE "2.00".
                if (getGoods.getJSONObject(i).has("ACTION_START")) values.put("ACTION_START", getGoods.getJSONObject(i).get("ACTION_START").toString());
                if (getGoods.getJSONObject(i).has("ACTION_END")) values.put("ACTION_END", getGoods.getJSONObject(i).get("ACTION_END").toString());
                if (getGoods.getJSONObject(i).has("IS_AKCIJA")) values.put("IS_AKCIJA", getGoods.getJSONObject(i).get("IS_AKCIJA").toString());
                if (getGoods.getJSONObject(i).has("ACTION_PERCENT")) values.put("ACTION_PERCENT", getGoods.getJSONObject(i).get("ACTION_PERCENT").toString());
                if (getGoods.getJSONObject(i).has("OUR_PRICE")) values.put("OUR_PRICE", getGoods.getJSONObject(i).get("OUR_PRICE").toString());
                if (getGoods.getJSONObject(i).has("ACTION_PRICE")) values.put("ACTION_PRICE", getGoods.getJSONObject(i).get("ACTION_PRICE").toString());
                if (getGoods.getJSONObject(i).has("PVN_ID")) values.put("PVN_ID", getGoods.getJSONObject(i).get("PVN_ID").toString());
                if (getGoods.getJSONObject(i).has("PRICE_TYPE")) values.put("PRICE_TYPE", getGoods.getJSONObject(i).get("PRICE_TYPE").toString());
                if (getGoods.getJSONObject(i).has("OUR_PRICE_CURRENCY")) values.put("OUR_PRICE_CURRENCY", getGoods.getJSONObject(i).get("OUR_PRICE_CURRENCY").toString());
                if (getGoods.getJSONObject(i).has("CURRENCY_ID")) values.put("CURRENCY_ID", getGoods.getJSONObject(i).get("CURRENCY_ID").toString());
                if (getGoods.getJSONObject(i).has("NAME")) values.put("NAME", getGoods.getJSONObject(i).get("NAME").toString());
                if (getGoods.getJSONObject(i).has("CODE1")) values.put("CODE1", getGoods.getJSONObject(i).get("CODE1").toString());
                if (getGoods.getJSONObject(i).has("CODE2")) values.put("CODE2", getGoods.getJSONObject(i).get("CODE2").toString());
                if (getGoods.getJSONObject(i).has("CODE3")) values.put("CODE3", getGoods.getJSONObject(i).get("CODE3").toString());
                if (getGoods.getJSONObject(i).has("CODE4")) values.put("CODE4", getGoods.getJSONObject(i).get("CODE4").toString());
                if (getGoods.getJSONObject(i).has("CODE5")) values.put("CODE5", getGoods.getJSONObject(i).get("CODE5").toString());
                if (getGoods.getJSONObject(i).has("GOOD_SELL_PRICE")) values.put("GOOD_SELL_PRICE", getGoods.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                if (getGoods.getJSONObject(i).has("GOOD_ID")) values.put("GOOD_ID", getGoods.getJSONObject(i).get("GOOD_ID").toString());
                if (getGoods.getJSONObject(i).has("PROFIT_PERCENT")) values.put("PROFIT_PERCENT", getGoods.getJSONObject(i).get("PROFIT_PERCENT").toString());
                if (getGoods.getJSONObject(i).has("MEASURE_ID")) values.put("MEASURE_ID", getGoods.getJSONObject(i).get("MEASURE_ID").toString());
                if (getGoods.getJSONObject(i).has("SUBGROUP_ID")) values.put("SUBGROUP_ID", getGoods.getJSONObject(i).get("SUBGROUP_ID").toString());
                if (getGoods.getJSONObject(i).has("MIXED_NAME")) values.put("MIXED_NAME", getGoods.getJSONObject(i).get("MIXED_NAME").toString());
                // GOOD_SELL_PRICE_FINAL comes only under its full name. LATIN_NAME, IS_SER_NR,
                // SUPPLIER1 to SUPPLIER5, MANUFACTURER, STOCK_NR, STOCK_NAME, WEIGHT_TYPE_TRUCK
                // and IS_PAKALPOJUMS come only under short keys.
                if (getGoods.getJSONObject(i).has("GOOD_SELL_PRICE_FINAL")) values.put("GOOD_SELL_PRICE_FINAL", getGoods.getJSONObject(i).get("GOOD_SELL_PRICE_FINAL").toString());
                if (getGoods.getJSONObject(i).has("BARCODE")) values.put("BARCODE", getGoods.getJSONObject(i).get("BARCODE").toString());
                if (getGoods.getJSONObject(i).has("NFC")) values.put("NFC", getGoods.getJSONObject(i).get("NFC").toString());

                // No incoming key maps to MODIFIED, so goods are always written with "0", on
                // update and insert alike, whatever the row held before.
                values.put("MODIFIED", "0");

                // These four names are copied after MODIFIED. Placement inside the block does not
                // matter, because they are distinct columns and override only their short-key
                // counterparts M to P.
                if (getGoods.getJSONObject(i).has("NAME2")) values.put("NAME2", getGoods.getJSONObject(i).get("NAME2").toString());
                if (getGoods.getJSONObject(i).has("NAME3")) values.put("NAME3", getGoods.getJSONObject(i).get("NAME3").toString());
                if (getGoods.getJSONObject(i).has("NAME4")) values.put("NAME4", getGoods.getJSONObject(i).get("NAME4").toString());
                if (getGoods.getJSONObject(i).has("NAME5")) values.put("NAME5", getGoods.getJSONObject(i).get("NAME5").toString());

                // An update needs cursor rows and a stored GOOD_ID equal to the incoming id,
                // tested first against K and then against GOOD_ID. A record with K 7 whose stored
                // row reads "7" takes the first branch. A record with only GOOD_ID 7 skips the
                // first test and takes the second.
                if (cursor.getCount() > 0 && getGoods.getJSONObject(i).has("K") && cursor.getString(cursor.getColumnIndex("GOOD_ID")).equals(getGoods.getJSONObject(i).get("K").toString())) {
                    Log.v("syncgood", "updating_existing_good");
                    Log.v("syncgood", values.toString());
                    // The conditions map holds GOOD_ID set from K or GOOD_ID, so the update
                    // targets rows by the same text the lookup used.
                    db.update("GOODS", values, conditions, "=", "or");
                } else if (cursor.getCount() > 0 && getGoods.getJSONObject(i).has("GOOD_ID") && cursor.getString(cursor.getColumnIndex("GOOD_ID")).equals(getGoods.getJSONObject(i).get("GOOD_ID").toString())) {
                    Log.v("syncgood", "updating_existing_good");
                    Log.v("syncgood", values.toString());
                    db.update("GOODS", values, conditions, "=", "or");
                } else {
                    Log.v("syncgood", "inserting_new_good");
                    Log.v("syncgood", values.toString());
                    // Reached when no row was found or neither id key matched the text read back.
                    // The new row carries the merged short-key and full-name columns with MODIFIED
                    // "0".
                    db.insert("GOODS", values);
                }
                // Released before the next good so lookups do not pile up open cursors during a
                // large goods list.
                cursor.close();

            }

            for (i = 0; i < getStock.length(); i++) {

                values.clear();
                conditions.clear();
                // STOCK_ID is required and is the only match key; GOOD_ID and STOCK_NR are copied
                // as plain columns and play no part in finding the row.
                conditions.put("STOCK_ID", getStock.getJSONObject(i).get("STOCK_ID").toString());

                cursor = db.fetch("STOCK", new String[]{BaseColumns._ID, "STOCK_ID"}, conditions, "=", " and ");

                // Stock is applied after goods even though its array was read before the cars
                // array, so the loop order above sets the write order, not the read order.
                if (getStock.getJSONObject(i).has("STOCK_ID")) values.put("STOCK_ID", getStock.getJSONObject(i).get("STOCK_ID").toString());
                if (getStock.getJSONObject(i).has("STOCK_NR")) values.put("STOCK_NR", getStock.getJSONObject(i).get("STOCK_NR").toString());
                if (getStock.getJSONObject(i).has("CODE1")) values.put("CODE1", getStock.getJSONObject(i).get("CODE1").toString());
                if (getStock.getJSONObject(i).has("BARCODE")) values.put("BARCODE", getStock.getJSONObject(i).get("BARCODE").toString());
                if (getStock.getJSONObject(i).has("L1")) values.put("L1", getStock.getJSONObject(i).get("L1").toString());
                if (getStock.getJSONObject(i).has("OUR_PRICE")) values.put("OUR_PRICE", getStock.getJSONObject(i).get("OUR_PRICE").toString());
                if (getStock.getJSONObject(i).has("GOOD_SELL_PRICE")) values.put("GOOD_SELL_PRICE", getStock.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                if (getStock.getJSONObject(i).has("AMOUNT")) values.put("AMOUNT", getStock.getJSONObject(i).get("AMOUNT").toString());
                if (getStock.getJSONObject(i).has("GOOD_ID")) values.put("GOOD_ID", getStock.getJSONObject(i).get("GOOD_ID").toString());

                // Stock, contact persons, schedules, spare parts, notes and images all set
                // MODIFIED "0" after the copies. Rows the server just sent are thus stored as
                // unchanged locally.
                values.put("MODIFIED", "0");

                if (cursor.getCount() > 0) {

                    // Same exact-text test as for clients and cars, on STOCK_ID.
                    if (cursor.getString(cursor.getColumnIndex("STOCK_ID")).equals(getStock.getJSONObject(i).get("STOCK_ID").toString())) {
                        Log.v("syncstock", "updating_existing_stock");
                        Log.v("syncstock", values.toString());
                        db.update("STOCK", values, conditions, "=", "or");
                    } else {
                        Log.v("syncstock", "inserting_new_stock");
                        Log.v("syncstock", values.toString());
                        db.insert("STOCK", values);
                    }
                } else {
                    Log.v("syncstock", "inserting_new_stock");
                    Log.v("syncstock", values.toString());
                    db.insert("STOCK", values);
                }
                cursor.close();

            }
            //getClientContactPersons
            for (i = 0; i < getClientContactPersons.length(); i++) {

                values.clear();
                conditions.clear();
                // PERSON_ID is required; a contact person without it throws and rolls back
                // everything written so far in this sync.
                conditions.put("PERSON_ID", getClientContactPersons.getJSONObject(i).get("PERSON_ID").toString());

                // Contact persons live in CLIENTS_CONTACT_PERSONS and are matched on PERSON_ID
                // alone. CLIENT_ID is copied as a column and is not checked against CLIENTS.
                cursor = db.fetch("CLIENTS_CONTACT_PERSONS", new String[]{BaseColumns._ID, "PERSON_ID"}, conditions, "=", " and ");

                if (getClientContactPersons.getJSONObject(i).has("PERSON_ID")) values.put("PERSON_ID", getClientContactPersons.getJSONObject(i).get("PERSON_ID").toString());
                if (getClientContactPersons.getJSONObject(i).has("CLIENT_ID")) values.put("CLIENT_ID", getClientContactPersons.getJSONObject(i).get("CLIENT_ID").toString());
                if (getClientContactPersons.getJSONObject(i).has("PERSON_NAME")) values.put("PERSON_NAME", getClientContactPersons.getJSONObject(i).get("PERSON_NAME").toString());
                if (getClientContactPersons.getJSONObject(i).has("PERSON_SURNAME")) values.put("PERSON_SURNAME", getClientContactPersons.getJSONObject(i).get("PERSON_SURNAME").toString());
                if (getClientContactPersons.getJSONObject(i).has("PHONE1")) values.put("PHONE1", getClientContactPersons.getJSONObject(i).get("PHONE1").toString());

                values.put("MODIFIED", "0");

                if (cursor.getCount() > 0) {

                    // Update on an exact PERSON_ID text match, insert otherwise; a mismatch read
                    // back from the cursor creates a second row rather than changing the first.
                    if (cursor.getString(cursor.getColumnIndex("PERSON_ID")).equals(getClientContactPersons.getJSONObject(i).get("PERSON_ID").toString())) {
                        Log.v("syncperson", "updating_existing_person");
                        Log.v("syncperson", values.toString());
                        db.update("CLIENTS_CONTACT_PERSONS", values, conditions, "=", "or");
                    } else {
                        Log.v("syncperson", "inserting_new_person");
                        Log.v("syncperson", values.toString());
                        db.insert("CLIENTS_CONTACT_PERSONS", values);
                    }
                } else {
                    Log.v("syncperson", "inserting_new_person");
                    Log.v("syncperson", values.toString());
                    db.insert("CLIENTS_CONTACT_PERSONS", values);
                }
                cursor.close();

            }
            //getClientServiceSchedule

            for (i = 0; i < getClientServiceSchedule.length(); i++) {

                values.clear();
                conditions.clear();
                // CLIENT_SERVICE_SCHEDULE_ID is required and is the sole lookup key for schedule
                // rows.
                conditions.put("CLIENT_SERVICE_SCHEDULE_ID", getClientServiceSchedule.getJSONObject(i).get("CLIENT_SERVICE_SCHEDULE_ID").toString());

                cursor = db.fetch("CLIENT_SERVICE_SCHEDULE", new String[]{BaseColumns._ID, "CLIENT_SERVICE_SCHEDULE_ID"}, conditions, "=", " and ");

                if (getClientServiceSchedule.getJSONObject(i).has("CLIENT_SERVICE_SCHEDULE_ID")) values.put("CLIENT_SERVICE_SCHEDULE_ID", getClientServiceSchedule.getJSONObject(i).get("CLIENT_SERVICE_SCHEDULE_ID").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("CLIENT_ID")) values.put("CLIENT_ID", getClientServiceSchedule.getJSONObject(i).get("CLIENT_ID").toString());
                // SERVICE_MONTH, SERVICE_DAY and SERVICE_LENGTH are stored as the text of whatever
                // JSON value arrives. A number 3 is stored as "3", not reformatted.
                if (getClientServiceSchedule.getJSONObject(i).has("SERVICE_MONTH")) values.put("SERVICE_MONTH", getClientServiceSchedule.getJSONObject(i).get("SERVICE_MONTH").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("SERVICE_DAY")) values.put("SERVICE_DAY", getClientServiceSchedule.getJSONObject(i).get("SERVICE_DAY").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("SERVICE_CHECKLIST_TYPE_ID")) values.put("SERVICE_CHECKLIST_TYPE_ID", getClientServiceSchedule.getJSONObject(i).get("SERVICE_CHECKLIST_TYPE_ID").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("GOOD_ID")) values.put("GOOD_ID", getClientServiceSchedule.getJSONObject(i).get("GOOD_ID").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("SERVICE_CHECKLIST_TYPE")) values.put("SERVICE_CHECKLIST_TYPE", getClientServiceSchedule.getJSONObject(i).get("SERVICE_CHECKLIST_TYPE").toString());
                if (getClientServiceSchedule.getJSONObject(i).has("SERVICE_LENGTH")) values.put("SERVICE_LENGTH", getClientServiceSchedule.getJSONObject(i).get("SERVICE_LENGTH").toString());

                values.put("MODIFIED", "0");

                if (cursor.getCount() > 0) {

                    // Update on an exact CLIENT_SERVICE_SCHEDULE_ID text match, insert otherwise.
                    if (cursor.getString(cursor.getColumnIndex("CLIENT_SERVICE_SCHEDULE_ID")).equals(getClientServiceSchedule.getJSONObject(i).get("CLIENT_SERVICE_SCHEDULE_ID").toString())) {
                        Log.v("syncschedule", "updating_existing_schedule");
                        Log.v("syncschedule", values.toString());
                        db.update("CLIENT_SERVICE_SCHEDULE", values, conditions, "=", "or");
                    } else {
                        Log.v("syncschedule", "inserting_new_schedule");
                        Log.v("syncschedule", values.toString());
                        db.insert("CLIENT_SERVICE_SCHEDULE", values);
                    }
                } else {
                    Log.v("syncschedule", "inserting_new_schedule");
                    Log.v("syncschedule", values.toString());
                    db.insert("CLIENT_SERVICE_SCHEDULE", values);
                }
                cursor.close();

            }
            //getSpareParts

            for (i = 0; i < getSpareParts.length(); i++) {

                values.clear();
                conditions.clear();
                // SPARE_PART_ID is required; rows go into CARS_SPARE_PARTS keyed by it alone.
                conditions.put("SPARE_PART_ID", getSpareParts.getJSONObject(i).get("SPARE_PART_ID").toString());

                cursor = db.fetch("CARS_SPARE_PARTS", new String[]{BaseColumns._ID, "SPARE_PART_ID"}, conditions, "=", " and ");

                if (getSpareParts.getJSONObject(i).has("SPARE_PART_ID")) values.put("SPARE_PART_ID", getSpareParts.getJSONObject(i).get("SPARE_PART_ID").toString());
                // CAR_ID and GOOD_ID are copied as given, with no lookup in CARS or GOODS, so a
                // part may refer to a car or good this sync did not write.
                if (getSpareParts.getJSONObject(i).has("CAR_ID")) values.put("CAR_ID", getSpareParts.getJSONObject(i).get("CAR_ID").toString());
                if (getSpareParts.getJSONObject(i).has("GOOD_ID")) values.put("GOOD_ID", getSpareParts.getJSONObject(i).get("GOOD_ID").toString());
                if (getSpareParts.getJSONObject(i).has("AMOUNT")) values.put("AMOUNT", getSpareParts.getJSONObject(i).get("AMOUNT").toString());
                if (getSpareParts.getJSONObject(i).has("NOTES")) values.put("NOTES", getSpareParts.getJSONObject(i).get("NOTES").toString());
                if (getSpareParts.getJSONObject(i).has("REPLACE_ON_MAINTENANCE")) values.put("REPLACE_ON_MAINTENANCE", getSpareParts.getJSONObject(i).get("REPLACE_ON_MAINTENANCE").toString());

                values.put("MODIFIED", "0");

                if (cursor.getCount() > 0) {

                    // Update on an exact SPARE_PART_ID text match, insert otherwise.
                    if (cursor.getString(cursor.getColumnIndex("SPARE_PART_ID")).equals(getSpareParts.getJSONObject(i).get("SPARE_PART_ID").toString())) {
                        Log.v("syncspare", "updating_existing_spare");
                        Log.v("syncspare", values.toString());
                        db.update("CARS_SPARE_PARTS", values, conditions, "=", "or");
                    } else {
                        Log.v("syncspare", "inserting_new_spare");
                        Log.v("syncspare", values.toString());
                        db.insert("CARS_SPARE_PARTS", values);
                    }
                } else {
                    Log.v("syncspare", "inserting_new_spare");
                    Log.v("syncspare", values.toString());
                    db.insert("CARS_SPARE_PARTS", values);
                }
                cursor.close();


            }

            //getNotes

            for (i = 0; i < getNotes.length(); i++) {

                values.clear();
                conditions.clear();
                // NOTE_ID is required; notes are stored in CAR_NOTES and matched on it alone.
                conditions.put("NOTE_ID", getNotes.getJSONObject(i).get("NOTE_ID").toString());

                cursor = db.fetch("CAR_NOTES", new String[]{BaseColumns._ID, "NOTE_ID"}, conditions, "=", " and ");

                if (getNotes.getJSONObject(i).has("NOTE_ID")) values.put("NOTE_ID", getNotes.getJSONObject(i).get("NOTE_ID").toString());
                if (getNotes.getJSONObject(i).has("CAR_ID")) values.put("CAR_ID", getNotes.getJSONObject(i).get("CAR_ID").toString());
                if (getNotes.getJSONObject(i).has("CLIENT_ID")) values.put("CLIENT_ID", getNotes.getJSONObject(i).get("CLIENT_ID").toString());
                if (getNotes.getJSONObject(i).has("SELL_DOC_ID")) values.put("SELL_DOC_ID", getNotes.getJSONObject(i).get("SELL_DOC_ID").toString());
                if (getNotes.getJSONObject(i).has("SELL_DET_ID")) values.put("SELL_DET_ID", getNotes.getJSONObject(i).get("SELL_DET_ID").toString());
                if (getNotes.getJSONObject(i).has("NOTE")) values.put("NOTE", getNotes.getJSONObject(i).get("NOTE").toString());
                if (getNotes.getJSONObject(i).has("USER_ID")) values.put("USER_ID", getNotes.getJSONObject(i).get("USER_ID").toString());
                if (getNotes.getJSONObject(i).has("FILE_COUNT")) values.put("FILE_COUNT", getNotes.getJSONObject(i).get("FILE_COUNT").toString());
                if (getNotes.getJSONObject(i).has("SERVICE_CHECKLIST_VALUE_ID")) values.put("SERVICE_CHECKLIST_VALUE_ID", getNotes.getJSONObject(i).get("SERVICE_CHECKLIST_VALUE_ID").toString());
                if (getNotes.getJSONObject(i).has("TITLE")) values.put("TITLE", getNotes.getJSONObject(i).get("TITLE").toString());
                if (getNotes.getJSONObject(i).has("CAR")) values.put("CAR", getNotes.getJSONObject(i).get("CAR").toString());
                if (getNotes.getJSONObject(i).has("ENTERED")) values.put("ENTERED", getNotes.getJSONObject(i).get("ENTERED").toString());
                if (getNotes.getJSONObject(i).has("FULL_NAME")) values.put("FULL_NAME", getNotes.getJSONObject(i).get("FULL_NAME").toString());
                // IMAGE_URLS holds the toString of whatever arrives. A JSON array such as
                // ["a","b"] is kept as that bracketed JSON text, not split into rows.
                if (getNotes.getJSONObject(i).has("IMAGE_URLS")) values.put("IMAGE_URLS", getNotes.getJSONObject(i).get("IMAGE_URLS").toString());

                values.put("MODIFIED", "0");

                // Here the count check and the id compare sit in one condition. A found row whose
                // NOTE_ID text differs therefore falls through to the insert branch, where the
                // user filter applies.
                if (cursor.getCount() > 0 && cursor.getString(cursor.getColumnIndex("NOTE_ID")).equals(getNotes.getJSONObject(i).get("NOTE_ID").toString())) {
                    Log.v("sync_note", "updating_existing_note");
                    Log.v("sync_note", values.toString());
                    // A known note is updated whatever its USER_ID, and it is written with
                    // MODIFIED "0".
                    db.update("CAR_NOTES", values, conditions, "=", "or");
                } else {
                    // The insert log lines run before the user check, so they also appear for
                    // notes that end up not stored.
                    Log.v("sync_note", "inserting_new_note");
                    Log.v("sync_note", values.toString());
                    // new notes are stored only when they belong to the logged-in user
                    if (!getNotes.getJSONObject(i).isNull("USER_ID") && Integer.parseInt(getNotes.getJSONObject(i).get("USER_ID").toString()) == user_id) {
                        // The "0" put above is replaced by "1" for an inserted note. With user_id
                        // 12, USER_ID 12 inserts and USER_ID 5 writes nothing. isNull is true for
                        // a missing key or JSON null, so such notes are skipped before parseInt. A
                        // USER_ID like "12.5" throws NumberFormatException and rolls the whole
                        // sync back.
                        values.put("MODIFIED", "1");
                        db.insert("CAR_NOTES", values);
                    }
                }
                // Closed on every path, including skipped notes, which never reach an insert.
                cursor.close();

            }
            // images

            {
                // getImages is read without a has check, so a response lacking it throws here
                // after all earlier tables were written, and those writes are rolled back too. The
                // braces keep this array local to the block.
                JSONArray array = responseJson.getJSONArray("getImages");
                if (array.length() > 0) {
                    for (int q = 0; q < array.length(); q++) {
                        values.clear();
                        conditions.clear();

                        // IMAGE_ID is required; every image is matched on it alone.
                        conditions.put("IMAGE_ID", array.getJSONObject(q).get("IMAGE_ID").toString());
                        cursor = db.fetch("IMAGES", new String[]{BaseColumns._ID, "IMAGE_ID"}, conditions, "=", " and ");

                        if (array.getJSONObject(q).has("IMAGE_ID")) values.put("IMAGE_ID", array.getJSONObject(q).get("IMAGE_ID").toString());
                        // GOOD_ID ties the image to a good only as a stored value; nothing checks
                        // that the good exists.
                        if (array.getJSONObject(q).has("GOOD_ID")) values.put("GOOD_ID", array.getJSONObject(q).get("GOOD_ID").toString());
                        if (array.getJSONObject(q).has("IMAGE_PATH")) values.put("IMAGE_PATH", array.getJSONObject(q).get("IMAGE_PATH").toString());
                        if (array.getJSONObject(q).has("IMAGE_ORDER")) values.put("IMAGE_ORDER", array.getJSONObject(q).get("IMAGE_ORDER").toString());

                        values.put("MODIFIED", "0");

                        // Same combined test as for notes: an existing row with the same IMAGE_ID
                        // text is updated, and anything else is inserted. This section writes no
                        // log output.
                        if (cursor.getCount() > 0 && cursor.getString(cursor.getColumnIndex("IMAGE_ID")).equals(array.getJSONObject(q).get("IMAGE_ID").toString())) {
                            db.update("IMAGES", values, conditions, "=", "or");
                        } else {
                            db.insert("IMAGES", values);
                        }
                        cursor.close();

                    }
                }
            }

            // getServices
            if (responseJson.has("getServices")) {
                // getServices is optional: when the key is missing, the block is skipped and
                // SERVICES is left untouched by this sync.
                JSONArray array = responseJson.getJSONArray("getServices");
                if (array.length() > 0) {
                    for (int q = 0; q < array.length(); q++) {
                        values.clear();
                        conditions.clear();
                        // Reset to null so a record without any of the three ids skips the lookup.
                        // It is then inserted, with conditions left empty.
                        cursor = null;
                        // an existing service is matched by document, detail or task queue id
                        if (array.getJSONObject(q).has("SELL_DOC_ID")) {
                            // The first id present decides the lookup: SELL_DOC_ID beats
                            // SELL_DET_ID, which beats TASK_QUEUE_ID. Example: a record with
                            // SELL_DOC_ID 10 and TASK_QUEUE_ID 3 is matched only on SF_SELL_DOC_ID
                            // "10".
                            conditions.put("SF_SELL_DOC_ID", array.getJSONObject(q).get("SELL_DOC_ID").toString());
                            cursor = db.fetch("SERVICES", new String[]{BaseColumns._ID, "SF_SELL_DOC_ID"}, conditions, "=", " and ");
                        } else if (array.getJSONObject(q).has("SELL_DET_ID")) {
                            conditions.put("SF_SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                            cursor = db.fetch("SERVICES", new String[]{BaseColumns._ID, "SF_SELL_DET_ID"}, conditions, "=", " and ");
                        } else if (array.getJSONObject(q).has("TASK_QUEUE_ID")) {
                            conditions.put("SF_TASK_QUEUE_ID", array.getJSONObject(q).get("TASK_QUEUE_ID").toString());
                            cursor = db.fetch("SERVICES", new String[]{BaseColumns._ID, "SF_TASK_QUEUE_ID"}, conditions, "=", " and ");
                        }

                        // Incoming keys are renamed to SERVICES columns, mostly with an SF_ or SE_
                        // prefix; title goes to SF_CLIENT_NAME and car to SE_CAR. Key names are
                        // matched exactly, so "Title" or "CAR" would not be copied.
                        if (array.getJSONObject(q).has("title")) values.put("SF_CLIENT_NAME", array.getJSONObject(q).get("title").toString());
                        if (array.getJSONObject(q).has("payer")) values.put("SF_PAYER", array.getJSONObject(q).get("payer").toString());
                        if (array.getJSONObject(q).has("contact_persons")) values.put("SF_CONTACT_PERSONS", array.getJSONObject(q).get("contact_persons").toString());
                        if (array.getJSONObject(q).has("manager")) values.put("SF_MANAGER", array.getJSONObject(q).get("manager").toString());
                        if (array.getJSONObject(q).has("manager_phone")) values.put("SF_MANAGER_PHONE", array.getJSONObject(q).get("manager_phone").toString());
                        if (array.getJSONObject(q).has("description")) values.put("SF_DESCRIPTION", array.getJSONObject(q).get("description").toString());
                        if (array.getJSONObject(q).has("phone")) values.put("SF_PHONE", array.getJSONObject(q).get("phone").toString());
                        if (array.getJSONObject(q).has("date_start")) values.put("SF_DATE_START", array.getJSONObject(q).get("date_start").toString());
                        if (array.getJSONObject(q).has("date_end")) values.put("SF_DATE_END", array.getJSONObject(q).get("date_end").toString());
                        if (array.getJSONObject(q).has("time_start")) values.put("SF_TIME_START", array.getJSONObject(q).get("time_start").toString());
                        if (array.getJSONObject(q).has("time_end")) values.put("SF_TIME_END", array.getJSONObject(q).get("time_end").toString());
                        // The three ids are written back into their SF_ columns, so a newly
                        // inserted service can be found by the same lookup on a later sync.
                        if (array.getJSONObject(q).has("SELL_DOC_ID")) values.put("SF_SELL_DOC_ID", array.getJSONObject(q).get("SELL_DOC_ID").toString());
                        if (array.getJSONObject(q).has("TASK_QUEUE_ID")) values.put("SF_TASK_QUEUE_ID", array.getJSONObject(q).get("TASK_QUEUE_ID").toString());

                        if (array.getJSONObject(q).has("SELL_DET_ID")) values.put("SF_SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                        if (array.getJSONObject(q).has("background")) values.put("SF_BACKGROUND", array.getJSONObject(q).get("background").toString());
                        if (array.getJSONObject(q).has("CLIENT_ID")) values.put("SF_CLIENT_ID", array.getJSONObject(q).get("CLIENT_ID").toString());
                        if (array.getJSONObject(q).has("WORKER")) values.put("SF_WORKER", array.getJSONObject(q).get("WORKER").toString());


                        if (array.getJSONObject(q).has("client_complaint")) values.put("SE_CLIENT_COMPLAINT", array.getJSONObject(q).get("client_complaint").toString());
                        if (array.getJSONObject(q).has("WORKERS")) values.put("SE_WORKERS", array.getJSONObject(q).get("WORKERS").toString());
                        if (array.getJSONObject(q).has("DOC_STATE_NAME")) values.put("SE_DOC_STATE_NAME", array.getJSONObject(q).get("DOC_STATE_NAME").toString());
                        if (array.getJSONObject(q).has("ALREADY_SIGNED")) values.put("SE_ALREADY_SIGNED", array.getJSONObject(q).get("ALREADY_SIGNED").toString());
                        if (array.getJSONObject(q).has("DOC_NR")) values.put("SE_DOC_NR", array.getJSONObject(q).get("DOC_NR").toString());
                        if (array.getJSONObject(q).has("TASK_TYPE")) values.put("SE_TASK_TYPE", array.getJSONObject(q).get("TASK_TYPE").toString());
                        if (array.getJSONObject(q).has("car")) values.put("SE_CAR", array.getJSONObject(q).get("car").toString());
                        if (array.getJSONObject(q).has("CAR_ID")) values.put("SE_CAR_ID", array.getJSONObject(q).get("CAR_ID").toString());
                        if (array.getJSONObject(q).has("latitude")) values.put("SE_LATITUDE", array.getJSONObject(q).get("latitude").toString());
                        if (array.getJSONObject(q).has("longitude")) values.put("SE_LONGITUDE", array.getJSONObject(q).get("longitude").toString());
                        if (array.getJSONObject(q).has("WORK_PERIOD")) values.put("SE_WORK_PERIOD", array.getJSONObject(q).get("WORK_PERIOD").toString());
                        // car_notes, person_id and WORK_ASSIGNMENT go to columns without the SF_
                        // or SE_ prefix.
                        if (array.getJSONObject(q).has("car_notes")) values.put("CAR_NOTES", array.getJSONObject(q).get("car_notes").toString());
                        if (array.getJSONObject(q).has("person_id")) values.put("PERSON_ID", array.getJSONObject(q).get("person_id").toString());
                        if (array.getJSONObject(q).has("WORK_ASSIGNMENT")) values.put("WORK_ASSIGNMENT", array.getJSONObject(q).get("WORK_ASSIGNMENT").toString());

                        // Put last, and no incoming key maps to it, so every service row written
                        // here carries MODIFIED "0".
                        values.put("MODIFIED", "0");

                        // Any row found counts as a match; unlike the main loops, the id text read
                        // back is not compared again. A null cursor, from a record with no id key,
                        // always leads to an insert.
                        if (cursor != null && cursor.getCount() > 0) {
                            // The update reuses the one-entry conditions map, so it targets rows
                            // by the same SF_ id column that found them.
                            db.update("SERVICES", values, conditions, "=", "or");
                            Log.v("NEW_SERVICE_UPDATE", values.toString());
                        } else {
                            db.insert("SERVICES", values);
                            Log.v("NEW_SERVICE_INSERT", values.toString());
                        }
                        // Only records that ran a lookup have a cursor to close; the null check
                        // matches the reset at the top of the iteration.
                        if (cursor != null) cursor.close();

                    }
                }
            }

            // getServicesDets
            if (responseJson.has("getServicesDets")) {
                // getServicesDets is optional; a missing key leaves SERVICES_DETS as it was.
                JSONArray array = responseJson.getJSONArray("getServicesDets");
                if (array.length() > 0) {
                    for (int q = 0; q < array.length(); q++) {
                        values.clear();
                        conditions.clear();
                        cursor = null;
                        // A detail without SELL_DET_ID gets no lookup and is always inserted. With
                        // one, it is matched on SELL_DET_ID alone.
                        if (array.getJSONObject(q).has("SELL_DET_ID")) {
                            conditions.put("SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                            cursor = db.fetch("SERVICES_DETS", new String[]{BaseColumns._ID, "SELL_DET_ID"}, conditions, "=", " and ");
                        }


                        if (array.getJSONObject(q).has("SELL_DET_ID")) values.put("SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                        // SELL_DOC_ID and FROM_SELL_DOC_ID are copied as plain columns, under
                        // their own names, unlike the SF_ columns used for services.
                        if (array.getJSONObject(q).has("SELL_DOC_ID")) values.put("SELL_DOC_ID", array.getJSONObject(q).get("SELL_DOC_ID").toString());
                        if (array.getJSONObject(q).has("FROM_SELL_DOC_ID")) values.put("FROM_SELL_DOC_ID", array.getJSONObject(q).get("FROM_SELL_DOC_ID").toString());
                        if (array.getJSONObject(q).has("L1")) values.put("L1", array.getJSONObject(q).get("L1").toString());
                        if (array.getJSONObject(q).has("CAR_ID")) values.put("CAR_ID", array.getJSONObject(q).get("CAR_ID").toString());
                        if (array.getJSONObject(q).has("WORK_START")) values.put("WORK_START", array.getJSONObject(q).get("WORK_START").toString());
                        if (array.getJSONObject(q).has("WORK_END")) values.put("WORK_END", array.getJSONObject(q).get("WORK_END").toString());
                        if (array.getJSONObject(q).has("FACILITY")) values.put("FACILITY", array.getJSONObject(q).get("FACILITY").toString());
                        if (array.getJSONObject(q).has("INCOMPLETE")) values.put("INCOMPLETE", array.getJSONObject(q).get("INCOMPLETE").toString());
                        if (array.getJSONObject(q).has("COLOR")) values.put("COLOR", array.getJSONObject(q).get("COLOR").toString());
                        if (array.getJSONObject(q).has("COMPLETION_STATUS")) values.put("COMPLETION_STATUS", array.getJSONObject(q).get("COMPLETION_STATUS").toString());
                        if (array.getJSONObject(q).has("IS_CHECKLIST")) values.put("IS_CHECKLIST", array.getJSONObject(q).get("IS_CHECKLIST").toString());
                        if (array.getJSONObject(q).has("SELL_DET_NOTES")) values.put("SELL_DET_NOTES", array.getJSONObject(q).get("SELL_DET_NOTES").toString());
                        if (array.getJSONObject(q).has("PHYSICAL_LOCATION")) values.put("PHYSICAL_LOCATION", array.getJSONObject(q).get("PHYSICAL_LOCATION").toString());
                        if (array.getJSONObject(q).has("WORK_START_DATE")) values.put("WORK_START_DATE", array.getJSONObject(q).get("WORK_START_DATE").toString());
                        if (array.getJSONObject(q).has("WORK_START_TIME")) values.put("WORK_START_TIME", array.getJSONObject(q).get("WORK_START_TIME").toString());
                        if (array.getJSONObject(q).has("WORK_END_DATE")) values.put("WORK_END_DATE", array.getJSONObject(q).get("WORK_END_DATE").toString());
                        if (array.getJSONObject(q).has("WORK_END_TIME")) values.put("WORK_END_TIME", array.getJSONObject(q).get("WORK_END_TIME").toString());
                        if (array.getJSONObject(q).has("DISABLED")) values.put("DISABLED", array.getJSONObject(q).get("DISABLED").toString());
                        if (array.getJSONObject(q).has("SECONDS")) values.put("SECONDS", array.getJSONObject(q).get("SECONDS").toString());

                        if (array.getJSONObject(q).has("WORKER_HOURS")) values.put("WORKER_HOURS", array.getJSONObject(q).get("WORKER_HOURS").toString());
                        if (array.getJSONObject(q).has("WORKER_MINUTES")) values.put("WORKER_MINUTES", array.getJSONObject(q).get("WORKER_MINUTES").toString());
                        if (array.getJSONObject(q).has("WORKER_SECONDS")) values.put("WORKER_SECONDS", array.getJSONObject(q).get("WORKER_SECONDS").toString());
                        if (array.getJSONObject(q).has("PRODUCT")) values.put("PRODUCT", array.getJSONObject(q).get("PRODUCT").toString());
                        if (array.getJSONObject(q).has("WEIGHT_TYPE_TRUCK")) values.put("WEIGHT_TYPE_TRUCK", array.getJSONObject(q).get("WEIGHT_TYPE_TRUCK").toString());
                        if (array.getJSONObject(q).has("AMOUNT")) values.put("AMOUNT", array.getJSONObject(q).get("AMOUNT").toString());
                        if (array.getJSONObject(q).has("GOOD_ID")) values.put("GOOD_ID", array.getJSONObject(q).get("GOOD_ID").toString());
                        if (array.getJSONObject(q).has("SERVICE_SELL_DET_ID")) values.put("SERVICE_SELL_DET_ID", array.getJSONObject(q).get("SERVICE_SELL_DET_ID").toString());
                        if (array.getJSONObject(q).has("CHANGE_STATUS")) values.put("CHANGE_STATUS", array.getJSONObject(q).get("CHANGE_STATUS").toString());

                        // Detail rows are always stored with MODIFIED "0", overwriting any local
                        // value on update.
                        values.put("MODIFIED", "0");

                        // Updates whenever the lookup returned any row; there is no second id
                        // compare.
                        if (cursor != null && cursor.getCount() > 0) {
                            db.update("SERVICES_DETS", values, conditions, "=", "or");
                        } else {
                            db.insert("SERVICES_DETS", values);
                        }
                        if (cursor != null) cursor.close();

                    }
                }
            }

            // getServicesTimes

            if (responseJson.has("getServicesTimes")) {
                // getServicesTimes is optional; without it SERVICES_TIMES is not touched.
                JSONArray array = responseJson.getJSONArray("getServicesTimes");
                if (array.length() > 0) {
                    for (int q = 0; q < array.length(); q++) {

                        values.clear();
                        conditions.clear();
                        cursor = null;

                        // Time entries are matched on SELL_DET_TIME_ID only. SELL_DET_ID,
                        // WORKER_USER_ID and WORKER_ID are just copied as columns and take no part
                        // in matching.
                        if (array.getJSONObject(q).has("SELL_DET_TIME_ID")) {
                            conditions.put("SELL_DET_TIME_ID", array.getJSONObject(q).get("SELL_DET_TIME_ID").toString());
                            cursor = db.fetch("SERVICES_TIMES", new String[]{BaseColumns._ID, "SELL_DET_TIME_ID"}, conditions, "=", " and ");
                        }
                        if (array.getJSONObject(q).has("SELL_DET_TIME_ID")) values.put("SELL_DET_TIME_ID", array.getJSONObject(q).get("SELL_DET_TIME_ID").toString());
                        if (array.getJSONObject(q).has("ENTERED_BY")) values.put("ENTERED_BY", array.getJSONObject(q).get("ENTERED_BY").toString());
                        if (array.getJSONObject(q).has("SELL_DET_ID")) values.put("SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                        if (array.getJSONObject(q).has("WORKER_USER_ID")) values.put("WORKER_USER_ID", array.getJSONObject(q).get("WORKER_USER_ID").toString());
                        if (array.getJSONObject(q).has("BEGIN_TIME")) values.put("BEGIN_TIME", array.getJSONObject(q).get("BEGIN_TIME").toString());
                        if (array.getJSONObject(q).has("END_TIME")) values.put("END_TIME", array.getJSONObject(q).get("END_TIME").toString());
                        if (array.getJSONObject(q).has("IS_FINISHED")) values.put("IS_FINISHED", array.getJSONObject(q).get("IS_FINISHED").toString());
                        if (array.getJSONObject(q).has("WORKER_ID")) values.put("WORKER_ID", array.getJSONObject(q).get("WORKER_ID").toString());

                        values.put("MODIFIED", "0");

                        // With no SELL_DET_TIME_ID the cursor stays null and the entry is inserted
                        // as a new row.
                        if (cursor != null && cursor.getCount() > 0) {
                            db.update("SERVICES_TIMES", values, conditions, "=", "or");
                        } else {
                            db.insert("SERVICES_TIMES", values);
                        }
                        if (cursor != null) cursor.close();
                    }
                }
            }

            // checklist

            if (responseJson.has("getTodayChecklists")) {
                // getTodayChecklists is optional; without it CHECKLISTS is not touched.
                JSONArray array = responseJson.getJSONArray("getTodayChecklists");
                if (array.length() > 0) {
                    for (int q = 0; q < array.length(); q++) {

                        values.clear();
                        conditions.clear();
                        cursor = null;
                        // The same has test guards both the condition and the lookup, so cursor
                        // stays null exactly when SERVICE_CHECKLIST_ID is missing, and such an
                        // item is inserted.
                        if (array.getJSONObject(q).has("SERVICE_CHECKLIST_ID")) conditions.put("SERVICE_CHECKLIST_ID", array.getJSONObject(q).get("SERVICE_CHECKLIST_ID").toString());
                        if (array.getJSONObject(q).has("SERVICE_CHECKLIST_ID"))  cursor = db.fetch("CHECKLISTS", new String[]{BaseColumns._ID, "SERVICE_CHECKLIST_ID"}, conditions, "=", " and ");

                        if (array.getJSONObject(q).has("SERVICE_CHECKLIST_ID")) values.put("SERVICE_CHECKLIST_ID", array.getJSONObject(q).get("SERVICE_CHECKLIST_ID").toString());
                        if (array.getJSONObject(q).has("PARENT_ID")) values.put("PARENT_ID", array.getJSONObject(q).get("PARENT_ID").toString());
                        if (array.getJSONObject(q).has("TITLE")) values.put("TITLE", array.getJSONObject(q).get("TITLE").toString());
                        if (array.getJSONObject(q).has("CAR_ID")) values.put("CAR_ID", array.getJSONObject(q).get("CAR_ID").toString());
                        if (array.getJSONObject(q).has("SORT_ORDER")) values.put("SORT_ORDER", array.getJSONObject(q).get("SORT_ORDER").toString());
                        if (array.getJSONObject(q).has("READ_MEASURE")) values.put("READ_MEASURE", array.getJSONObject(q).get("READ_MEASURE").toString());
                        // CHECKED, NOTES and READ_MEASURE_VALUE come from the server and replace
                        // the stored values on update, because MODIFIED is then set to "0" for the
                        // row.
                        if (array.getJSONObject(q).has("CHECKED")) values.put("CHECKED", array.getJSONObject(q).get("CHECKED").toString());
                        if (array.getJSONObject(q).has("NOTES")) values.put("NOTES", array.getJSONObject(q).get("NOTES").toString());
                        if (array.getJSONObject(q).has("IS_TITLE")) values.put("IS_TITLE", array.getJSONObject(q).get("IS_TITLE").toString());
                        if (array.getJSONObject(q).has("READ_MEASURE_VALUE")) values.put("READ_MEASURE_VALUE", array.getJSONObject(q).get("READ_MEASURE_VALUE").toString());
                        if (array.getJSONObject(q).has("SELL_DET_ID")) values.put("SELL_DET_ID", array.getJSONObject(q).get("SELL_DET_ID").toString());
                        if (array.getJSONObject(q).has("NUMBER")) values.put("NUMBER", array.getJSONObject(q).get("NUMBER").toString());
                        if (array.getJSONObject(q).has("SPARE")) values.put("SPARE", array.getJSONObject(q).get("SPARE").toString());
                        if (array.getJSONObject(q).has("IS_SUMMARY")) values.put("IS_SUMMARY", array.getJSONObject(q).get("IS_SUMMARY").toString());

                        values.put("MODIFIED", "0");

                        // Updates whenever any CHECKLISTS row with that SERVICE_CHECKLIST_ID was
                        // found, inserts otherwise.
                        if (cursor != null && cursor.getCount() > 0) {
                            db.update("CHECKLISTS", values, conditions, "=", "or");
                        } else {
                            db.insert("CHECKLISTS", values);
                        }
                        if (cursor != null) cursor.close();
                    }
                }
            }

            // Reached only when every section finished without throwing, so all tables written by
            // this sync are ended together here, never table by table.
            db.closeTransaction();

            db.close();

        } catch (Exception ex) {
            // Any failure, whether a missing key, a bad number or a database error, lands here
            // after the rows before it were written in the same transaction; they are rolled back.
            db.rollbackTransaction();
            db.close();
            // Printed to standard output, then wrapped with ex as its cause, so the caller can
            // still reach the JSONException, NumberFormatException or database error through
            // getCause().
            System.out.println(ex);
            // Rethrown, so the caller does not confirm the sync with approveSync.
            throw new RuntimeException(ex);
        }
    }
}
