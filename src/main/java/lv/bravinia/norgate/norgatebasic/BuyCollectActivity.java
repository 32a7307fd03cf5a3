/*
 * Records goods collected against one buy document and has two modes. When the intent carries
 * buy_det_id, only the amount of that existing line can be edited: the good picker, the add button
 * and the camera button are hidden, and the finish button sends the new amount as
 * changeBuyDetCollected. Otherwise the user picks a good by typing (a local GOODS search fills a
 * dropdown), by picking from the dropdown, or by scanning or typing a barcode. Each of these paths
 * fills the hidden good-id field, sets the amount to 1 and calls checkGood, whose server reply in
 * processFinish shows either collected/ordered or a not-in-document notice. The add button sends
 * addCollectedBuy, and its reply clears the form for the next good.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyCollectActivity extends AppCompatActivity implements AsyncResponse
{
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Index-aligned with mixed_names: the dropdown is built from mixed_names, and a dropdown click
     * uses its position to read the id here, so both lists are always rebuilt together.
     */
    ArrayList<String> goods_ids = new ArrayList<String>();
    ArrayList<String> mixed_names = new ArrayList<String>();
    /**
     * Previous text of input_good, kept so the watcher can tell a one-character edit from a larger
     * jump in length.
     */
    String tmpString = "";
    String host = "";
    int user_id = 0;
    int buy_doc_id = 0;
    /**
     * Zero means add mode; a positive value means the activity edits the collected amount of that
     * existing document line.
     */
    int buy_det_id = 0;
    float collected = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v("testing", "TheTest");
        setContentView(R.layout.buy_collect);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        Intent intent = getIntent();
        // getInt falls back to 0 when the key is absent, but getExtras() itself must not be null,
        // so the intent has to carry extras.
        buy_doc_id = intent.getExtras().getInt("buy_doc_id");
        Log.v("testing", "TheTest");
        // Edit mode receives the line id and collected amount as strings; parseInt and parseFloat
        // throw on non-numeric text. A collected value of "2" is shown as "2.0" because it goes
        // through a float.
        if (intent.hasExtra("buy_det_id"))
        {
            buy_det_id = Integer.parseInt(intent.getExtras().getString("buy_det_id"));
            Log.v("changeBuyDetCollected", buy_det_id + "");
            collected = Float.parseFloat(intent.getExtras().getString("collected"));
            String name = intent.getExtras().getString("name");
            EditText amount = (EditText) findViewById(R.id.BUY_DET_AMOUNT);
            amount.setText(collected + "");
            amount.requestFocus();
            amount.setSelectAllOnFocus(true);

            TextView nameTextView = (TextView)findViewById(R.id.client_name_title);
            nameTextView.setText(getString(R.string.name) + ": " + name);
            // Hides every control that chooses or adds a good, so in edit mode only the amount can
            // change.
            findViewById(R.id.input_good).setVisibility(View.GONE);
            findViewById(R.id.input_good).setVisibility(View.GONE);
            findViewById(R.id.add_collect).setVisibility(View.GONE);
            findViewById(R.id.takePicture).setVisibility(View.GONE);
        }
        Log.v("testing", "TheTest");
        host = prefs.getString("host", "");
        // Defaults to 0 when no user id has been stored.
        user_id = prefs.getInt("user_id", 0);
        Log.v("testing", "TheTest");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.collecting));
        final AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
        final EditText input_good_id = (EditText) findViewById(R.id.BUY_COLLECT_GOOD_ID);


        Button returnBtn = (Button) findViewById(R.id.end_collect);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("changeBuyDetCollected", buy_det_id + "");
                // In edit mode the activity does not close here; it closes in processFinish once
                // the changeBuyDetCollected reply arrives. In add mode it closes straight away.
                if (buy_det_id > 0)
                {
                    Map<String, String> rq = new HashMap<String, String>();
                    rq.put("GOOD_ID", input_good_id.getText().toString());
                    rq.put("user_id", user_id + "");
                    rq.put("BUY_DOC_ID", buy_doc_id + "");
                    rq.put("BUY_DET_ID", buy_det_id + "");
                    rq.put("AMOUNT", ((EditText) findViewById(R.id.BUY_DET_AMOUNT)).getText().toString());
                    String pm = getString(R.string.collecting_good);
                    Request request = new Request("changeBuyDetCollected", rq, BuyCollectActivity.this, true, pm, true);
                    request.delegate = BuyCollectActivity.this;
                    request.execute();

                }
                else
                    finish();
            }
        });

        Button addCollect = (Button) findViewById(R.id.add_collect);
        addCollect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> rq = new HashMap<String, String>();
                rq.put("GOOD_ID", input_good_id.getText().toString());
                rq.put("user_id", user_id+"");
                rq.put("BUY_DOC_ID", buy_doc_id+"");
                // The amount is sent exactly as typed, with no local check.
                rq.put("AMOUNT", ((EditText) findViewById(R.id.BUY_DET_AMOUNT)).getText().toString());
                String pm = getString(R.string.collecting_good);
                Request request = new Request("addCollectedBuy", rq, BuyCollectActivity.this, true, pm, true);
                request.delegate = BuyCollectActivity.this;
                request.execute();

            }
        });


        input_good.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Defaults the amount to 1 for each newly chosen good, then asks the server about
                // it.
                input_good_id.setText(goods_ids.get(position));
                ((EditText) findViewById(R.id.BUY_DET_AMOUNT)).setText("1");

                checkGood();
            }
        });
        input_good.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Text containing a newline is treated as a complete barcode and looked up by
                // exact barcode instead of by name.
                if (s.toString().contains("\n"))
                {
                    foundBarcode(s.toString());
                }
                else if (s.toString().length() > 2 && Math.abs(s.toString().length() - tmpString.length()) == 1)
                {
                    // quotes are doubled so the search text stays inside the SQL literal
                    String search = s.toString().replace("'", "''");

                    DBManager database = new DBManager(BuyCollectActivity.this);
                    database.open();
                    database.beginTransaction();
                    // Matches the typed text anywhere in the product name or in CODE1.
                    Cursor cursor = database.fetchRaw("SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME " +
                            "FROM GOODS " +
                            "WHERE  (GOODS.MIXED_NAME LIKE '%" + search + "%' OR GOODS.CODE1 LIKE '%" + search + "%') ", new HashMap<String, String>(), "=", "OR");
                    cursor.moveToFirst();
                    goods_ids = new ArrayList<String>();
                    mixed_names = new ArrayList<String>();
                    while (!cursor.isAfterLast())
                    {
                        Map<String, String> rq = new HashMap<String, String>();
                        goods_ids.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                        // Dropdown label is the code in brackets followed by the name, e.g. CODE1
                        // "A12" and name "Milk" give "[A12] Milk".
                        mixed_names.add("[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "] " + cursor.getString(cursor.getColumnIndex("MIXED_NAME")));
                        cursor.moveToNext();
                    }
                    cursor.close();
                    database.closeTransaction();
                    database.close();
                    AutoCompleteAdapter adapter = new AutoCompleteAdapter(BuyCollectActivity.this, android.R.layout.simple_dropdown_item_1line, mixed_names.toArray(new String[0]));
                    input_good.setAdapter(adapter);
                }
                // Updated on every change, including changes that start no search, so the next
                // length comparison uses the latest text.
                tmpString = s.toString();
            }

        });
        ImageView takePicture = (ImageView) findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The scanner opens only on a tap made while camera permission is already granted;
                // otherwise this tap only asks for the permission.
                int permissionCamera = ContextCompat.checkSelfPermission(BuyCollectActivity.this, Manifest.permission.CAMERA);
                if (permissionCamera != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(BuyCollectActivity.this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
                }
                else
                {
                    Intent intent = new Intent(BuyCollectActivity.this, SimpleScannerActivity.class);
                    // Request code 2 is the value onActivityResult checks for a scan result.
                    startActivityForResult(intent, 2);
                }

            }
        });
    }
    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {

        } else if (requestCode == 2)
        {
            // A scan that returns no intent, such as a cancelled one, is ignored.
            if (data != null)
            {
                String barcode = data.getStringExtra("barcode");

                foundBarcode(barcode);

            }
        }
    }
    /**
     * Looks the barcode up case-insensitively after stripping newlines, so "abc123\n" is compared
     * as "ABC123". With several matching rows, the last row's name and id stay in the fields. With
     * no match, the fields keep their earlier values, but the amount is still reset to 1 and
     * checkGood runs on whatever id is in the field. Writing the name into input_good fires the
     * text watcher, which searches again only if the length changed by exactly one.
     */
    public void foundBarcode(String barcode)
    {
        DBManager database = new DBManager(BuyCollectActivity.this);
        database.open();
        database.beginTransaction();
        // quotes are doubled so the barcode stays inside the SQL literal
        String rawSql = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME " +
                "FROM GOODS " +
                "WHERE  UPPER(GOODS.BARCODE) = '" + barcode.replace("\n","").toUpperCase().replace("'", "''") + "'";
        Log.v("rawSql", rawSql);
        Cursor cursor = database.fetchRaw(rawSql, new HashMap<String, String>(), "=", "OR");
        cursor.moveToFirst();
        goods_ids = new ArrayList<String>();
        mixed_names = new ArrayList<String>();
        while (!cursor.isAfterLast())
        {
            Map<String, String> rq = new HashMap<String, String>();
            AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
            EditText input_good_id = (EditText) findViewById(R.id.BUY_COLLECT_GOOD_ID);
            input_good.setText(cursor.getString(cursor.getColumnIndex("MIXED_NAME")));
            input_good_id.setText(cursor.getString(cursor.getColumnIndex("GOOD_ID")));
            cursor.moveToNext();
        }
        ((EditText) findViewById(R.id.BUY_DET_AMOUNT)).setText("1");
        cursor.close();
        database.closeTransaction();
        database.close();
        checkGood();
    }
    /**
     * The id "0" is the no-selection value that clearData writes. Any other value is sent to the
     * server as checkColBuy, and the reply is handled in processFinish.
     */
    public void checkGood()
    {
        EditText input_good_id = (EditText) findViewById(R.id.BUY_COLLECT_GOOD_ID);
        if (!input_good_id.getText().toString().equals("0"))
        {

            Map<String, String> rq = new HashMap<String, String>();
            rq.put("GOOD_ID", input_good_id.getText().toString());
            rq.put("user_id", user_id+"");
            rq.put("BUY_DOC_ID", buy_doc_id+"");

            String pm = getString(R.string.checking_good);
            Request request = new Request("checkColBuy", rq, this, true, pm, true);
            request.delegate = this;
            request.execute();
        } else
        {
            Toast toast = Toast.makeText(this, getString(R.string.no_goods_selected), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns the form to its state before selection: id "0", empty name and amount, and both
     * status lines hidden.
     */
    public void clearData()
    {
        EditText input_good_id = (EditText) findViewById(R.id.BUY_COLLECT_GOOD_ID);
        AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
        input_good_id.setText("0");
        input_good.setText("");
        findViewById(R.id.collectedInfo).setVisibility(View.GONE);
        findViewById(R.id.notinBuyDoc).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.BUY_DET_AMOUNT)).setText("");
    }

    /**
     * Branches on the same request names passed to Request in this class; a missing JSON key makes
     * getString throw, and the JSONException propagates to the caller.
     */
    @Override
    public void processFinish(String output, String type, List<HashMap<String, String>> items) throws JSONException
    {
        if (type.equals("checkColBuy"))
        {
            // The reply is expected as {"response":{...}} with the keys COLLECTED, AMOUNT and
            // EXISTS_IN_BDOC.
            JSONObject response = new JSONObject(output).getJSONObject("response");
            final String collected = response.getString("COLLECTED");
            final String amount = response.getString("AMOUNT");
            String exists = response.getString("EXISTS_IN_BDOC");
            // "0" means the good is not in this buy document, so only the notice is shown.
            // Otherwise the collected/ordered line is shown, e.g. COLLECTED "3" and AMOUNT "10"
            // give "Collected: 3/10" using the collected string resource.
            if (exists.equals("0"))
            {
                findViewById(R.id.notinBuyDoc).setVisibility(View.VISIBLE);
                findViewById(R.id.collectedInfo).setVisibility(View.GONE);
            } else
            {
                findViewById(R.id.notinBuyDoc).setVisibility(View.GONE);
                TextView collectedInfo = (TextView) findViewById(R.id.collectedInfo);
                collectedInfo.setVisibility(View.VISIBLE);
                collectedInfo.setText(getString(R.string.collected) + ": " + collected + "/" + amount);
            }
        }
        else if (type.equals("addCollectedBuy"))
        {
            Toast toast = Toast.makeText(this, getString(R.string.good_collected), Toast.LENGTH_SHORT);
            toast.show();
            clearData();
        }
        else if (type.equals("changeBuyDetCollected"))
        {
            finish();
        }
    }
}
