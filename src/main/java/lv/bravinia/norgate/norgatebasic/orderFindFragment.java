/*
 * Shows order documents, their ordered goods and a goods-collection list in three tabs, all filled
 * from one server response. onCreateView builds the screen, wires the filter widgets and starts
 * two requests: the stock category load and a first searchOrders call. searchOrders reads every
 * filter widget into a parameter map and sends a "getOrderDocs" request with this fragment as
 * delegate. processFinish handles each reply by its request name. It fills the spinner lists,
 * parses the order response into orderDocs, orderDets and orderDetsCol with their child maps, and
 * binds the list adapters. The collect button posts the checked goods; on success a new search is
 * run. turnOffFilters and turnOnFilters share the filter and filtersActive fields to decide which
 * filter controls the current tab shows.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link orderFindFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class orderFindFragment extends Fragment implements AsyncResponse{
	private OnFragmentInteractionListener mListener;
	ListView listView_orderDocs;
	ExpandableListView listView_dets;
	ExpandableListView listView_collection;
	/**
	 * Set in onCreateView from the activity's layout inflater service; being static, it is shared
	 * by every instance of this fragment.
	 */
	private static LayoutInflater inflaterView = null;
	/**
	 * Stock category, group and subgroup spinners; each selection triggers the load of the next
	 * level's list through processFinish.
	 */
	Spinner categorySpinner, groupSpinner, subgroupSpinner;
	/**
	 * Label and id lists are kept in step: index i of categories is the label for category_ids
	 * index i. Index 0 always holds the "-- --" placeholder with id "0", so a spinner position can
	 * be used directly as an index into the id list. The group and subgroup pairs below follow the
	 * same rule.
	 */
	ArrayList<String> categories = new ArrayList<String>();
	ArrayList<String> category_ids = new ArrayList<String>();
	ArrayList<String> groups = new ArrayList<String>();
	ArrayList<String> group_ids = new ArrayList<String>();
	ArrayList<String> subgroups = new ArrayList<String>();
	ArrayList<String> subgroup_ids = new ArrayList<String>();
	View myFragmentView;
	/**
	 * Rows of the document list. processFinish clears this list in place and rebuilds it, starting
	 * with a header row (IS_TITLE "1"). showOrders' adapter and click handler both read from it by
	 * position.
	 */
	List<HashMap<String, String>> orderDocs;
    /**
     * Seed values for the four date pickers. Each picker re-parses its text field into its trio
     * before opening, so these fields hold the last successfully parsed date of that field.
     */
    int day, day_to, month, month_to, year, year_to, dayD, dayD_to, monthD, monthD_to, yearD, yearD_to;
	/**
	 * Goods of the details tab keyed by GOOD_ID string; childrenOrderDets holds, under the same
	 * key, the per-client rows shown beneath each good.
	 */
	HashMap<String,HashMap<String,String>> orderDets = new HashMap<String,HashMap<String,String>>();
    HashMap<String,List<HashMap<String,String>>> childrenOrderDets = new HashMap<String,List<HashMap<String,String>>>();
	/**
	 * Subset of goods shown in the collection tab, keyed by GOOD_ID. Group positions are taken
	 * from the order of keySet(), copied into a fresh list on every lookup. Positions therefore
	 * stay consistent only while no key is added or removed; the clicks change values, not keys.
	 */
	HashMap<String,HashMap<String,String>> orderDetsCol = new HashMap<String,HashMap<String,String>>();
    HashMap<String,List<HashMap<String,String>>> childrenOrderDetsCol = new HashMap<String,List<HashMap<String,String>>>();
	/**
	 * Manager and manufacturer spinner data as parallel label/id lists. They are filled only on
	 * the first order response, when both id lists are still empty.
	 */
	ArrayList<String> managers = new ArrayList<String>();
	ArrayList<Integer> managers_ids = new ArrayList<Integer>();
	ArrayList<String> man_names = new ArrayList<String>();
	ArrayList<Integer> man_ids = new ArrayList<Integer>();
	/**
	 * Adapter of the collection list, rebuilt on each order response and re-set by the group click
	 * handler to force every row to redraw.
	 */
	ExpandableListAdapter expandableListCollectionAdapter;
	/**
	 * Set to true by a tap on the full header and to false by a tap on the mini header. While
	 * true, a tab switch re-opens the filter panel for the new tab.
	 */
	private boolean filtersActive = false;
	/**
	 * Client names and ids from the Autocomplete helper, in matching order. The GPS checkboxes
	 * look up the name for CLOSEST_CLIENT_ID through these lists; they are empty until the first
	 * order response arrives.
	 */
	ArrayList<String> NAMES = new ArrayList<String>(){
	};
	ArrayList<String> IDS = new ArrayList<String>(){
	};
	/**
	 * Client id sent by the server in each order response under "CLOSEST_CLIENT_ID".
	 */
	private int CLOSEST_CLIENT_ID = 0;
	boolean allow_gps_client = true;
	/**
	 * Physical screen diagonal computed in onCreateView; above 6.5 the full layouts are used,
	 * otherwise the minified ones.
	 */
	double diagonalInches = 0;
	/**
	 * Order status ids and titles in matching order. Index 0 is the "-" entry with id 0, so the
	 * status spinner position indexes statuses_id directly.
	 */
	ArrayList<Integer> statuses_id = new ArrayList<Integer>();
	ArrayList<String> statuses_title = new ArrayList<String>();
	boolean already_got_statuses = false;
	String host = "";
	int user_id = 0;
	int user_stock_id = 0;
	/**
	 * Tab selected in the bottom navigation: 1 documents, 2 goods details, 3 collection.
	 * turnOnFilters switches on it to pick the extra filter controls.
	 */
	private int filter = 1; // default loading documents
	/**
	 * Kept so that onDestroyView can detach the same watcher instance from the activity's refresh
	 * field.
	 */
	private TextWatcher refreshOrdersWatcher;
	/**
	 * Single callback for every asynchronous request started here; name is the request name and
	 * selects the branch. output carries the raw JSON text and results the parsed rows for the
	 * spinner loads. Any exception thrown in a branch is caught at the bottom and only printed, so
	 * the remaining steps of that branch are skipped.
	 */
	@Override
	public void processFinish(String output, String name, List<HashMap<String, String>> results) {
		try{
			// Rebuilds the category lists with the placeholder first, then binds them to the
			// category spinner. Binding a new adapter lets the spinner's selection listener run
			// for its current position, which asks for the matching groups.
			if (name.equals("getCategoriesDB")) {
				categories.clear();
				category_ids.clear();
				categories.add("-- --");
				category_ids.add("0");
				for (int i = 0; i < results.size(); i++) {
					categories.add(results.get(i).get("NAME"));
					category_ids.add(results.get(i).get("ID"));
				}
				String[] spinnerArray = categories.toArray(new String[0]);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, spinnerArray);
				categorySpinner.setAdapter(spinnerAdapter);
				// After categories, a "getStocksDB" request is chained with this fragment as its
				// delegate.
				HashMap<String, String> postData = new HashMap<String, String>();
				Background two = new Background("getStocksDB", postData, getActivity(), getView(), getString(R.string.loading_groups), true);
				two.delegate = this;
				two.execute();
			} else if (name.equals("getGroupsDB")) {
				groups.clear();
				group_ids.clear();
				groups.add("-- --");
				group_ids.add("0");
				for (int i = 0; i < results.size(); i++) {
					groups.add(results.get(i).get("NAME"));
					group_ids.add(results.get(i).get("ID"));
				}
				String[] spinnerArray = groups.toArray(new String[0]);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, spinnerArray);
				groupSpinner.setAdapter(spinnerAdapter);
			} else if (name.equals("getSubgroupsDB")) {
				subgroups.clear();
				subgroup_ids.clear();
				subgroups.add("-- --");
				subgroup_ids.add("0");
				for (int i = 0; i < results.size(); i++) {
					subgroups.add(results.get(i).get("NAME"));
					subgroup_ids.add(results.get(i).get("ID"));
				}
				String[] spinnerArray = subgroups.toArray(new String[0]);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, spinnerArray);
				subgroupSpinner.setAdapter(spinnerAdapter);
			} else if (name.equals("getOrderDocs")) {
				AutoCompleteTextView input_client = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_client);
				TextView input_client_id_2 = (TextView) myFragmentView.findViewById(R.id.input_client_id);
				AutoCompleteTextView supplier = (AutoCompleteTextView) myFragmentView.findViewById(R.id.supplier);
				TextView supplier_id_2 = (TextView) myFragmentView.findViewById(R.id.supplier_id);
				// The first Autocomplete instance also supplies IDS and NAMES for the GPS lookup
				// and binds the client field to its hidden id view. The second instance only binds
				// the supplier field and its id view.
				Autocomplete autoComplete = new Autocomplete(getActivity());
				autoComplete.getClients();
				IDS = autoComplete.getIDS();
				NAMES = autoComplete.getValues();
				autoComplete.initAutocomplete(input_client, input_client_id_2);
				Autocomplete autoComplete2 = new Autocomplete(getActivity());
				autoComplete2.getClients();
				autoComplete2.initAutocomplete(supplier, supplier_id_2);
				// getJSONArray throws when a key is missing, which aborts the whole branch through
				// the catch at the end.
				JSONObject jObject = new JSONObject(output);
				Log.v("jObject", jObject.toString());
				JSONArray jArray = jObject.getJSONArray("ORDER_DOCS");
				JSONArray jArrayOrderDets = jObject.getJSONArray("ORDER_DETS");
				JSONArray jArrayManagers = jObject.getJSONArray("MANAGERS");
				JSONArray jArrayManufact = jObject.getJSONArray("MANUFACTURERS");
				JSONArray jArrayOrderStatus;
				// The "-" status with id 0 is added once, while the status list is still empty.
				// The flag is set only when ORDER_STATUS has at least one entry.
				if (statuses_id.isEmpty()) {
					statuses_id.add(0);
					statuses_title.add("-");
				}
				// Statuses are appended only once per fragment instance. A later response cannot
				// add duplicates, because the flag stays set after a non-empty list.
				if (jObject.has("ORDER_STATUS") && !already_got_statuses) {
					jArrayOrderStatus = jObject.getJSONArray("ORDER_STATUS");
					for (int i = 0; i < jArrayOrderStatus.length(); i++) {
						statuses_id.add(jArrayOrderStatus.getJSONObject(i).getInt("ORDER_STATUS_ID"));
						statuses_title.add(jArrayOrderStatus.getJSONObject(i).getString("STATUS_TEXT"));
						already_got_statuses = true;
					}
				}
				// The status spinner is rebound on every response from the current statuses_title
				// list.
				Spinner s = (Spinner) myFragmentView.findViewById(R.id.order_status_spinner);
				String[] statusSpinnerArray = statuses_title.toArray(new String[0]);
				ArrayAdapter<String> statusSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, statusSpinnerArray);
				s.setAdapter(statusSpinnerAdapter);
				// getInt throws if the key is missing, so every order response must carry it for
				// the lists below to be rebuilt.
				CLOSEST_CLIENT_ID = jObject.getInt("CLOSEST_CLIENT_ID");
				final int CLOSEST_CLIENT_ID_2 = CLOSEST_CLIENT_ID;
				final EditText input_client_id = (EditText) myFragmentView.findViewById(R.id.input_client_id);
				// orderDocs is cleared in place, so the list instance stays the same. The four
				// maps are replaced with new ones: the collection adapter reads the fields at call
				// time, while the details adapter receives the new maps as arguments below.
				orderDocs.clear();
				orderDets = new HashMap<String, HashMap<String, String>>();
				childrenOrderDets = new HashMap<String, List<HashMap<String, String>>>();
				orderDetsCol = new HashMap<String, HashMap<String, String>>();
				childrenOrderDetsCol = new HashMap<String, List<HashMap<String, String>>>();
				// Header row shown at the top of the document list. Its cells hold localized
				// column titles instead of data. IS_TITLE "1" makes the item click ignore it, and
				// "#D3D3D3" gives it a grey background through the COLOR key read in showOrders.
				HashMap<String, String> tabs = new HashMap<String, String>();
				tabs.put("ORDER_DOC_ID", "0");
				tabs.put("DOC_INFO", ((View) myFragmentView).getResources().getString(R.string.doc_nr));
				tabs.put("ORDER_DATE", "0");
				tabs.put("ENTERED", ((View) myFragmentView).getResources().getString(R.string.created_date));
				tabs.put("NOTES", ((View) myFragmentView).getResources().getString(R.string.notes));
				tabs.put("CLIENT_NAME", ((View) myFragmentView).getResources().getString(R.string.object));
				tabs.put("CLOSED", "0");
				tabs.put("DAYS", "D");
				tabs.put("IS_TITLE", "1");
				tabs.put("ORDERED_FOR_COLLECT", "0");
				tabs.put("COLOR", "#D3D3D3");
				tabs.put("INITIALS", getString(R.string.created));
				tabs.put("CHECKED", "0");
				orderDocs.add(tabs);
				// Manager and manufacturer spinners are filled only when both id lists are empty,
				// that is, on the first response. A placeholder with id 0 is added only if the
				// server array has entries. Example: two managers with ids 5 and 9 give
				// managers_ids [0, 5, 9] and a spinner whose position 0 is the "choose" text.
				if (managers_ids.isEmpty() && man_ids.isEmpty()) {
					if (jArrayManagers.length() > 0) {
						managers_ids.add(0);
						managers.add(getActivity().getResources().getString(R.string.choose_manager));
					}
					for (int i = 0; i < jArrayManagers.length(); i++) {
						managers_ids.add(jArrayManagers.getJSONObject(i).getInt("MANAGER_ID"));
						managers.add(jArrayManagers.getJSONObject(i).get("MANAGER").toString());
					}
					if (jArrayManufact.length() > 0) {
						man_ids.add(0);
						man_names.add(getActivity().getResources().getString(R.string.choose_manufacturer));
					}
					for (int i = 0; i < jArrayManufact.length(); i++) {
						man_ids.add(jArrayManufact.getJSONObject(i).getInt("MAN_ID"));
						man_names.add(jArrayManufact.getJSONObject(i).getString("NAME"));
					}
					String[] managerSpinnerArray = managers.toArray(new String[0]);
					Spinner managerSpinner = (Spinner) myFragmentView.findViewById(R.id.select_manager);
					ArrayAdapter<String> managerSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, managerSpinnerArray);
					managerSpinner.setAdapter(managerSpinnerAdapter);
					String[] manufSpinnerArray = man_names.toArray(new String[0]);
					Spinner manufSpinner = (Spinner) myFragmentView.findViewById(R.id.manufact);
					ArrayAdapter<String> manufSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, manufSpinnerArray);
					manufSpinner.setAdapter(manufSpinnerAdapter);
				}
				// One row per order document. DOC_INFO joins the series and number when a series
				// is given: DOC_SER_NR "AB" with DOC_NR "15" gives "AB-15", and an empty series
				// leaves "15".
				for (int i = 0; i < jArray.length(); i++) {
					tabs = new HashMap<String, String>();
					tabs.put("ORDER_DOC_ID", jArray.getJSONObject(i).get("ORDER_DOC_ID").toString());
					String DOC_NR = jArray.getJSONObject(i).get("DOC_NR").toString();
					if(!jArray.getJSONObject(i).get("DOC_SER_NR").toString().isEmpty()) {
						DOC_NR = jArray.getJSONObject(i).get("DOC_SER_NR").toString() + "-" + DOC_NR;
					}
					tabs.put("DOC_INFO", DOC_NR);
					tabs.put("ORDER_DATE", jArray.getJSONObject(i).get("ORDER_DATE").toString());
					tabs.put("ENTERED", jArray.getJSONObject(i).get("ENTERED").toString());
					tabs.put("NOTES", jArray.getJSONObject(i).get("NOTES").toString());
					tabs.put("OBJECT_NAME", jArray.getJSONObject(i).get("OBJECT_NAME").toString());
					tabs.put("CLIENT_NAME", jArray.getJSONObject(i).get("CLIENT_NAME").toString());
					tabs.put("CLOSED", jArray.getJSONObject(i).get("CLOSED").toString());
					tabs.put("DAYS", jArray.getJSONObject(i).get("DAYS").toString());
					tabs.put("COLOR", jArray.getJSONObject(i).get("COLOR").toString());
					tabs.put("IS_TITLE", jArray.getJSONObject(i).get("IS_TITLE").toString());
					tabs.put("INITIALS", jArray.getJSONObject(i).get("INITIALS").toString());
					orderDocs.add(tabs);
				}
				Log.v("ORDER_DETSJSON", jArrayOrderDets.toString());
				// Each ORDER_DETS entry is one good with its CLIENTS array. Every client row goes
				// into the details children. Only clients whose ORDER_DET_AMOUNT_FOR_COLLECT text
				// is not "0" go into the collection children.
				for (int i = 0; i < jArrayOrderDets.length(); i++) {
					tabs = new HashMap<String, String>();
					JSONArray jArray3 = jArrayOrderDets.getJSONObject(i).getJSONArray("CLIENTS");
					List orderDetsClients = new ArrayList<HashMap<String, String>>();
					List orderDetsClientsColl = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> tabs3 = new HashMap<String, String>();
					// The same tabs3 map object is added to both lists, so a change through one
					// list is seen through the other.
					for (int j = 0; j < jArray3.length(); j++) {
						tabs3 = new HashMap<String, String>();
						tabs3.put("ORDER_DET_IDS", jArray3.getJSONObject(j).get("ORDER_DET_IDS").toString());
						tabs3.put("ORDER_DET_AMOUNT", jArray3.getJSONObject(j).get("ORDER_DET_AMOUNT").toString());
						tabs3.put("COLLECTED", jArray3.getJSONObject(j).get("COLLECTED").toString());
						tabs3.put("DELIVERED", jArray3.getJSONObject(j).get("DELIVERED").toString());
						tabs3.put("OBJECT_NAME", jArray3.getJSONObject(j).get("OBJECT_NAME").toString());
						tabs3.put("CLIENT_NAME", jArray3.getJSONObject(j).get("CLIENT_NAME").toString());
						tabs3.put("CLIENT_ID", jArray3.getJSONObject(j).get("CLIENT_ID").toString());
						tabs3.put("ORDER_DET_AMOUNT_FOR_COLLECT", jArray3.getJSONObject(j).get("ORDER_DET_AMOUNT_FOR_COLLECT").toString());
						orderDetsClients.add(tabs3);
						if (!jArray3.getJSONObject(j).get("ORDER_DET_AMOUNT_FOR_COLLECT").toString().equals("0")) {
							orderDetsClientsColl.add(tabs3);
						}
					}
					// Entries are keyed by GOOD_ID, so a repeated GOOD_ID replaces the earlier
					// good and its children.
					childrenOrderDets.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), orderDetsClients);
					// tabs2 is stored in both orderDets and orderDetsCol, so the CHECKED and
					// USER_COLLECTED values the collection tab writes are the same map the details
					// tab holds. USER_COLLECTED and CHECKED always start at "0".
					HashMap<String, String> tabs2 = new HashMap<String, String>();
					tabs2.put("GOOD_ID", jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString());
					tabs2.put("CODE1", jArrayOrderDets.getJSONObject(i).get("CODE1").toString());
					tabs2.put("L1", jArrayOrderDets.getJSONObject(i).get("L1").toString());
					tabs2.put("STOCK_AMOUNT", jArrayOrderDets.getJSONObject(i).get("STOCK_AMOUNT").toString());
					tabs2.put("COLLECTED", jArrayOrderDets.getJSONObject(i).get("COLLECTED").toString());
					tabs2.put("DELIVERED", jArrayOrderDets.getJSONObject(i).get("DELIVERED").toString());
					tabs2.put("USER_COLLECTED", "0");
					tabs2.put("CHECKED", "0");
					tabs2.put("ORDERED", jArrayOrderDets.getJSONObject(i).get("ORDERED").toString());
					tabs2.put("IS_TITLE", jArrayOrderDets.getJSONObject(i).get("IS_TITLE").toString());
					tabs2.put("COLOR", jArrayOrderDets.getJSONObject(i).get("COLOR").toString());
					tabs2.put("ORDER_DET_IDS", jArrayOrderDets.getJSONObject(i).get("ORDER_DET_IDS").toString());
					tabs2.put("ORDERED_FOR_COLLECT", jArrayOrderDets.getJSONObject(i).get("ORDERED_FOR_COLLECT").toString());
					tabs2.put("BASE64", jArrayOrderDets.getJSONObject(i).get("BASE64").toString());
					tabs2.put("IMAGE_ORIGINAL_LINK", jArrayOrderDets.getJSONObject(i).get("IMAGE_ORIGINAL_LINK").toString());
					tabs2.put("IMAGE_TYPE", jArrayOrderDets.getJSONObject(i).get("IMAGE_TYPE").toString());
					// A non-title good joins the collection tab only if COLLECTED is below
					// ORDERED, at least one client still has an amount for collecting, and
					// ORDERED_FOR_COLLECT is not "0". Example: ORDERED 10, COLLECTED 4,
					// ORDERED_FOR_COLLECT "3" and one client with "3" is included; with COLLECTED
					// 10 it is left out. Title rows are always included, even with no children.
					// Non-numeric COLLECTED or ORDERED makes parseInt throw, ending the branch.
					if(jArrayOrderDets.getJSONObject(i).get("IS_TITLE").toString().equals("0")){
						if(Integer.parseInt(jArrayOrderDets.getJSONObject(i).get("COLLECTED").toString()) < Integer.parseInt(jArrayOrderDets.getJSONObject(i).get("ORDERED").toString())){
							if(orderDetsClientsColl.size() > 0) {
								if (!jArrayOrderDets.getJSONObject(i).get("ORDERED_FOR_COLLECT").toString().equals("0")) {
									childrenOrderDetsCol.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), orderDetsClientsColl);
									orderDetsCol.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), tabs2);
								}
							}
						}
					} else{
						childrenOrderDetsCol.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), orderDetsClientsColl);
						orderDetsCol.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), tabs2);
					}
					orderDets.put(jArrayOrderDets.getJSONObject(i).get("GOOD_ID").toString(), tabs2);
				}
				// Binds the freshly filled orderDocs to the document list.
				showOrders();
				// Every group is expanded by index from 0 to size-1, so all client rows are
				// visible without tapping.
				ExpandableListAdapter expandableListDetsAdapter = new CustomExpandableListAdapter(getActivity(), orderDets.keySet(), orderDets, childrenOrderDets, diagonalInches);
				listView_dets.setAdapter(expandableListDetsAdapter);
				for (int i = 0; i < orderDets.size(); i++) {
					listView_dets.expandGroup(i);
				}
				// The collection adapter reads orderDetsCol and childrenOrderDetsCol directly; all
				// of its groups are expanded the same way.
				expandableListCollectionAdapter = new CustomExpandableListCollectAdapterBuiltIn(getActivity());
				listView_collection.setAdapter(expandableListCollectionAdapter);
				for (int i = 0; i < orderDetsCol.size(); i++) {
					listView_collection.expandGroup(i);
				}
				// Collecting needs a supplier: an empty hidden supplier id only shows a toast.
				// Otherwise the user confirms in a dialog before anything is sent.
				Button collect = (Button) myFragmentView.findViewById(R.id.collect);
				collect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView supplier_id = (TextView) myFragmentView.findViewById(R.id.supplier_id);
						Log.v("supplier", supplier_id.getText().toString());
						if (supplier_id.getText().toString().equals("")) {
							Toast.makeText(getActivity(), ((View) myFragmentView).getResources().getString(R.string.no_supplier_selected), Toast.LENGTH_LONG).show();
						} else {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
									.setTitle((String) getString(R.string.notification))
									.setMessage((String) getString(R.string.sure_if_collect))
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Builds a query string from every checked good.
											// Example: GOOD_ID "42" with ORDER_DET_IDS "7,8" and
											// USER_COLLECTED "3" adds
											// "&GOODS[42][ORDER_DET_IDS]=7,8&GOODS[42][AMOUNT]=3".
											// The reply arrives in processFinish under
											// "collectOrderDets".
											HashMap<String, String> postData = new HashMap<String, String>();
											String goods = "";
											List collectables = new ArrayList<String>();
											collectables.addAll(orderDetsCol.keySet());
											String GOOD_ID = "";
											for (int i = 0; i < collectables.size(); i++) {
												GOOD_ID = (String) collectables.get(i);
												if (orderDetsCol.get(GOOD_ID).get("CHECKED").equals("1")) {
													goods = goods + "&GOODS[" + GOOD_ID + "]";
													goods = goods + "[ORDER_DET_IDS]=" + orderDetsCol.get(GOOD_ID).get("ORDER_DET_IDS");
													goods = goods + "&GOODS[" + GOOD_ID + "]" + "[AMOUNT]=" + orderDetsCol.get(GOOD_ID).get("USER_COLLECTED");
												}
											}
											postData.put("user_id", "" + user_id);
											postData.put("CLIENT_ID", supplier_id.getText().toString());
											RequestPost two = new RequestPost("collectOrderDets", postData, goods, getActivity(), false, getResources().getString(R.string.collecting));
											two.delegate = orderFindFragment.this;
											two.execute();
										}
									});
							alertDialog.show();
						}
					}
				});
				// Maps the tapped group position to a GOOD_ID through the same keySet order the
				// adapter uses in getGroup. Returning true consumes the tap, so the group does not
				// collapse.
				listView_collection.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						Log.v("onGroupClick:", "worked");
						CheckBox collected = (CheckBox) v.findViewById(R.id.collected);
						Button collected_title = (Button) v.findViewById(R.id.USER_COLLECTED);
						List collectables = new ArrayList<String>();
						collectables.addAll(orderDetsCol.keySet());
						String GOOD_ID = (String) collectables.get(groupPosition);
						// For a good row, the amount to collect is what remains:
						// ORDERED_FOR_COLLECT 5 and COLLECTED 2 give 3. The tap toggles the row: a
						// checked row is cleared to "0", and an unchecked row is checked with that
						// remainder. The view and the map are updated together.
						if (orderDetsCol.get(GOOD_ID).get("IS_TITLE").equals("0")) {
							int user_collected = Integer.parseInt(orderDetsCol.get(GOOD_ID).get("ORDERED_FOR_COLLECT")) - Integer.parseInt(orderDetsCol.get(GOOD_ID).get("COLLECTED"));
							Log.v("USER_COLLECTED", "" + user_collected);
							if (collected.isChecked()) {
								orderDetsCol.get(GOOD_ID).put("CHECKED", "0");
								orderDetsCol.get(GOOD_ID).put("USER_COLLECTED", "0");
								collected_title.setText("0");
								collected.setChecked(false);
							} else {
								orderDetsCol.get(GOOD_ID).put("CHECKED", "1");
								orderDetsCol.get(GOOD_ID).put("USER_COLLECTED", "" + user_collected);
								collected_title.setText("" + user_collected);
								collected.setChecked(true);
							}
							// The collect button is shown while at least one row in orderDetsCol
							// is checked and hidden when none is.
							String GOOD_ID2 = "";
							boolean collectAvailable = false;
							for (int i = 0; i < collectables.size(); i++) {
								GOOD_ID2 = (String) collectables.get(i);
								if (orderDetsCol.get(GOOD_ID2).get("CHECKED").equals("1")) {
									collectAvailable = true;
									break;
								}
							}
							if (collectAvailable) {
								myFragmentView.findViewById(R.id.collect).setVisibility(View.VISIBLE);
							} else {
								myFragmentView.findViewById(R.id.collect).setVisibility(View.GONE);
							}
							// A good row returns here, so its changes stay on the current views
							// without rebinding the list.
							return true;
						} else {
							List collectables3 = new ArrayList<String>();
							collectables3.addAll(orderDetsCol.keySet());
							String GOOD_ID3 = (String) collectables3.get(groupPosition);
							CheckBox collected2 = (CheckBox) v.findViewById(R.id.collected);
							String GOOD_ID2 = "";
							int ordered_for_collect = 0;
							int collected_quantity = 0;
							for (int i = 0; i < orderDetsCol.size(); i++) {
								GOOD_ID2 = (String) collectables3.get(i);
								if (orderDetsCol.get(GOOD_ID2).get("IS_TITLE").equals("0")) {
									ordered_for_collect = Integer.parseInt(orderDetsCol.get(GOOD_ID2).get("ORDERED_FOR_COLLECT"));
									collected_quantity = Integer.parseInt(orderDetsCol.get(GOOD_ID2).get("COLLECTED"));
								} else {
									ordered_for_collect = 0;
									collected_quantity = 0;
								}
								if (collected2.isChecked()) {
									orderDetsCol.get(GOOD_ID2).put("CHECKED", "0");
									orderDetsCol.get(GOOD_ID2).put("USER_COLLECTED", "0");
									collected_title.setText("0");
									myFragmentView.findViewById(R.id.collect).setVisibility(View.GONE);
								} else {
									orderDetsCol.get(GOOD_ID2).put("CHECKED", "1");
									orderDetsCol.get(GOOD_ID2).put("USER_COLLECTED", "" + (ordered_for_collect - collected_quantity));
									collected_title.setText("" + (ordered_for_collect - collected_quantity));
									myFragmentView.findViewById(R.id.collect).setVisibility(View.VISIBLE);
								}
							}
						}
						// Re-setting the adapter and expanding all groups again makes every row
						// redraw with the new CHECKED values.
						listView_collection.setAdapter(expandableListCollectionAdapter);
						for (int i = 0; i < orderDetsCol.size(); i++) {
							listView_collection.expandGroup(i);
						}
						return true;
					}
				});
			} else if (name.equals("collectOrderDets")) {
				JSONObject jObject = new JSONObject(output);
				int response = jObject.getInt("response");
				if(response == 1) {
					searchOrders("NO_STATUS", false);
				} else{
					Toast.makeText(getActivity(), ((View) myFragmentView).getResources().getString(R.string.cannot_collect), Toast.LENGTH_LONG).show();
				}
				myFragmentView.findViewById(R.id.collect).setVisibility(View.GONE);
			}
		}
		catch (Exception ex){
			System.out.println(ex);
		}
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 * @return A new instance of fragment orderFindFragment.
	 */
	public static orderFindFragment newInstance(String param1, String param2) {
		// The returned fragment's argument Bundle is left empty.
		orderFindFragment fragment = new orderFindFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public orderFindFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Request code 1 matches the editor started from a document row in showOrders. The result code
	 * is not checked, so coming back from the editor always reloads the list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("requestCode", "" + requestCode);
		if (requestCode == 1) {
			searchOrders("NO_STATUS", false);
		}
	}
	// Handling bottom navigation item selection
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		// Each tab shows exactly one of the three lists and records its number in filter. The
		// collect button is hidden for tabs 1 and 2 and left as it was for tab 3. Filters are
		// always hidden first and, if the panel was open, reopened with the controls of the new
		// tab.
		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			switch (item.getItemId()) {
				case R.id.navigation_orderDocView:
					myFragmentView.findViewById(R.id.listView_orderDocs).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.listView_dets).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.listView_collection).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.collect).setVisibility(View.GONE);
					filter = 1;
					break;
				case R.id.navigation_orderDetView:
					myFragmentView.findViewById(R.id.listView_orderDocs).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.listView_dets).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.listView_collection).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.collect).setVisibility(View.GONE);
					filter = 2;
					break;
				case R.id.navigation_loadView:
					myFragmentView.findViewById(R.id.listView_orderDocs).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.listView_dets).setVisibility(View.GONE);
					myFragmentView.findViewById(R.id.listView_collection).setVisibility(View.VISIBLE);
					filter = 3;
					break;
			}
			turnOffFilters();
			if(filtersActive){
				turnOnFilters();
			}
			return true;
		}
	};
	/**
	 * Collapses the filter panel: it hides every filter control and shows the full header instead
	 * of the mini one. The ids guarded by null checks may be missing from the inflated layout, and
	 * findViewById would then return null.
	 */
	public void turnOffFilters(){
		TextView header_text = (TextView) myFragmentView.findViewById(R.id.header_text);
		TextView header_text2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
		header_text.setVisibility(View.VISIBLE);
		header_text2.setVisibility(View.GONE);
		Log.v("turnOnOff", ""+filter);
		myFragmentView.findViewById(R.id.input_client).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.select_manager).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.input_doc_nr).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.search_orderDocs).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.delivered).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.partly_delivered).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.not_delivered).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.not_accepted).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.orderDate).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.orderDate_title).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.orderDate_to).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.manufact).setVisibility(View.GONE);
		if (myFragmentView.findViewById(R.id.manufact_title) != null) {
			myFragmentView.findViewById(R.id.manufact_title).setVisibility(View.GONE);
		}
		myFragmentView.findViewById(R.id.supplier).setVisibility(View.GONE);
		if (myFragmentView.findViewById(R.id.supplier_title) != null) {
			myFragmentView.findViewById(R.id.supplier_title).setVisibility(View.GONE);
		}
		myFragmentView.findViewById(R.id.deliveryDate).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.deliveryDate_to).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.deliveryDate_title).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.buttonBlock).setVisibility(View.GONE);
		if (myFragmentView.findViewById(R.id.buttonBlock2) != null) {
			myFragmentView.findViewById(R.id.buttonBlock2).setVisibility(View.GONE);
		}
		myFragmentView.findViewById(R.id.deliveryBlock).setVisibility(View.GONE);
		if (myFragmentView.findViewById(R.id.manufactBlock) != null) {
			myFragmentView.findViewById(R.id.manufactBlock).setVisibility(View.GONE);
		}
		myFragmentView.findViewById(R.id.supplierBlock).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.orderBlock).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.main_filters).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.GPS_SUPPLIER).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.extraInfo).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.extraInfoCheckbox).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.extraInfoText).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.goods_group).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.stock_category_title).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.input_stock_category).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.stock_group_title).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.input_stock_group).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.stock_subgroup_title).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.input_stock_subgroup).setVisibility(View.GONE);
		myFragmentView.findViewById(R.id.order_status_spinner).setVisibility(View.GONE);
		if (myFragmentView.findViewById(R.id.status_block) != null) {
			myFragmentView.findViewById(R.id.status_block).setVisibility(View.GONE);
		}
		myFragmentView.findViewById(R.id.status_title).setVisibility(View.GONE);
	}
	/**
	 * Opens the filter panel: it swaps the headers, shows the controls shared by all tabs, then
	 * adds the ones for the current tab. The search button is shown last for every tab.
	 */
	public void turnOnFilters(){
			TextView header_text = (TextView) myFragmentView.findViewById(R.id.header_text);
			TextView header_text2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
			header_text.setVisibility(View.GONE);
			header_text2.setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.input_client).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.GPS).setVisibility(View.VISIBLE);
			Log.v("turnOn", "" + filter);
			myFragmentView.findViewById(R.id.delivered).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.partly_delivered).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.not_delivered).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.orderDate).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.orderDate_to).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.orderDate_title).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.buttonBlock).setVisibility(View.VISIBLE);
			if (myFragmentView.findViewById(R.id.buttonBlock2) != null) {
				myFragmentView.findViewById(R.id.buttonBlock2).setVisibility(View.VISIBLE);
			}
			myFragmentView.findViewById(R.id.orderBlock).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.main_filters).setVisibility(View.VISIBLE);
			myFragmentView.findViewById(R.id.order_status_spinner).setVisibility(View.VISIBLE);
			if (myFragmentView.findViewById(R.id.status_block) != null) {
				myFragmentView.findViewById(R.id.status_block).setVisibility(View.VISIBLE);
			}
			myFragmentView.findViewById(R.id.status_title).setVisibility(View.VISIBLE);
			// Tab 1 adds the manager spinner and the not-accepted button. Tab 2 adds the document
			// number, manufacturer, supplier and delivery dates. Tab 3 adds the document number,
			// delivery dates, extra-info checkbox, the stock category/group/subgroup tree and the
			// supplier.
			switch (filter) {
				case 1:
					myFragmentView.findViewById(R.id.select_manager).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.not_accepted).setVisibility(View.VISIBLE);
					break;
				case 2:
					myFragmentView.findViewById(R.id.input_doc_nr).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.manufact).setVisibility(View.VISIBLE);
					if (myFragmentView.findViewById(R.id.manufact_title) != null) {
						myFragmentView.findViewById(R.id.manufact_title).setVisibility(View.VISIBLE);
					}
					myFragmentView.findViewById(R.id.supplier).setVisibility(View.VISIBLE);
					if (myFragmentView.findViewById(R.id.supplier_title) != null) {
						myFragmentView.findViewById(R.id.supplier_title).setVisibility(View.VISIBLE);
					}
					myFragmentView.findViewById(R.id.deliveryDate).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryDate_to).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryDate_title).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryBlock).setVisibility(View.VISIBLE);
					if (myFragmentView.findViewById(R.id.manufactBlock) != null) {
						myFragmentView.findViewById(R.id.manufactBlock).setVisibility(View.VISIBLE);
					}
					myFragmentView.findViewById(R.id.supplierBlock).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.GPS_SUPPLIER).setVisibility(View.VISIBLE);
					break;
				case 3:
					myFragmentView.findViewById(R.id.input_doc_nr).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryDate).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryDate_to).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryDate_title).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.deliveryBlock).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.extraInfo).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.extraInfoCheckbox).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.extraInfoText).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.goods_group).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.stock_category_title).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.input_stock_category).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.stock_group_title).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.input_stock_group).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.stock_subgroup_title).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.input_stock_subgroup).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.supplierBlock).setVisibility(View.VISIBLE);
					myFragmentView.findViewById(R.id.supplier).setVisibility(View.VISIBLE);
					if (myFragmentView.findViewById(R.id.supplier_title) != null) {
						myFragmentView.findViewById(R.id.supplier_title).setVisibility(View.VISIBLE);
					}
					myFragmentView.findViewById(R.id.GPS_SUPPLIER).setVisibility(View.VISIBLE);
					break;
			}
			myFragmentView.findViewById(R.id.search_orderDocs).setVisibility(View.VISIBLE);
	}
	/**
	 * Order matters here: the diagonal must be known before a header layout is chosen, and
	 * myFragmentView must be inflated before any findViewById call. The initial search at the end
	 * also needs orderDocs to have been created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Determine the screen diagonal

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen dimensions in inches
		float yInches= dm.heightPixels/dm.ydpi;
		float xInches= dm.widthPixels/dm.xdpi;
		diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
		// Inflate the layout for this fragment
		myFragmentView = inflater.inflate(R.layout.fragment_order_find, container, false);
		// Host, user id and stock id default to "" and 0 when the preferences have no value
		// stored.
		SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		host = sharedPref.getString("host", "");
		user_id = sharedPref.getInt("user_id", 0);
		user_stock_id = sharedPref.getInt("user_stock_id", 0);
		listView_orderDocs = (ListView) myFragmentView.findViewById(R.id.listView_orderDocs);
		listView_dets = (ExpandableListView) myFragmentView.findViewById(R.id.listView_dets);
		listView_collection = (ExpandableListView) myFragmentView.findViewById(R.id.listView_collection);
		LinearLayout linLayoutHeader = (LinearLayout) myFragmentView.findViewById(R.id.tv_header);
		// Screens larger than 6.5 inches get the full header, others the compact one.
		if (diagonalInches > 6.5) {
			linLayoutHeader.addView(
					inflater.inflate(R.layout.header_order_find, null)
			);
		} else {
			linLayoutHeader.addView(
					inflater.inflate(R.layout.header_order_find_min, null)
			);
		}
        // Tapping the full header opens the filter panel; tapping the mini header below closes it.
        // Both keep filtersActive in step for tab switches.
        linLayoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override       // this turns on filters
            public void onClick(View v) {
				turnOnFilters();
				filtersActive = true;
			}
        });
        TextView headerMini = (TextView)myFragmentView.findViewById(R.id.header_tex2);
		headerMini.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOffFilters();
				filtersActive = false;
			}
		});
		BottomNavigationView navigation = (BottomNavigationView) myFragmentView.findViewById(R.id.navigation_order);
		navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		final AutoCompleteTextView input_client = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_client);
		final TextView input_client_id = (TextView) myFragmentView.findViewById(R.id.input_client_id);
		final AutoCompleteTextView supplier = (AutoCompleteTextView) myFragmentView.findViewById(R.id.supplier);
		final TextView supplier_id = (TextView) myFragmentView.findViewById(R.id.supplier_id);
		TextView extraInfoText = (TextView) myFragmentView.findViewById(R.id.extraInfoText);
		// Tapping the label toggles the checkbox, so the text works as part of the checkbox.
		extraInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox extraInfoCheckbox = (CheckBox) myFragmentView.findViewById(R.id.extraInfoCheckbox);
				if (extraInfoCheckbox.isChecked()) {
					extraInfoCheckbox.setChecked(false);
				} else {
					extraInfoCheckbox.setChecked(true);
				}
			}
		});
		// Starts the category load; its result drives the group and subgroup loads through the
		// spinner listeners.
		HashMap<String, String> postData = new HashMap<String, String>();
		Background one = new Background("getCategoriesDB", postData, getActivity(), getView(), getString(R.string.loading_categories), true);
		one.delegate = this;
		one.execute();
		inflaterView = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categorySpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_category);
		groupSpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_group);
		subgroupSpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_subgroup);
		// Sends the id at the selected position, so the placeholder position 0 requests groups for
		// id "0".
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("CATEGORY_ID", category_ids.get(pos) + "");
				Background three = new Background("getGroupsDB", postData, getActivity(), getView(), getString(R.string.loading_groups), true);
				three.delegate = orderFindFragment.this;
				three.execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Same chain one level down: the selected group's id requests its subgroups.
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("GROUP_ID", group_ids.get(pos) + "");
				Background four = new Background("getSubgroupsDB", postData, getActivity(), getView(), getString(R.string.loading_subgroups), true);
				four.delegate = orderFindFragment.this;
				four.execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final TextView txtOrderDate = (TextView) myFragmentView.findViewById(R.id.orderDate);
		final TextView txtDeliveryDate = (TextView) myFragmentView.findViewById(R.id.deliveryDate);
		final TextView txtOrderDate_to = (TextView) myFragmentView.findViewById(R.id.orderDate_to);
		final TextView txtDeliveryDate_to = (TextView) myFragmentView.findViewById(R.id.deliveryDate_to);
		// Date date from field
		final Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		txtOrderDate.setText(zeroNumber(day) + "." + zeroNumber(month+1) + "." + year);
		txtDeliveryDate.setText(zeroNumber(day) + "." + zeroNumber(month+1) + "." + year);
		// Date date to field
		txtOrderDate_to.setText(zeroNumber(day) + "." + zeroNumber(month+1) + "." + year);
		txtDeliveryDate_to.setText(zeroNumber(day) + "." + zeroNumber(month+1) + "." + year);
		// The field text is parsed to seed the picker; if parsing fails, the previous day, month
		// and year are used. onDateSet's parameters shadow the fields, so only the text changes.
		// The fields are refreshed from the text the next time the picker opens.
		txtOrderDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = txtOrderDate.getText().toString();
				final Calendar cal = Calendar.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
				try {
					cal.setTime(sdf.parse(date));
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					day = cal.get(Calendar.DAY_OF_MONTH);
				} catch (Exception ex) {
				}
				DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						txtOrderDate.setText(zeroNumber(day) + "." + zeroNumber(month + 1) + "." + year);
						Log.v("zeroNumber", zeroNumber(day) + "." + zeroNumber(month + 1) + "." + year);
					}
				}, year, month, day);
				datePicker.show();
			}
		});
		// Same picker pattern for the order date upper bound, using the _to seed fields.
		txtOrderDate_to.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date_to = txtOrderDate_to.getText().toString();
				final Calendar cal = Calendar.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
				try {
					cal.setTime(sdf.parse(date_to));
					year_to = cal.get(Calendar.YEAR);
					month_to = cal.get(Calendar.MONTH);
					day_to = cal.get(Calendar.DAY_OF_MONTH);
				} catch (Exception ex) {
				}
				DatePickerDialog datePicker_to = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year_to, int month_to, int day_to) {
						txtOrderDate_to.setText(zeroNumber(day_to) + "." + zeroNumber(month_to + 1) + "." + year_to);
						Log.v("zeroNumber", zeroNumber(day_to) + "." + zeroNumber(month_to + 1) + "." + year_to);
					}
				}, year_to, month_to, day_to);
				datePicker_to.show();
			}
		});
		// Same pattern for the delivery date lower bound, using the D-suffixed seed fields.
		txtDeliveryDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = txtDeliveryDate.getText().toString();
				final Calendar cal = Calendar.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
				try {
					cal.setTime(sdf.parse(date));
					yearD = cal.get(Calendar.YEAR);
					monthD = cal.get(Calendar.MONTH);
					dayD = cal.get(Calendar.DAY_OF_MONTH);
				} catch (Exception ex) {
				}
				DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int yearD, int monthD, int dayD) {
						txtDeliveryDate.setText(zeroNumber(dayD) + "." + zeroNumber(monthD + 1) + "." + yearD);
						Log.v("zeroNumber", zeroNumber(dayD) + "." + zeroNumber(monthD + 1) + "." + yearD);
					}
				}, yearD, monthD, dayD);
				datePicker.show();
			}
		});
		// Same pattern for the delivery date upper bound.
		txtDeliveryDate_to.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date_to = txtDeliveryDate_to.getText().toString();
				final Calendar cal = Calendar.getInstance();
				final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
				try {
					cal.setTime(sdf.parse(date_to));
					yearD_to = cal.get(Calendar.YEAR);
					monthD_to = cal.get(Calendar.MONTH);
					dayD_to = cal.get(Calendar.DAY_OF_MONTH);
				} catch (Exception ex) {
				}
				DatePickerDialog datePicker_to = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int yearD_to, int monthD_to, int dayD_to) {
						txtDeliveryDate_to.setText(zeroNumber(dayD_to) + "." + zeroNumber(monthD_to + 1) + "." + yearD_to);
						Log.v("zeroNumber", zeroNumber(dayD_to) + "." + zeroNumber(monthD_to + 1) + "." + yearD_to);
					}
				}, yearD_to, monthD_to, dayD_to);
				datePicker_to.show();
			}
		});
		// Created once here. processFinish only clears and refills it, so the list instance the
		// adapter holds does not change.
		orderDocs = new ArrayList<>();
		Button delivered = (Button) myFragmentView.findViewById(R.id.delivered);
		Button partly_delivered = (Button) myFragmentView.findViewById(R.id.partly_delivered);
		Button not_delivered = (Button) myFragmentView.findViewById(R.id.not_delivered);
		Button not_accepted = (Button) myFragmentView.findViewById(R.id.not_accepted);
		Button search = (Button) myFragmentView.findViewById(R.id.search_orderDocs);
		// The status buttons send their code as STATUS: "P", "D", "N" or "0". The plain search
		// button sends "NO_STATUS". All of them include the client filter.
		delivered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchOrders("P", true);
			}
		});
		partly_delivered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchOrders("D", true);
			}
		});
		not_delivered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchOrders("N", true);
			}
		});
		not_accepted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchOrders("0", true);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchOrders("NO_STATUS", true);
			}
		});
		// The first load runs without the client filter, because the client fields are still
		// empty.
		searchOrders("NO_STATUS", false);
		// Checking fills the client field with the name whose id equals CLOSEST_CLIENT_ID, found
		// through IDS and NAMES. If the id is not in the list, for example before the first
		// response fills IDS, nothing is filled. Unchecking clears both fields.
		final CheckBox GPS = (CheckBox) myFragmentView.findViewById(R.id.GPS);
		GPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GPS.isChecked()) {
					int CLIENT_POSITION = IDS.indexOf(CLOSEST_CLIENT_ID + "");
					Log.v("CLIENT_POS IDS", "" + IDS.toString());
					Log.v("CLIENT_POS CLOSEST_CLIENT_ID", "" + CLOSEST_CLIENT_ID);
					Log.v("CLIENT_POS", "" + CLIENT_POSITION);
					if (CLIENT_POSITION > -1) {
						String client_name = NAMES.get(CLIENT_POSITION);
						Log.v("CLIENT_POS", "" + client_name);
						input_client.setText(client_name);
						input_client_id.setText(CLOSEST_CLIENT_ID + "");
					}
				} else {
					input_client.setText("");
					input_client_id.setText("");
				}
			}
		});
		// Same lookup for the supplier field, but it also requires CLOSEST_CLIENT_ID above 0, so
		// an id of 0 never fills the supplier.
		final CheckBox GPS_SUPPLIER = (CheckBox) myFragmentView.findViewById(R.id.GPS_SUPPLIER);
		GPS_SUPPLIER.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoCompleteTextView supplier;
				TextView supplier_id;
				supplier = (AutoCompleteTextView) myFragmentView.findViewById(R.id.supplier);
				supplier_id = (TextView) myFragmentView.findViewById(R.id.supplier_id);
				if (GPS_SUPPLIER.isChecked()) {
					int CLIENT_POSITION = IDS.indexOf(CLOSEST_CLIENT_ID + "");
					Log.v("CLIENT_POS IDS", "" + IDS.toString());
					Log.v("CLIENT_POS CLOSEST_CLIENT_ID", "" + CLOSEST_CLIENT_ID);
					Log.v("CLIENT_POS", "" + CLIENT_POSITION);
					if (CLIENT_POSITION > -1 && CLOSEST_CLIENT_ID > 0) {
						String client_name = NAMES.get(CLIENT_POSITION);
						Log.v("CLIENT_POS", "" + client_name);
						supplier.setText(client_name);
						supplier_id.setText(CLOSEST_CLIENT_ID + "");
					}
				} else {
					supplier.setText("");
					supplier_id.setText("");
				}
			}
		});
		// The refresh field belongs to the host activity. Any change to its text reloads the
		// orders while the fragment is attached, and the isAdded check skips calls that arrive
		// after detaching.
		EditText refresh_orders = (EditText) getActivity().findViewById(R.id.refresh_orders);
		refreshOrdersWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isAdded()) {
					searchOrders("NO_STATUS", false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		refresh_orders.addTextChangedListener(refreshOrdersWatcher);
		return myFragmentView;
	}

	/**
	 * Every search first collapses the filter panel. filtersActive keeps its value, so the next
	 * tab switch can reopen it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
	public void searchOrders(String delivered, boolean filter_by_client){
		turnOffFilters();
		Map<String,String> params = new HashMap();
		TextView txtDeliveryDate = (TextView) myFragmentView.findViewById(R.id.deliveryDate);
		TextView txtDeliveryDate_to = (TextView) myFragmentView.findViewById(R.id.deliveryDate_to);
		AutoCompleteTextView input_client;
		input_client = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_client);
		AutoCompleteTextView supplier = (AutoCompleteTextView) myFragmentView.findViewById(R.id.supplier);
		TextView supplier_id = (TextView) myFragmentView.findViewById(R.id.supplier_id);
		// Coordinates come from preferences and default to 0 when none are stored; they are
		// skipped entirely while the fragment is not attached.
		if(isAdded()) {
			SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			float lat = sharedPref.getFloat("latitude", 0);
			float lng = sharedPref.getFloat("longitude", 0);
			params.put("LATITUDE", lat + "");
			params.put("LONGITUDE", lng + "");
		}
		EditText input_client_id = (EditText) myFragmentView.findViewById(R.id.input_client_id);
		Spinner manager = (Spinner) myFragmentView.findViewById(R.id.select_manager);
		// The spinner position indexes the matching id list. Before the first response the spinner
		// has no adapter, its position is -1 and MANAGER_ID is not sent. Position 0 sends the
		// placeholder id 0.
		int selected_manager_id = manager.getSelectedItemPosition();
		if (selected_manager_id > -1) {
			params.put("MANAGER_ID", "" + managers_ids.get(selected_manager_id));
		}
		EditText input_doc_nr = (EditText) myFragmentView.findViewById(R.id.input_doc_nr);
		TextView txtOrderDate = (TextView) myFragmentView.findViewById(R.id.orderDate);
		TextView txtOrderDate_to = (TextView) myFragmentView.findViewById(R.id.orderDate_to);
		Spinner manufact = (Spinner) myFragmentView.findViewById(R.id.manufact);
		int selected_manufact_id = manufact.getSelectedItemPosition();
		if (selected_manufact_id > -1) {
			params.put("MANUFACTURER_ID", "" + man_ids.get(selected_manufact_id));
		}
		CheckBox extraInfoCheckbox = (CheckBox) myFragmentView.findViewById(R.id.extraInfoCheckbox);
		String extra_info;
		if (extraInfoCheckbox.isChecked()) {
			extra_info = "1";
		} else extra_info = "0";
		// The category, group and subgroup ids are parsed to int and back to text. The placeholder
		// at position 0 sends "0", and a non-numeric id would throw here.
		Spinner input_stock_category = (Spinner) myFragmentView.findViewById(R.id.input_stock_category);
		int selected_category_id = input_stock_category.getSelectedItemPosition();
		if (selected_category_id > -1) {
			params.put("CATEGORY_ID", "" + Integer.parseInt(category_ids.get(selected_category_id)));
		}
		Spinner input_stock_group = (Spinner) myFragmentView.findViewById(R.id.input_stock_group);
		int selected_group_id = input_stock_group.getSelectedItemPosition();
		if (selected_group_id > -1) {
			params.put("GROUP_ID", "" + Integer.parseInt(group_ids.get(selected_group_id)));
		}
		Spinner input_stock_subgroup = (Spinner) myFragmentView.findViewById(R.id.input_stock_subgroup);
		int selected_subgroup_id = input_stock_subgroup.getSelectedItemPosition();
		if (selected_subgroup_id > -1) {
			params.put("SUBGROUP_ID", "" + Integer.parseInt(subgroup_ids.get(selected_subgroup_id)));
		}
		// The client name and hidden id are sent only for searches started by the filter buttons.
		if(filter_by_client) {
			params.put("CLIENT_NAME", input_client.getText().toString());
			params.put("CLIENT_NAME_ID", input_client_id.getText().toString());
		}
		// These fields are sent on every search, whether or not their controls are visible in the
		// current tab.
		params.put("DOC_NR", input_doc_nr.getText().toString());
		params.put("DELIVERY_DATE", txtDeliveryDate.getText().toString());
		params.put("DELIVERY_DATE_TO", txtDeliveryDate_to.getText().toString());
		params.put("ORDER_DATE", txtOrderDate.getText().toString());
		params.put("ORDER_DATE_TO", txtOrderDate_to.getText().toString());
		params.put("SUPPLIER", supplier.getText().toString());
		params.put("SUPPLIER_ID", supplier_id.getText().toString());
		params.put("W_SUPPLIER", extra_info);
		params.put("STATUS", delivered);
		// The status spinner position indexes statuses_id, so the "-" entry at position 0 sends
		// ORDER_STATUS 0.
		Spinner order_status_spinner = (Spinner) myFragmentView.findViewById(R.id.order_status_spinner);
		int does_not_matter = order_status_spinner.getSelectedItemPosition();
		if (does_not_matter > -1) {
			params.put("ORDER_STATUS", "" + statuses_id.get(does_not_matter));
		}
		// The reply comes back to processFinish under the name "getOrderDocs".
		Request two = new Request("getOrderDocs", params, getActivity(), true, getString(R.string.getOrderDocs),true);
		two.delegate = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			two.execute();
		}
		else {
			two.execute();
		}
	}
	/**
	 * Detaches the refresh watcher from the activity's field, so text changes there no longer
	 * reach this fragment once its view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (refreshOrdersWatcher != null && getActivity() != null) {
			EditText refresh_orders = (EditText) getActivity().findViewById(R.id.refresh_orders);
			if (refresh_orders != null) {
				refresh_orders.removeTextChangedListener(refreshOrdersWatcher);
			}
			refreshOrdersWatcher = null;
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	// pads the number with a leading zero if it is smaller than 10
	public String zeroNumber(int number){
		// Pads values below 10 to two digits: 7 gives "07", while 12 gives "12".
		if (number < 10) {
			return "0"+number;
		} else {
			return number+"";
		}
	}
	/**
	 * The key and view-id arrays are paired by position; CLIENT_NAME is shown in the OBJECT_NAME
	 * view. The layout is chosen by the screen diagonal. The getView override hides the notes on
	 * small screens and paints each row with its COLOR value, which Color.parseColor must accept.
	 */
	public void showOrders(){
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), orderDocs, diagonalInches > 6.5 ? R.layout.order_documents_list : R.layout.order_documents_list_minified,
				new String[]{"ORDER_DOC_ID", "DOC_INFO", "INITIALS", "ENTERED", "NOTES", "CLIENT_NAME", "DAYS"},
				new int[]{R.id.ORDER_DOC_ID, R.id.DOC_INFO, R.id.INITIALS, R.id.ENTERED, R.id.NOTES, R.id.OBJECT_NAME, R.id.DAYS}){
			public View getView(int position, View convertView, ViewGroup parent){
				View view = super.getView(position, convertView, parent);
				if (diagonalInches <= 6.5) {
					TextView textView = (TextView) view.findViewById(R.id.NOTES);
					textView.setVisibility(View.GONE);
				}
				view.setBackgroundColor(Color.parseColor(orderDocs.get(position).get("COLOR")));
				return view;
			}
		};
		listView_orderDocs.setAdapter(adapter);
		// Only rows with IS_TITLE "0" open the editor, so the header row does nothing. Request
		// code 1 is what onActivityResult checks to reload the list.
		listView_orderDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				//Launch the order document editor for non-title rows
				if(orderDocs.get(position).get("IS_TITLE").equals("0")){
					Intent myIntent = new Intent(getActivity(), order_docedit.class);
					//Put extra into the intent
					myIntent.putExtra("ORDER_DOC_ID", Integer.parseInt(orderDocs.get(position).get("ORDER_DOC_ID")));
					startActivityForResult(myIntent, 1);
				}
			}
		});
	}
	/**
	 * Returns the row view for an adapter position. Example: with the first visible position 10
	 * and 5 child views, positions 10 to 14 are on screen, so position 12 returns child 2.
	 * Position 20 gets a freshly built view from the adapter instead.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	/**
	 * Collection-tab adapter over the fragment's orderDetsCol and childrenOrderDetsCol fields.
	 * These are read at call time, so it follows the maps replaced by processFinish. Group
	 * positions follow keySet() order, copied into a new list on each call.
	 */
	public class CustomExpandableListCollectAdapterBuiltIn extends BaseExpandableListAdapter {
		private Context context;
		public CustomExpandableListCollectAdapterBuiltIn(Context context) {
			this.context = context;
		}
		// method in which we return the chlid Objects
		@Override
		public Object getChild(int parentPosition, int childPosition) {
			List a = new ArrayList<String>();
			a.addAll(orderDetsCol.keySet());
			return childrenOrderDetsCol.get(a.get(parentPosition)).get(childPosition);
		}
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		// method in which we return the child Id using the childPositon
		@Override
		public long getChildId(int parentPosition, int childPosition) {
			return childPosition;
		}
		/**
		 * Reuses a recycled row view when one is given and inflates the full or minified layout
		 * otherwise. The object name is hidden on small screens.
		 */
		@Override
		public View getChildView(int parentPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				if (diagonalInches > 6.5) {
					convertView = inflater.inflate(R.layout.expandablechildrencollection, null);
				} else {
					convertView = inflater.inflate(R.layout.expandablechildrencollection_minified, null);
				}
			}
			TextView CLIENT_NAME = (TextView) convertView.findViewById(R.id.CLIENT_NAME);
			TextView OBJECT_NAME = (TextView) convertView.findViewById(R.id.OBJECT_NAME);
			TextView ORDER_DET_AMOUNT = (TextView) convertView.findViewById(R.id.ORDER_DET_AMOUNT);
			TextView BUY_DET_AMOUNT = (TextView) convertView.findViewById(R.id.BUY_DET_AMOUNT);
			// get the current child object
			HashMap<String, String> currentDet = (HashMap<String, String>) getChild(parentPosition, childPosition);
			CLIENT_NAME.setText(currentDet.get("CLIENT_NAME"));
			OBJECT_NAME.setText(currentDet.get("OBJECT_NAME"));
			BUY_DET_AMOUNT.setText(currentDet.get("BUY_DET_AMOUNT"));
			ORDER_DET_AMOUNT.setText(currentDet.get("ORDER_DET_AMOUNT"));
			if (diagonalInches <= 6.5) {
				OBJECT_NAME.setVisibility(View.GONE);
			}
			return convertView;
		}
		// this method returns the number of child element in every group element
		@Override
		public int getChildrenCount(int parentPosition) {
			List a = new ArrayList<String>();
			a.addAll(orderDetsCol.keySet());
			return childrenOrderDetsCol.get(a.get(parentPosition)).size();
		}
		// this method returns the group Object for the specified groupPosition
		@Override
		public Object getGroup(int parentPosition) {
			List a = new ArrayList<String>();
			a.addAll(orderDetsCol.keySet());
			return a.get(parentPosition);
		}
		// method returns the total number of group elements
		@Override
		public int getGroupCount() {
			List a = new ArrayList<String>();
			a.addAll(orderDetsCol.keySet());
			return a.size();
		}
		/**
		 * A new view is always inflated, ignoring convertView. The checkbox therefore starts
		 * unchecked each time and is only set when CHECKED is "1".
		 */
		@Override
		public View getGroupView(final int parentPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (diagonalInches > 6.5) {
				convertView = inflater.inflate(R.layout.expandableparentcollection, null);
			} else {
				convertView = inflater.inflate(R.layout.expandableparentcollection_minified, null);
			}
			final String GOOD_ID = (String) getGroup(parentPosition);
			TextView CODE = (TextView) convertView.findViewById(R.id.CODE);
			TextView L1 = (TextView) convertView.findViewById(R.id.L1);
			TextView ORDERED = (TextView) convertView.findViewById(R.id.ORDERED);
			TextView COLLECTED = (TextView) convertView.findViewById(R.id.COLLECTED);
			Button USER_COLLECTED = (Button) convertView.findViewById(R.id.USER_COLLECTED);
			TextView COLLECTED_TITLE = (TextView) convertView.findViewById(R.id.COLLECTED_TITLE);
			TextView STOCK_AMOUNT = (TextView) convertView.findViewById(R.id.STOCK_AMOUNT);
			CheckBox collected = (CheckBox) convertView.findViewById(R.id.collected);
			ImageView GOOD_THUMBNAIL = (ImageView) convertView.findViewById(R.id.good_thumbnail);
			GOOD_THUMBNAIL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent myIntent = new Intent(context, FullScreenImage.class);
					//Put extra into the intent
					myIntent.putExtra("URL","https://" + host + orderDetsCol.get(GOOD_ID).get("IMAGE_ORIGINAL_LINK"));
					context.startActivity(myIntent);
				}
			});
			// Title rows hide the expand arrow, the collected count and the amount button, and
			// show the collected value as plain text.
			if(orderDetsCol.get(GOOD_ID).get("IS_TITLE").equals("1")){
				Log.v("listIS_TITLE", orderDetsCol.get(GOOD_ID).get("IS_TITLE"));
				convertView.findViewById(R.id.groupIndicator).setVisibility(View.GONE);
				COLLECTED.setVisibility(View.GONE);
				USER_COLLECTED.setVisibility(View.GONE);
				COLLECTED_TITLE.setVisibility(View.VISIBLE);
				COLLECTED_TITLE.setText(orderDetsCol.get(GOOD_ID).get("COLLECTED"));
			}
			// A non-title good with an image link shows the thumbnail. When IMAGE_TYPE is "O" the
			// camera icon is shown; otherwise the layout's own image is kept. All other rows keep
			// the view visible but with no image.
			if (orderDetsCol.get(GOOD_ID).get("IS_TITLE").equals("0") && orderDetsCol.get(GOOD_ID).get("IMAGE_ORIGINAL_LINK").length() > 0){
				if (orderDetsCol.get(GOOD_ID).get("IMAGE_TYPE").equals("O")) {
					GOOD_THUMBNAIL.setImageDrawable(getResources().getDrawable(R.drawable.camera));
				}
				GOOD_THUMBNAIL.setVisibility(View.VISIBLE);
			} else {
				GOOD_THUMBNAIL.setVisibility(View.VISIBLE);
				GOOD_THUMBNAIL.setImageDrawable(null);
			}
			CODE.setText(orderDetsCol.get(GOOD_ID).get("CODE1"));
			L1.setText(orderDetsCol.get(GOOD_ID).get("L1"));
			ORDERED.setText(orderDetsCol.get(GOOD_ID).get("ORDERED_FOR_COLLECT"));
			COLLECTED.setText(orderDetsCol.get(GOOD_ID).get("COLLECTED"));
			USER_COLLECTED.setText(orderDetsCol.get(GOOD_ID).get("USER_COLLECTED"));
			STOCK_AMOUNT.setText(orderDetsCol.get(GOOD_ID).get("STOCK_AMOUNT"));
			if (diagonalInches <= 6.5) {
				L1.setVisibility(View.GONE);
			}
			if(orderDetsCol.get(GOOD_ID).get("CHECKED").equals("1")){
				collected.setChecked(true);
			}
			// Opens a dialog to edit the amount and forces the soft keyboard open. The field is
			// prefilled with the remainder when USER_COLLECTED is "0": ORDERED_FOR_COLLECT 6 and
			// COLLECTED 2 give "4". Otherwise the current amount is shown. Confirming stores the
			// typed text as USER_COLLECTED without changing CHECKED or rebinding, so the button
			// shows it on the next redraw.
			USER_COLLECTED.setOnClickListener(new View.OnClickListener() {
				@Override       // opens the dialog for changing the collected amount
				public void onClick(View v) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Build the amount change dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					View view = inflater.inflate(R.layout.change_collection_amount, null);
					InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					// Input
					final EditText changable_amount = (EditText) view.findViewById(R.id.changable_amount);
					int ordered_for_collect = Integer.parseInt(orderDetsCol.get(GOOD_ID).get("ORDERED_FOR_COLLECT"));
					int collected = Integer.parseInt(orderDetsCol.get(GOOD_ID).get("COLLECTED"));
					if (orderDetsCol.get(GOOD_ID).get("USER_COLLECTED").equals("0")) {
						changable_amount.setText((ordered_for_collect - collected) + "");
					} else
						changable_amount.setText(orderDetsCol.get(GOOD_ID).get("USER_COLLECTED"));
					changable_amount.setSelectAllOnFocus(true);
					builder.setMessage(context.getResources().getString(R.string.change_amount))
							.setView(view)
							.setCancelable(false);
					final AlertDialog alert = builder.create();
					alert.show();
					final Button change_amount_button = (Button) view.findViewById(R.id.change_amount_button);
					change_amount_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							orderDetsCol.get(GOOD_ID).put("USER_COLLECTED", changable_amount.getText().toString());
							alert.dismiss();
						}
					});
					final Button cancel_button = (Button) view.findViewById(R.id.cancel);
					cancel_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
						}
					});
				}
			});
			// The row is painted with the good's COLOR, and the arrow reflects whether the group
			// is expanded.
			convertView.setBackgroundColor(Color.parseColor(orderDetsCol.get(GOOD_ID).get("COLOR")));
			ImageView groupIndicatorCollectView = (ImageView) convertView.findViewById(R.id.groupIndicator);
			if (isExpanded) {
				groupIndicatorCollectView.setImageDrawable(convertView.getResources().getDrawable(R.drawable.arrow_up));
			} else {
				groupIndicatorCollectView.setImageDrawable(convertView.getResources().getDrawable(R.drawable.arrow_down));
			}
			return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// Child rows are always selectable.
			return true;
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
