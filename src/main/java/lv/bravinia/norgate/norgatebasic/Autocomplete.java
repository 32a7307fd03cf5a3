/*
 * Loads client or car rows from the local database into parallel lists that feed an
 * AutoCompleteTextView, and manages a contact-person Spinner that takes turns with a free-text
 * EditText. When a suggestion is picked, its ID is written to a separate TextView. If a spinner is
 * set, that client's contact persons are loaded into it, and a matching VAT spinner entry and a
 * verification date view are updated. NAMES, IDS, PVN_PERCENT and VERIFICATION_DATES are all read
 * with the same index, so rows must be added to them together. Call setSpinner before any spinner
 * method, and fill the lists with getClients or getCars before initAutocomplete.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Autocomplete {
    Context context;
    /**
     * Suggestion labels shown in the dropdown; position n here matches position n in IDS.
     */
    ArrayList<String> NAMES;
    ArrayList<String> IDS;
    ArrayAdapter adapter;
    Spinner spinner;
    EditText editText;
    Spinner vatSpinner = null;
    String client_id = null;
    boolean serialNumberAlternative = false;
    boolean serialNumber = false;
    /**
     * VAT value per client, filled by getClients at the same index as NAMES; the click handler
     * compares it case-insensitively with the VAT spinner's item text.
     */
    ArrayList<String> PVN_PERCENT;
    /**
     * Filled only by getCars, with an empty string for a null date so its indexes stay aligned
     * with NAMES.
     */
    ArrayList<String> VERIFICATION_DATES;
    /**
     * 0 means no location filter in getClients.
     */
    int location_id = 0;


    //clients_contact_persons spinner
    ArrayList<String> ccp_ids = new ArrayList<String>();
    ArrayList<String> ccp_names = new ArrayList<String>();

    public Autocomplete(Context context) {


        // Each list except VERIFICATION_DATES starts with one placeholder entry, so the first
        // loaded client lands at index 1; VERIFICATION_DATES starts empty, so the click handler's
        // date update is skipped until getCars fills it.
        NAMES = new ArrayList<String>() {{
            add("b");
        }};
        IDS = new ArrayList<String>() {{
            add("0");
        }};
        PVN_PERCENT = new ArrayList<String>() {{
            add("-");
        }};
        VERIFICATION_DATES = new ArrayList<String>() {{

        }};
        this.context = context;

    }
    public void addSerialNumber(){
        this.serialNumber = true;
    }

    public void addSerialNumberAlternative(){
        this.serialNumberAlternative = true;
    }
    /**
     * Appends to the seeded lists rather than replacing them, and filters on LOCATION_ID only when
     * location_id is above 0.
     */
    public void getClients() {
        DBManager dbManager = new DBManager(context);
        dbManager.open();

        dbManager.beginTransaction();
        Map values = new HashMap<String, String>();
        if(location_id > 0) {
            values.put("LOCATION_ID", location_id+"");
        }
        Log.v("LOCATIONSSS", location_id+"");
        Cursor cursor = dbManager.fetch("CLIENTS", new String[]{"_id", "CLIENT_ID", "CLIENT_NAME","PVN_PERCENT"}, values, "=", " and ");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Rows with a null ID or name are skipped so NAMES, IDS and PVN_PERCENT grow together.
            if (cursor.getString(cursor.getColumnIndex("CLIENT_ID")) != null && cursor.getString(cursor.getColumnIndex("CLIENT_NAME")) != null) {

                IDS.add(cursor.getString(cursor.getColumnIndex("CLIENT_ID")));
                NAMES.add(cursor.getString(cursor.getColumnIndex("CLIENT_NAME")));
                PVN_PERCENT.add(cursor.getString(cursor.getColumnIndex("PVN_PERCENT")));
            }
        }
        cursor.close();
        dbManager.closeTransaction();
        dbManager.close();

    }
    public void setVatSpinner(Spinner vatSpinner){
        this.vatSpinner = vatSpinner;
    }
    /**
     * Replaces NAMES, IDS and VERIFICATION_DATES with car rows; serialNumberAlternative takes
     * precedence over serialNumber when both are set.
     */
    public void getCars() {
        NAMES.clear();
        IDS.clear();
        VERIFICATION_DATES.clear();
        String sqlString;
        DBManager dbManager = new DBManager(context);
        dbManager.open();
        dbManager.beginTransaction();

        if(serialNumberAlternative ){
            // The chassis number goes on a new line here, after a space in the next branch, and is
            // left out by default; in SQLite, || yields NULL if any column is NULL, so COALESCE
            // turns such a row's label into ''.
            sqlString = "SELECT CAR_ID,VERIFICATION_DATE, COALESCE(CARS.CAR_MARKA || ' ' || CARS.CAR_MODELIS || ' ' || CARS.CAR_NR || '\n' || CARS.CAR_SASIJAS_NR , '') CAR FROM CARS";
        }else if(serialNumber) {
            sqlString = "SELECT CAR_ID,VERIFICATION_DATE, COALESCE(CARS.CAR_MARKA || ' ' || CARS.CAR_MODELIS || ' ' || CARS.CAR_NR || ' ' || CARS.CAR_SASIJAS_NR , '') CAR FROM CARS";
        }else{
            sqlString = "SELECT CAR_ID, VERIFICATION_DATE, COALESCE(CARS.CAR_MARKA || ' ' || CARS.CAR_MODELIS || ' ' || CARS.CAR_NR, '') CAR FROM CARS";
        }
        // Restricts the list to one client's cars; the value is inserted into the SQL text as
        // given.
        if(client_id != null){
            sqlString += " WHERE CAR_CLIENT_ID = "+client_id;
        }

        Cursor cursor = dbManager.fetchRaw(sqlString.toString(), new HashMap<>(), "", "OR");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                NAMES.add(cursor.getString(cursor.getColumnIndex("CAR")));
                IDS.add(cursor.getString(cursor.getColumnIndex("CAR_ID")));
                if(cursor.getString(cursor.getColumnIndex("VERIFICATION_DATE")) != null) {
                    VERIFICATION_DATES.add(cursor.getString(cursor.getColumnIndex("VERIFICATION_DATE")));
                }else{
                    VERIFICATION_DATES.add("");
                }
        }

        cursor.close();
        dbManager.closeTransaction();
        dbManager.close();

    }
    public void setSpinner(Spinner spinner, EditText editText) {
        this.spinner = spinner;
        this.editText = editText;
    }

    public boolean isSpinner() {
        if (spinner != null) {
            return true;
        } else {
            return false;
        }
    }

    public int getSpinnerIndex() {
        int index = spinner.getSelectedItemPosition();
        return index;
    }

    /**
     * Maps the selected spinner position to a contact person ID; position 0 gives the "0"
     * placeholder after initSpinner.
     */
    public String getSpinnerID() {
        int index = spinner.getSelectedItemPosition();
        String spinnerID = ccp_ids.get(index);
        return spinnerID;
    }

    public void setLocationId(int id) {
        location_id = id;
    }

    public String getCustomTextValue() {
        String customTextValue = editText.getText().toString();
        return customTextValue;
    }

    /**
     * Appends the client's persons after whatever ccp lists already hold, so it is meant to follow
     * initSpinner, leaving the placeholder at index 0.
     */
    public void loadSpinner(String client_id) {
        DBManager dbManager = new DBManager(context);
        dbManager.open();
        dbManager.beginTransaction();
        String rawSqlString2 = "SELECT PERSON_ID, PERSON_NAME, PERSON_SURNAME" +
                " FROM CLIENTS_CONTACT_PERSONS WHERE CLIENT_ID = " + client_id;

        Cursor cursor2 = dbManager.fetchRaw(rawSqlString2, new HashMap<>(), "", "OR");
        for (cursor2.moveToFirst(); !cursor2.isAfterLast(); cursor2.moveToNext()) {
            ccp_ids.add(cursor2.getString(cursor2.getColumnIndex("PERSON_ID")));
            String person_name = "";
            // Name and surname are joined with no separator, and a null part is skipped, so a
            // person with only a surname shows just the surname.
            if (cursor2.getString(cursor2.getColumnIndex("PERSON_NAME")) != null) {
                person_name += "" + cursor2.getString(cursor2.getColumnIndex("PERSON_NAME"));
            }
            if (cursor2.getString(cursor2.getColumnIndex("PERSON_SURNAME")) != null) {
                person_name += cursor2.getString(cursor2.getColumnIndex("PERSON_SURNAME"));
            }
            ccp_names.add(person_name);
        }
        Log.v("rawSqlString2", ccp_names.toString());
        cursor2.close();
        dbManager.closeTransaction();
        dbManager.close();
        // The adapter holds a copied array, so it must be rebuilt to show the new persons.
        reloadSpinner();
    }

    /**
     * Appends without rebuilding the adapter; reloadSpinner must run before the entry appears.
     */
    public void addCCPEntry(String id, String nick) {
        Log.v("reloadingSpinner", id);
        Log.v("reloadingSpinner", nick);
        ccp_ids.add(id);
        ccp_names.add(nick);
    }

    public void reloadSpinner() {
        Log.v("reloadingSpinner", ccp_names.toString());

        String[] names = ccp_names.toArray(new String[]{});

        adapter = new ArrayAdapter<>(context, R.layout.spinner_row, names);
        spinner.setAdapter(adapter);

        // More than one entry means at least one real person besides the placeholder. For example,
        // placeholder plus two persons gives size 3, selects index 1 and shows the spinner; a lone
        // placeholder shows the text field instead.
        if (ccp_names.size() > 1) {
            spinner.setSelection(1);
            toggleSpinner();
        } else {
            toggleOffSpinner();
        }
    }

    public void toggleSpinner() {
        spinner.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
    }

    public void toggleOffSpinner() {
        spinner.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
    }

    public void showInput() {
        editText.setVisibility(View.VISIBLE);
    }

    public void hideInput() {
        editText.setVisibility(View.GONE);
    }

    /**
     * Finds the position by ID in ccp_ids, which shares its order with the adapter's names.
     */
    public void setSelection(String ccpID) {
        int index = ccp_ids.indexOf(ccpID);
        spinner.setSelection(index);
    }

    /**
     * Resets both lists to the single placeholder and attaches a listener: position 0 shows the
     * EditText for custom text, and any other position hides it.
     */
    public void initSpinner() {
        ccp_names.clear();
        ccp_ids.clear();
        ccp_names.add("-");
        ccp_ids.add("0");

        String[] names = ccp_names.toArray(new String[]{});

        adapter = new ArrayAdapter<>(context, R.layout.spinner_row, names);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 0) {
                    showInput();
                } else {
                    hideInput();
                }

                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    public void initAutocomplete(AutoCompleteTextView textView, TextView textview_id) {
        textView.setAdapter(null);
        // The adapter is built over the current NAMES contents, so the lists should be loaded
        // before this call.
        textView.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_row_mini, NAMES));


        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                Log.v("showKeyboard", "showIt");

                int index = i;
                // The click position i counts within the filtered dropdown, not NAMES, so the
                // index is looked up from the chosen text instead. For example, typing "Ab" may
                // show only NAMES[5] at position 0, and indexOf maps it back to 5; duplicate names
                // resolve to the first one.
                if(textView.getText().toString().length() > 0) {
                    index = NAMES.indexOf(textView.getText().toString());

                    textview_id.setText(IDS.get(index));


                    if (spinner != null) {
                        //load spinner with persons names from client_cp db
                        initSpinner();
                        loadSpinner(IDS.get(index));
                    }
                }else{
                    // Empty text means no selection: clear the ID and fall back to the text field.
                    textview_id.setText("");

                    if (spinner != null) {
                        toggleOffSpinner();
                    }
                }
                if(PVN_PERCENT.size() > 0 ) {
                    // Select respective vat from spinner
                    if(vatSpinner != null) {
                        // Every matching item is selected in turn, so the last match wins.
                        for (int zzzz = 0; zzzz < vatSpinner.getCount(); zzzz++) {
                            if (vatSpinner.getItemAtPosition(zzzz).toString().equalsIgnoreCase(PVN_PERCENT.get(index))) {

                                vatSpinner.setSelection(zzzz);
                            }
                        }
                    }
                }

                Log.v("VERIFCATION_DATES", VERIFICATION_DATES.toString());
                // Only after getCars has filled the dates; the view is looked up in the hosting
                // Activity, so context must be an Activity here.
                if(VERIFICATION_DATES.size() > 0){
                    String verificationDate = (String) VERIFICATION_DATES.get(index);
                    TextView verificationDateTextView = (TextView) ((Activity) context).findViewById(R.id.VERIFICATION_DATE);

                    verificationDateTextView.setText(verificationDate);
                }

            }
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the field also clears the stored ID, so a removed choice does not leave
                // its ID behind.
                if (charSequence.length() == 0) {
                    textview_id.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    public ArrayList<String> getValues() {
        return this.NAMES;
    }

    public ArrayList<String> getIDS() {
        return this.IDS;
    }
    public void setClientId(String client_id){
        this.client_id = client_id;
    }
}
