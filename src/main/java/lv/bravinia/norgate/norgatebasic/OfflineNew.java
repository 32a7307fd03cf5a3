/*
 * Downloads a fixed series of tables from a server into the local database, one request at a time,
 * then sends commitSync with the user id and starts a stored Intent. initSyncTree begins with
 * getClients. Each get method builds a Request named after itself, with this object as its
 * delegate. When the reply for that name reaches processFinish, it parses the JSON "response"
 * array, empties the matching table, inserts one row per element and sends the next request. The
 * order is clients, cars, categories, groups, subgroups, goods, stocks, stock, document types,
 * document pay types, VAT, measures, work types, workers, client contact persons, service
 * schedule, spare parts, notes, then commitSync. Any failure is logged and shown in a toast, and
 * the chain stops at that step.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the AsyncResponse delegate for every Request it creates, so every server reply comes
 * back into processFinish. One instance drives one sync run and keeps its context, database
 * handle, intent and user id in fields.
 */
public class OfflineNew implements AsyncResponse {
    /**
     * Context used to open each DBManager, build each Request, read the progress strings, show
     * error toasts and start the final activity.
     */
    Context cn;
    /**
     * Manager of the step now being written. Each branch replaces it with a new instance, and the
     * catch block closes whichever one is current when a step fails.
     */
    private DBManager dx;
    String host;
    /**
     * Activity intent started when the commitSync reply arrives. It is set through putIntent.
     */
    private Intent intent;
    /**
     * User id sent with commitSync. It stays 0, the int default, unless putUser is called first.
     */
    int user_id;
    int full_offline;
    /**
     * Receives the reply body of each Request, and method names the request that answered. A name
     * with no matching branch writes nothing and sends no further request, so the chain ends
     * quietly.
     */
    @Override
    public void processFinish(String output, String method, List<HashMap<String, String>> lst) {
        // Each step replaces its local table and then requests the next one in the chain.
        try {
            // First step of the chain. Its reply replaces CLIENTS, and then getCars is requested.
            if(method.equals("getClients")){

                // Paired with the "end" entry in the commitSync branch under the same tag, so the
                // two log lines bracket a successful run.
                Log.v("statuss", "start");
                // A fresh DBManager is created and opened for each step instead of keeping one
                // open across the asynchronous gaps between replies.
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                // The table is emptied before the JSON is parsed. A parse failure therefore comes
                // after cleanTable has run, and the catch block then only closes the manager
                // without calling closeTransaction.
                dx.cleanTable("CLIENTS");

                // The body must be a JSON object holding a "response" array. A missing key or a
                // non-array value makes getJSONArray throw JSONException, which ends in the catch
                // block and stops the chain. An empty array just leaves the table empty.
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                // One map is reused for every client row and cleared at the top of each pass. The
                // other steps allocate a fresh map per row instead.
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < jArray.length(); i++) {
                    Log.v("getClients", "init"+i);
                    map.clear();
                    // get throws JSONException when a key is absent, so every element must carry
                    // all twelve keys listed here. A JSON null is stored as the text "null", and a
                    // number as its decimal text, for example 15 becomes "15".
                    map.put("CLIENT_ID", jArray.getJSONObject(i).get("CLIENT_ID").toString());
                    map.put("CLIENT_NAME", jArray.getJSONObject(i).get("CLIENT_NAME").toString());
                    map.put("EMAIL", jArray.getJSONObject(i).get("EMAIL").toString());
                    map.put("MOBILE_PHONE", jArray.getJSONObject(i).get("MOBILE_PHONE").toString());
                    map.put("REG_NR", jArray.getJSONObject(i).get("REG_NR").toString());
                    map.put("ADDRESS", jArray.getJSONObject(i).get("ADDRESS").toString());
                    map.put("CLIENT_NAME_PAYER", jArray.getJSONObject(i).get("CLIENT_NAME_PAYER").toString());
                    map.put("MANAGER", jArray.getJSONObject(i).get("MANAGER").toString());
                    map.put("GPS_COORDS", jArray.getJSONObject(i).get("GPS_COORDS").toString());
                    map.put("OBJECT_NAME", jArray.getJSONObject(i).get("OBJECT_NAME").toString());
                    map.put("CLIENT_NR", jArray.getJSONObject(i).get("CLIENT_NR").toString());
                    map.put("LOCATION_ID", jArray.getJSONObject(i).get("LOCATION_ID").toString());
                    dx.insert("CLIENTS", map);
                }
                // closeTransaction is reached only when every row was inserted without an
                // exception.
                dx.closeTransaction();
                dx.close();
                // Called only at the end of this branch, so the next table is requested only after
                // this one is written and its manager closed. An exception anywhere above prevents
                // every later step.
                getCars();
            } else if(method.equals("getCars")){

                // Follows the same open, begin, clean, parse, insert, close pattern as the clients
                // step. Each element must contain all 26 keys read below, or the step fails and
                // the chain stops.
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("CARS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("CAR_ID", jArray.getJSONObject(i).get("CAR_ID").toString());
                    map.put("CAR_MARKA", jArray.getJSONObject(i).get("CAR_MARKA").toString());
                    map.put("CAR_MODELIS", jArray.getJSONObject(i).get("CAR_MODELIS").toString());
                    map.put("CAR_NR", jArray.getJSONObject(i).get("CAR_NR").toString());
                    map.put("CAR_CLIENT_ID", jArray.getJSONObject(i).get("CAR_CLIENT_ID").toString());
                    map.put("CAR_SASIJAS_NR", jArray.getJSONObject(i).get("CAR_SASIJAS_NR").toString());
                    map.put("CAR_NOTES", jArray.getJSONObject(i).get("CAR_NOTES").toString());
                    map.put("ENGINE_VOLUME", jArray.getJSONObject(i).get("ENGINE_VOLUME").toString());
                    map.put("ENGINE_POWER", jArray.getJSONObject(i).get("ENGINE_POWER").toString());
                    map.put("CAR_KARBA", jArray.getJSONObject(i).get("CAR_KARBA").toString());
                    map.put("CAR_MOTORS", jArray.getJSONObject(i).get("CAR_MOTORS").toString());
                    map.put("CLASS_ID", jArray.getJSONObject(i).get("CLASS_ID").toString());
                    map.put("CAR_USER_ID", jArray.getJSONObject(i).get("CAR_USER_ID").toString());
                    map.put("REGULAR_SERVICE", jArray.getJSONObject(i).get("REGULAR_SERVICE").toString());
                    map.put("TYPE_NAME", jArray.getJSONObject(i).get("TYPE_NAME").toString());
                    map.put("PHYSICAL_LOCATION", jArray.getJSONObject(i).get("PHYSICAL_LOCATION").toString());
                    map.put("CHECKLIST", jArray.getJSONObject(i).get("CHECKLIST").toString());
                    map.put("REG_DATE", jArray.getJSONObject(i).get("REG_DATE").toString());
                    map.put("IS_ACTIVE", jArray.getJSONObject(i).get("IS_ACTIVE").toString());
                    map.put("PERSON", jArray.getJSONObject(i).get("PERSON").toString());
                    map.put("KASKO_DATE", jArray.getJSONObject(i).get("KASKO_DATE").toString());
                    map.put("OCTA_DATE", jArray.getJSONObject(i).get("OCTA_DATE").toString());
                    map.put("SURVEY_DATE", jArray.getJSONObject(i).get("SURVEY_DATE").toString());
                    map.put("CHANGE_FILTERS", jArray.getJSONObject(i).get("CHANGE_FILTERS").toString());
                    map.put("NFC", jArray.getJSONObject(i).get("NFC").toString());
                    map.put("BARCODE", jArray.getJSONObject(i).get("BARCODE").toString());
                    dx.insert("CARS", map);
                }
                dx.closeTransaction();
                dx.close();
                // The catalogue tables come next, in the order categories, groups, subgroups,
                // goods.
                getCategories();

            } else if(method.equals("getCategories")){

                dx = new DBManager(this.cn);
                dx.open();
                // Empties CATEGORIES before the transaction is begun.
                dx.cleanTable("CATEGORIES");
                dx.beginTransaction();
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The server sends the key as "ID", and it is stored under CATEGORY_ID, so the
                    // local column name differs from the JSON key.
                    map.put("CATEGORY_ID", jArray.getJSONObject(i).get("ID").toString());
                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString());
                    map.put("TREE_AMOUNT", jArray.getJSONObject(i).get("TREE_AMOUNT").toString());
                    dx.insert("CATEGORIES", map);
                }

                dx.closeTransaction();
                dx.close();
                getGroups();

            } else if(method.equals("getGroups")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("GROUPS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The server "ID" is stored as GROUP_ID, and CATEGORY_ID is copied unchanged
                    // from each element.
                    map.put("GROUP_ID", jArray.getJSONObject(i).get("ID").toString());
                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString());
                    map.put("TREE_AMOUNT", jArray.getJSONObject(i).get("TREE_AMOUNT").toString());
                    map.put("CATEGORY_ID", jArray.getJSONObject(i).get("CATEGORY_ID").toString());
                    dx.insert("GROUPS", map);
                }

                dx.closeTransaction();
                dx.close();
                getSubgroups();
            } else if(method.equals("getSubgroups")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("SUBGROUPS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The server "ID" is stored as SUBGROUP_ID, and GROUP_ID is copied unchanged
                    // from each element.
                    map.put("SUBGROUP_ID", jArray.getJSONObject(i).get("ID").toString());
                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString());
                    map.put("TREE_AMOUNT", jArray.getJSONObject(i).get("TREE_AMOUNT").toString());
                    map.put("GROUP_ID", jArray.getJSONObject(i).get("GROUP_ID").toString());
                    dx.insert("SUBGROUPS", map);
                }

                dx.closeTransaction();
                dx.close();
                getGoods();
            } else if (method.equals("getGoods")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("GOODS");
                // Each goods element must provide all 26 keys read below. A single missing key,
                // even in the last element, aborts the step after the table was already emptied.
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                Log.v("good1", "4");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    Log.v("good1", "5");
                    map.put("ACTION_START", jArray.getJSONObject(i).get("ACTION_START").toString());
                    map.put("ACTION_END", jArray.getJSONObject(i).get("ACTION_END").toString());
                    map.put("IS_AKCIJA", jArray.getJSONObject(i).get("IS_AKCIJA").toString());
                    map.put("ACTION_PERCENT", jArray.getJSONObject(i).get("ACTION_PERCENT").toString());
                    map.put("OUR_PRICE", jArray.getJSONObject(i).get("OUR_PRICE").toString());
                    map.put("ACTION_PRICE", jArray.getJSONObject(i).get("ACTION_PRICE").toString());
                    map.put("PVN_ID", jArray.getJSONObject(i).get("PVN_ID").toString());
                    map.put("PRICE_TYPE", jArray.getJSONObject(i).get("PRICE_TYPE").toString());

                    map.put("OUR_PRICE_CURRENCY", jArray.getJSONObject(i).get("OUR_PRICE_CURRENCY").toString());
                    map.put("CURRENCY_ID", jArray.getJSONObject(i).get("CURRENCY_ID").toString());

                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString());
                    map.put("CODE1", jArray.getJSONObject(i).get("CODE1").toString());
                    map.put("CODE2", jArray.getJSONObject(i).get("CODE2").toString());
                    map.put("CODE3", jArray.getJSONObject(i).get("CODE3").toString());
                    map.put("CODE4", jArray.getJSONObject(i).get("CODE4").toString());
                    map.put("CODE5", jArray.getJSONObject(i).get("CODE5").toString());

                    map.put("GOOD_SELL_PRICE", jArray.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                    map.put("GOOD_ID", jArray.getJSONObject(i).get("GOOD_ID").toString());
                    map.put("PROFIT_PERCENT", jArray.getJSONObject(i).get("PROFIT_PERCENT").toString());
                    map.put("MEASURE_ID", jArray.getJSONObject(i).get("MEASURE_ID").toString());

                    map.put("SUBGROUP_ID", jArray.getJSONObject(i).get("SUBGROUP_ID").toString());
                    map.put("MIXED_NAME", jArray.getJSONObject(i).get("MIXED_NAME").toString());
                    map.put("GOOD_SELL_PRICE_FINAL", jArray.getJSONObject(i).get("GOOD_SELL_PRICE_FINAL").toString());
                    map.put("NFC", jArray.getJSONObject(i).get("NFC").toString());
                    map.put("BARCODE", jArray.getJSONObject(i).get("BARCODE").toString());
                    map.put("IS_SER_NR", jArray.getJSONObject(i).get("IS_SER_NR").toString());
                    // MODIFIED is not read from the server, and each downloaded row gets "0". The
                    // same value is written for every table from goods onward, except SELL_DET.
                    map.put("MODIFIED", "0");
                    Log.v("GOOD_ID", i+"");
                    dx.insert("GOODS", map);
                }
                dx.closeTransaction();
                dx.close();

                // getStocks and getStock differ by one letter but are separate steps. They fill
                // STOCKS first and then STOCK.
                getStocks();
            } else if (method.equals("getStocks")){

                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("STOCKS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Only the id and name are kept for each STOCKS element, and any other keys in
                    // the reply are ignored.
                    map.put("STOCK_NAME_ID", jArray.getJSONObject(i).get("STOCK_NAME_ID").toString());
                    map.put("STOCK_NAME", jArray.getJSONObject(i).get("STOCK_NAME").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("STOCKS", map);
                }
                dx.closeTransaction();
                dx.close();
                getStock();
            } else if (method.equals("getStock")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("STOCK");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // STOCK rows keep GOOD_ID, CODE1 and BARCODE exactly as sent. No lookup
                    // against the GOODS table happens here.
                    map.put("STOCK_ID", jArray.getJSONObject(i).get("STOCK_ID").toString());
                    map.put("STOCK_NR", jArray.getJSONObject(i).get("STOCK_NR").toString());
                    map.put("CODE1", jArray.getJSONObject(i).get("CODE1").toString());
                    map.put("BARCODE", jArray.getJSONObject(i).get("BARCODE").toString());
                    map.put("L1", jArray.getJSONObject(i).get("L1").toString());
                    map.put("OUR_PRICE", jArray.getJSONObject(i).get("OUR_PRICE").toString());
                    map.put("GOOD_SELL_PRICE", jArray.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                    map.put("AMOUNT", jArray.getJSONObject(i).get("AMOUNT").toString());
                    map.put("GOOD_ID", jArray.getJSONObject(i).get("GOOD_ID").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("STOCK", map);
                }
                dx.closeTransaction();
                dx.close();
                // After the stock tables, the chain moves on to document types.
                getDocTypes();
            } else if(method.equals("getDocTypes")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("DOC_TYPES");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // DOC_TYPES reads the same first five keys as DOC_PAY_TYPES, plus NEW_DEFAULT
                    // and DOCUMENT_TYPE.
                    map.put("ABR", jArray.getJSONObject(i).get("ABR").toString());
                    map.put("TYPE_TRANSLATE", jArray.getJSONObject(i).get("TYPE_TRANSLATE").toString());
                    map.put("MANUAL_TITLE", jArray.getJSONObject(i).get("MANUAL_TITLE").toString());
                    map.put("TITLE", jArray.getJSONObject(i).get("TITLE").toString());
                    map.put("TITLE_EN", jArray.getJSONObject(i).get("TITLE_EN").toString());
                    map.put("NEW_DEFAULT", jArray.getJSONObject(i).get("NEW_DEFAULT").toString());
                    map.put("DOCUMENT_TYPE", jArray.getJSONObject(i).get("DOCUMENT_TYPE").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("DOC_TYPES", map);
                }
                dx.closeTransaction();
                dx.close();
                // Continues with getDocPayTypes, whose branch follows the getSellDoc branch below.
                getDocPayTypes();
            } else if (method.equals("getSellDoc")){


                // Sell documents and their detail lines arrive together in one reply, so both
                // SELL_DOC and SELL_DET are emptied before any row of either is inserted.
                dx = new DBManager(this.cn);
                dx.open();
                dx.cleanTable("SELL_DOC");
                dx.cleanTable("SELL_DET");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                Log.v("SELL_DOC_ARR", jArray.toString());
                // Each document element needs the twenty keys read below plus SELL_DETS. A missing
                // key throws and stops the step partway through the inserts.
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("SELL_DOC_ID", jArray.getJSONObject(i).get("SELL_DOC_ID").toString());
                    map.put("DOC_SER_NR", jArray.getJSONObject(i).get("DOC_SER_NR").toString());
                    map.put("DOC_NR", jArray.getJSONObject(i).get("DOC_NR").toString());
                    map.put("DOC_TYPE", jArray.getJSONObject(i).get("DOC_TYPE").toString());
                    map.put("SELL_DATE", jArray.getJSONObject(i).get("SELL_DATE").toString());
                    map.put("CLIENT_ID", jArray.getJSONObject(i).get("CLIENT_ID").toString());
                    map.put("DOC_PAY_TYPE", jArray.getJSONObject(i).get("DOC_PAY_TYPE").toString());
                    map.put("STOCK_NR", jArray.getJSONObject(i).get("STOCK_NR").toString());
                    map.put("NOTES", jArray.getJSONObject(i).get("NOTES").toString());
                    map.put("PVN_ID", jArray.getJSONObject(i).get("PVN_ID").toString());
                    map.put("WORK_START_DATE", jArray.getJSONObject(i).get("WORK_START_DATE").toString());
                    map.put("WORK_END_DATE", jArray.getJSONObject(i).get("WORK_END_DATE").toString());
                    map.put("WORK_START_HOURS", jArray.getJSONObject(i).get("WORK_START_HOURS").toString());
                    map.put("WORK_END_HOURS", jArray.getJSONObject(i).get("WORK_END_HOURS").toString());
                    map.put("CAR_ID", jArray.getJSONObject(i).get("CAR_ID").toString());
                    map.put("CLIENT_COMPLAINT", jArray.getJSONObject(i).get("CLIENT_COMPLAINT").toString());
                    map.put("TASK_TYPE", jArray.getJSONObject(i).get("TASK_TYPE").toString());
                    map.put("WO_PVN", jArray.getJSONObject(i).get("WO_PVN").toString());
                    map.put("PVN", jArray.getJSONObject(i).get("PVN").toString());
                    map.put("W_PVN", jArray.getJSONObject(i).get("W_PVN").toString());
                    map.put("MODIFIED", "0");
                    Log.v("totoString", map.toString());
                    dx.insert("SELL_DOC", map);

                    // SELL_DETS must be present on every document. A JSON null renders as "null"
                    // and means no detail rows. Any other value must be an array, or getJSONArray
                    // throws. For example, a document with SELL_DETS null gets one SELL_DOC row
                    // and no SELL_DET rows.
                    if(!jArray.getJSONObject(i).get("SELL_DETS").toString().equals("null")) {
                        JSONArray qArray = jArray.getJSONObject(i).getJSONArray("SELL_DETS");
                        for (int j = 0; j < qArray.length(); j++) {

                            HashMap<String, String> map2 = new HashMap<String, String>();

                            // Each detail row takes SELL_DOC_ID from its own nested object, not
                            // from the parent document read above.
                            map2.put("SELL_DOC_ID", qArray.getJSONObject(j).get("SELL_DOC_ID").toString());
                            map2.put("SELL_DET_ID", qArray.getJSONObject(j).get("SELL_DET_ID").toString());
                            map2.put("PVN_RATE", qArray.getJSONObject(j).get("PVN_RATE").toString());
                            map2.put("SELL_PRICE_WO_DISCOUNT", qArray.getJSONObject(j).get("SELL_PRICE_WO_DISCOUNT").toString());
                            map2.put("DISCOUNT", qArray.getJSONObject(j).get("DISCOUNT").toString());
                            map2.put("AMOUNT", qArray.getJSONObject(j).get("AMOUNT").toString());
                            map2.put("MEASURE_L1", qArray.getJSONObject(j).get("MEASURE_L1").toString());
                            map2.put("MEASURE_ID", qArray.getJSONObject(j).get("MEASURE_ID").toString());
                            map2.put("STOCK_NR", qArray.getJSONObject(j).get("STOCK_NR").toString());
                            map2.put("STOCK_ID", qArray.getJSONObject(j).get("STOCK_ID").toString());
                            map2.put("CODE", qArray.getJSONObject(j).get("CODE").toString());
                            map2.put("NAME", qArray.getJSONObject(j).get("NAME").toString());
                            map2.put("GOOD_ID", qArray.getJSONObject(j).get("GOOD_ID").toString());
                            map2.put("PRICE", qArray.getJSONObject(j).get("PRICE").toString());
                            dx.insert("SELL_DET", map2);
                        }
                    }

                }
                dx.closeTransaction();
                // No request follows this branch, so a getSellDoc reply does not continue any
                // chain.
                dx.close();

            } else if (method.equals("getDocPayTypes")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("DOC_PAY_TYPES");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Pay types carry five text keys and get MODIFIED "0", with no extra fields.
                    map.put("ABR", jArray.getJSONObject(i).get("ABR").toString());
                    map.put("TYPE_TRANSLATE", jArray.getJSONObject(i).get("TYPE_TRANSLATE").toString());
                    map.put("MANUAL_TITLE", jArray.getJSONObject(i).get("MANUAL_TITLE").toString());
                    map.put("TITLE", jArray.getJSONObject(i).get("TITLE").toString());
                    map.put("TITLE_EN", jArray.getJSONObject(i).get("TITLE_EN").toString());
                    map.put("MODIFIED", "0");
                    Log.v("DOC_PAY_MAP", map.toString());
                    dx.insert("DOC_PAY_TYPES", map);
                }
                dx.closeTransaction();
                dx.close();
                // VAT rates are fetched next and stored in PVN_VALUE.
                getVAT();
            } else if (method.equals("getVAT")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("PVN_VALUE");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // PVN_PERCENT is stored as the text the server sends. No numeric conversion or
                    // range check happens here.
                    map.put("PVN_ID", jArray.getJSONObject(i).get("PVN_ID").toString());
                    map.put("PVN_PERCENT", jArray.getJSONObject(i).get("PVN_PERCENT").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("PVN_VALUE", map);
                }
                dx.closeTransaction();
                dx.close();
                getMeasures();
            } else if(method.equals("getMeasures")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("MEASURES");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Each measure keeps only its id and DEFAULT_NAME.
                    map.put("MEASURE_ID", jArray.getJSONObject(i).get("MEASURE_ID").toString());
                    map.put("DEFAULT_NAME", jArray.getJSONObject(i).get("DEFAULT_NAME").toString());
                    map.put("MODIFIED", "0");

                    Log.v("MEASURE_MAP", map.toString());
                    dx.insert("MEASURES", map);
                }
                dx.closeTransaction();
                dx.close();
                getWorkTypes();
            } else if(method.equals("getWorkTypes")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("WORK_TYPES");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");

                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // This key is spelled ABBR, not ABR as in the document type tables, for both
                    // the JSON key and the column.
                    map.put("ABBR", jArray.getJSONObject(i).get("ABBR").toString());
                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString());
                    map.put("MODIFIED", "0");
                    Log.v("workTypes", map.toString());
                    dx.insert("WORK_TYPES", map);
                }
                dx.closeTransaction();
                dx.close();
                getWorkers();
            } else if(method.equals("getWorkers")){
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("WORKERS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // USER_WORKER is copied as sent next to each worker's id and name.
                    map.put("WORKER_ID", jArray.getJSONObject(i).get("WORKER_ID").toString());
                    map.put("WORKER_NAME", jArray.getJSONObject(i).get("WORKER_NAME").toString());
                    map.put("USER_WORKER", jArray.getJSONObject(i).get("USER_WORKER").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("WORKERS", map);
                }
                dx.closeTransaction();
                dx.close();
                // The client-related tables follow, ending with car notes.
                getClientContactPersons();

            } else if(method.equals("getClientContactPersons")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("CLIENTS_CONTACT_PERSONS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Contact persons are stored with their CLIENT_ID as sent. Rows are not
                    // checked against CLIENTS.
                    map.put("PERSON_ID", jArray.getJSONObject(i).get("PERSON_ID").toString());
                    map.put("CLIENT_ID", jArray.getJSONObject(i).get("CLIENT_ID").toString());
                    map.put("PERSON_NAME", jArray.getJSONObject(i).get("PERSON_NAME").toString());
                    map.put("PERSON_SURNAME", jArray.getJSONObject(i).get("PERSON_SURNAME").toString());
                    map.put("PHONE1", jArray.getJSONObject(i).get("PHONE1").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("CLIENTS_CONTACT_PERSONS", map);
                }
                dx.closeTransaction();
                dx.close();
                getClientServiceSchedule();
            }  else if(method.equals("getClientServiceSchedule")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("CLIENT_SERVICE_SCHEDULE");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("CLIENT_SERVICE_SCHEDULE_ID", jArray.getJSONObject(i).get("CLIENT_SERVICE_SCHEDULE_ID").toString());
                    map.put("CLIENT_ID", jArray.getJSONObject(i).get("CLIENT_ID").toString());
                    // SERVICE_MONTH, SERVICE_DAY and SERVICE_LENGTH are copied as text exactly as
                    // received, and no date or number parsing happens here.
                    map.put("SERVICE_MONTH", jArray.getJSONObject(i).get("SERVICE_MONTH").toString());
                    map.put("SERVICE_DAY", jArray.getJSONObject(i).get("SERVICE_DAY").toString());
                    map.put("SERVICE_CHECKLIST_TYPE_ID", jArray.getJSONObject(i).get("SERVICE_CHECKLIST_TYPE_ID").toString());
                    map.put("GOOD_ID", jArray.getJSONObject(i).get("GOOD_ID").toString());
                    map.put("SERVICE_CHECKLIST_TYPE", jArray.getJSONObject(i).get("SERVICE_CHECKLIST_TYPE").toString());
                    map.put("SERVICE_LENGTH", jArray.getJSONObject(i).get("SERVICE_LENGTH").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("CLIENT_SERVICE_SCHEDULE", map);
                }
                dx.closeTransaction();
                dx.close();
                getSpareParts();
            } else if(method.equals("getSpareParts")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("CARS_SPARE_PARTS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Spare part rows keep both CAR_ID and GOOD_ID as sent, along with AMOUNT as
                    // text.
                    map.put("SPARE_PART_ID", jArray.getJSONObject(i).get("SPARE_PART_ID").toString());
                    map.put("CAR_ID", jArray.getJSONObject(i).get("CAR_ID").toString());
                    map.put("GOOD_ID", jArray.getJSONObject(i).get("GOOD_ID").toString());
                    map.put("AMOUNT", jArray.getJSONObject(i).get("AMOUNT").toString());
                    map.put("NOTES", jArray.getJSONObject(i).get("NOTES").toString());
                    map.put("REPLACE_ON_MAINTENANCE", jArray.getJSONObject(i).get("REPLACE_ON_MAINTENANCE").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("CARS_SPARE_PARTS", map);
                }
                dx.closeTransaction();
                dx.close();
                getNotes();
            } else if(method.equals("getNotes")) {
                dx = new DBManager(this.cn);
                dx.open();
                dx.beginTransaction();
                dx.cleanTable("CAR_NOTES");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Each note keeps every id it is sent with: car, client, sell document, sell
                    // detail and user.
                    map.put("NOTE_ID", jArray.getJSONObject(i).get("NOTE_ID").toString());
                    map.put("CAR_ID", jArray.getJSONObject(i).get("CAR_ID").toString());
                    map.put("CLIENT_ID", jArray.getJSONObject(i).get("CLIENT_ID").toString());
                    map.put("SELL_DOC_ID", jArray.getJSONObject(i).get("SELL_DOC_ID").toString());
                    map.put("SELL_DET_ID", jArray.getJSONObject(i).get("SELL_DET_ID").toString());
                    map.put("NOTE", jArray.getJSONObject(i).get("NOTE").toString());
                    map.put("USER_ID", jArray.getJSONObject(i).get("USER_ID").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("CAR_NOTES", map);
                }
                dx.closeTransaction();
                dx.close();
                // Last table write of the chain. commitSync is sent only after all eighteen table
                // steps have succeeded in order.
                commitSync();
            } else if(method.equals("commitSync")){
                // The commitSync reply is not parsed or stored. Its arrival alone ends the run.
                Log.v("statuss", "end");
                // Starts the intent stored by putIntent, with cn as the starting context.
                // putIntent must therefore have been called before this reply arrives.
                this.cn.startActivity(intent);
            } else if(method.equals("getSellDocWorkers")) {
                // Rebuilds SELL_DOC_WORKERS from WORKER_ID and SELL_DOC_ID pairs. No request
                // follows it.
                dx = new DBManager(this.cn);
                dx.open();
                dx.cleanTable("SELL_DOC_WORKERS");
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("WORKER_ID", jArray.getJSONObject(i).get("WORKER_ID").toString());
                    map.put("SELL_DOC_ID", jArray.getJSONObject(i).get("SELL_DOC_ID").toString());
                    map.put("MODIFIED", "0");
                    dx.insert("SELL_DOC_WORKERS", map);
                }
                dx.closeTransaction();
                dx.close();
            }
        } catch (Exception e){
            // Any exception in a step ends here. It is logged with the method name as the message,
            // and its text is shown in a long toast. No next request is sent, so the chain stops
            // and the final intent is not started.
            Log.e("OfflineNew", method, e);
            Toast.makeText(this.cn, e.toString(), Toast.LENGTH_LONG).show();
            // The null check covers a failure before any step has created a manager, for example a
            // null method name on the very first reply, which throws at the first equals call.
            if (dx != null) {
                dx.close();
            }
        }
    }

    /**
     * Stores the context, host and full_offline value. putIntent, and putUser when a user id is
     * needed, should be called before execute so these fields are ready when the chain ends.
     */
    public OfflineNew(Context cn, View view, String host, int full_offline){
        this.cn = cn;
        this.host = host;
        this.full_offline = full_offline;

    }
    /**
     * Sets the activity that the commitSync branch starts. It must be set before that reply comes
     * back.
     */
    public void putIntent(Intent intent){
        this.intent = intent;
    }


    /**
     * Only the first request is sent from here. Every later step is sent from processFinish as
     * each reply arrives.
     */
    public void execute() throws ExecutionException, InterruptedException {
        initSyncTree();
    }


    /**
     * Entry point of the chain. getClients is always the first step.
     */
    public void initSyncTree(){
        getClients();
    }

    public void getClients(){
        Request mPostCall;
        // Each Request gets the step name, a parameter map, the context, a true flag, the progress
        // text for the step and a second true flag. processFinish matches the reply by this same
        // name, so renaming a step means changing both the request and its branch.
        mPostCall = new Request("getClients", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_clients), true );
        // The delegate is set before execute so that the reply is routed back into this object's
        // processFinish.
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getCars(){
        Request mPostCall;
        mPostCall = new Request("getCars", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_cars), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getStocks(){
        Request mPostCall;
        mPostCall = new Request("getStocks", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_stocks_entries), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getCategories(){
        Request mPostCall;
        mPostCall = new Request("getCategories", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_categories), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getGroups(){
        Request mPostCall;
        mPostCall = new Request("getGroups", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_groups), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getSubgroups(){
        Request mPostCall;
        mPostCall = new Request("getSubgroups", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_subgroups), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getGoods(){
        Request mPostCall;
        mPostCall = new Request("getGoods", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_goods), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getStock(){
        Request mPostCall;
        mPostCall = new Request("getStock", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_stock_entries), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getDocTypes(){
        Map<String, String> postData = new HashMap<String, String>();
        // Apart from commitSync, this is the only step that sends a parameter: CHOOSE set to "1".
        // Every other step sends an empty map.
        postData.put("CHOOSE", "1");
        Request mPostCall = new Request("getDocTypes", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_doc_types), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getDocPayTypes() {
        HashMap<String, String> postData = new HashMap<String, String>();
        Request mPostCall = new Request("getDocPayTypes", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_doc_pay_types), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getVAT() {
        HashMap<String, String> postData = new HashMap<String, String>();
        Request mPostCall = new Request("getVAT", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_vat), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getMeasures() {
        HashMap<String, String> postData = new HashMap<String, String>();
        Request mPostCall = new Request("getMeasures", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_measures), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getWorkTypes() {
        HashMap<String, String> postData = new HashMap<String, String>();
        Request mPostCall = new Request("getWorkTypes", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_work_types), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getWorkers() {
        HashMap<String, String> postData = new HashMap<String, String>();
        Request mPostCall = new Request("getWorkers", postData, this.cn,true, this.cn.getResources().getString(R.string.updating_workers), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getClientContactPersons() {
        Request mPostCall;
        mPostCall = new Request("getClientContactPersons", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_client_contact_persons), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getClientServiceSchedule() {
        Request mPostCall;
        mPostCall = new Request("getClientServiceSchedule", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.update_client_service_schedule), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getSpareParts() {
        Request mPostCall;
        mPostCall = new Request("getSpareParts", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_spare_parts), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
    public void getNotes() {
        Request mPostCall;
        mPostCall = new Request("getNotes", new HashMap<String, String>(), this.cn,true, this.cn.getResources().getString(R.string.updating_notes), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }

    /**
     * Sets the id that commitSync sends. Call it before the chain reaches that last step, or 0 is
     * sent.
     */
    public void putUser(int user_id){
        this.user_id = user_id;
    }

    /**
     * Sent only after the notes step has written its table. Its reply reaches the commitSync
     * branch, which starts the stored intent.
     */
    public void commitSync(){
        Map<String,String> postData = new HashMap<String,String>();
        // The id is sent as decimal text, so 42 becomes "42". If putUser was never called, "0" is
        // sent.
        postData.put("user_id",""+this.user_id);

        Request mPostCall = new Request("commitSync", postData, this.cn,true, this.cn.getResources().getString(R.string.commit_sync), true );
        mPostCall.delegate = this;
        mPostCall.execute();
    }
}
