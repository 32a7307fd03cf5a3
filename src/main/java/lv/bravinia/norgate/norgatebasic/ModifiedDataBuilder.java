/*
 * Turns locally changed database rows into one form-encoded upload body and, once a server
 * answers, clears or removes the rows that answer lists. buildString reads the tables through a
 * DBManager opened for that call, in a fixed order: clients, cars and goods; services with their
 * nested car notes, details and times; then standalone details, times, checklists and car notes. A
 * row whose parent id is negative is written nested under that parent, and the standalone pass for
 * its table skips it by the same sign test. approveSended takes the server's JSON reply, keyed by
 * table name, and runs UPDATE or DELETE statements for the listed ids inside one transaction.
 * toIdList rebuilds a comma-separated id list from parsed numbers for the IN clauses of the first
 * three tables.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the Context and no database handle between calls; each method creates, opens and
 * closes its own DBManager.
 */
public class ModifiedDataBuilder {

	/**
	 * Passed to every new DBManager; the class reads it for nothing else.
	 */
	Context context;

	public ModifiedDataBuilder(Context context){
		this.context = context;
	}

	/**
	 * Builds one form-encoded body from every row flagged MODIFIED=1 across the synced tables.
	 * Each field becomes "&TABLES[table][id][column]=value", for example
	 * "&TABLES[CLIENTS][7][EMAIL]=a%40b". Values are URL-encoded, so a value containing '&' or '='
	 * stays one field. A null column is appended as the text "null". The body
	 * starts with '&' when it is not empty, and is empty when nothing is modified.
	 */
	public String buildString(){

		// Filter map for every top-level fetch below; the nested fetches build their own maps that
		// pair this MODIFIED=1 condition with a parent id.
		Map<String, String> where = new HashMap<String, String>();
		where.put("MODIFIED", "1");

		ArrayList<List<Map<String, String>>> result = new ArrayList<List<Map<String, String>>>();

		// All reads below run between beginTransaction here and closeTransaction at the end, on
		// this one DBManager.
		DBManager dbManager = new DBManager(context);
		dbManager.open();
		dbManager.beginTransaction();

		// Rows are keyed by their table's own id column (CLIENT_ID here), not by _id.
		String fields[] = new String[]{"_id", "CLIENT_ID", "CLIENT_NAME", "EMAIL", "MOBILE_PHONE", "REG_NR", "ADDRESS"};
		Cursor eCur = dbManager.fetch("CLIENTS", fields, where, "=", " and ");
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs and the table adds nothing to the body.
		eCur.moveToFirst();
		String clients_ids = "";
		// Grows by string concatenation across every pass below and is returned unchanged at the
		// end.
		String postVariables = "";
		// key prefix of the current row, repeated before every field
		String prefix = "";
		while (!eCur.isAfterLast()) {
			// CLIENT_ID becomes the bracket key and is not repeated as a field; for example
			// CLIENT_ID 7 gives the prefix "&TABLES[CLIENTS][7]".
			clients_ids = eCur.getString(eCur.getColumnIndex("CLIENT_ID"));
			prefix = "&"+"TABLES["+ "CLIENTS"+"]" + "[" + clients_ids + "]";
			postVariables = postVariables + prefix + "[CLIENT_NAME]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CLIENT_NAME")));
			postVariables = postVariables + prefix + "["+ "EMAIL"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("EMAIL")));
			postVariables = postVariables + prefix + "["+ "MOBILE_PHONE"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("MOBILE_PHONE")));
			postVariables = postVariables + prefix + "["+ "REG_NR"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("REG_NR")));
			postVariables = postVariables + prefix + "["+ "ADDRESS"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("ADDRESS")));
			eCur.moveToNext();
		}
		eCur.close();

		// Every column read in the loop below has to be in this list, because getColumnIndex
		// returns -1 for a column the cursor does not hold.
		fields = new String[]{"_id", "CAR_NR", "CAR_ID", "CAR_MARKA", "CAR_MODELIS", "CAR_SASIJAS_NR", "CAR_NOTES",
				"ENGINE_VOLUME", "ENGINE_POWER", "CAR_CLIENT_ID", "CAR_KARBA", "CAR_MOTORS", "KASKO_DATE", "OCTA_DATE", "SURVEY_DATE",
				"VERIFICATION_DATE", "RADIO_LIC_DATE", "FIRECHECK_DATE", "PROTEHNIKA_DATE", "CLASS_ID"};
		eCur = dbManager.fetch("CARS", fields, where, "=", " and ");
		eCur.moveToFirst();
		String cars_ids = "";
		while (!eCur.isAfterLast()) {
			// CAR_ID keys the row and is not sent as its own field; CAR_CLIENT_ID goes out as an
			// ordinary field.
			cars_ids = eCur.getString(eCur.getColumnIndex("CAR_ID"));
			prefix = "&"+"TABLES["+ "CARS"+"]" + "[" + cars_ids + "]";
			postVariables = postVariables + prefix + "["+ "CAR_NR"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_NR")));
			postVariables = postVariables + prefix + "["+ "CAR_MARKA"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_MARKA")));
			postVariables = postVariables + prefix + "["+ "CAR_MODELIS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_MODELIS")));
			postVariables = postVariables + prefix + "["+ "CAR_SASIJAS_NR"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_SASIJAS_NR")));
			postVariables = postVariables + prefix + "["+ "CAR_NOTES"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_NOTES")));
			postVariables = postVariables + prefix + "["+ "ENGINE_VOLUME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ENGINE_VOLUME")));
			postVariables = postVariables + prefix + "["+ "ENGINE_POWER"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ENGINE_POWER")));
			postVariables = postVariables + prefix + "["+"CAR_CLIENT_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_CLIENT_ID")));	
			postVariables = postVariables + prefix + "["+"CAR_KARBA"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_KARBA")));
			postVariables = postVariables + prefix + "["+"CAR_MOTORS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_MOTORS")));
			postVariables = postVariables + prefix + "["+"KASKO_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("KASKO_DATE")));		
			postVariables = postVariables + prefix + "["+"OCTA_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("OCTA_DATE")));	
			postVariables = postVariables + prefix + "["+"SURVEY_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SURVEY_DATE")));
			postVariables = postVariables + prefix + "["+"VERIFICATION_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("VERIFICATION_DATE")));
			postVariables = postVariables + prefix + "["+"RADIO_LIC_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("RADIO_LIC_DATE")));		
			postVariables = postVariables + prefix + "["+"FIRECHECK_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("FIRECHECK_DATE")));		
			postVariables = postVariables + prefix + "["+"PROTEHNIKA_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PROTEHNIKA_DATE")));		
			postVariables = postVariables + prefix + "["+"CLASS_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CLASS_ID")));
			eCur.moveToNext();
		}
		eCur.close();

		fields = new String[]{"_id", "GOOD_ID", "ACTION_START", "ACTION_END", "IS_AKCIJA", "ACTION_PERCENT", "ACTION_PRICE",
				"OUR_PRICE","PVN_ID","PRICE_TYPE","OUR_PRICE_CURRENCY","CURRENCY_ID","NAME","CODE1","CODE2","CODE3","CODE4","CODE5",
				"GOOD_SELL_PRICE","PROFIT_PERCENT","MEASURE_ID"};
		eCur = dbManager.fetch("GOODS", fields, where, "=", " and ");
		eCur.moveToFirst();
		String goods_ids = "";
		while (!eCur.isAfterLast()) {
			// GOOD_ID keys the row and is not itself sent as a field.
			goods_ids = eCur.getString(eCur.getColumnIndex("GOOD_ID"));
			prefix = "&"+"TABLES["+ "GOODS"+"]" + "[" + goods_ids + "]";
			postVariables = postVariables + prefix + "["+"ACTION_START"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ACTION_START")));
			postVariables = postVariables + prefix + "["+"ACTION_END"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ACTION_END")));
			postVariables = postVariables + prefix + "["+"IS_AKCIJA"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("IS_AKCIJA")));
			postVariables = postVariables + prefix + "["+"ACTION_PERCENT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ACTION_PERCENT")));
			postVariables = postVariables + prefix + "["+"OUR_PRICE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("OUR_PRICE")));
			postVariables = postVariables + prefix + "["+"ACTION_PRICE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ACTION_PRICE")));
			postVariables = postVariables + prefix + "["+"PVN_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PVN_ID")));
			postVariables = postVariables + prefix + "["+"PRICE_TYPE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PRICE_TYPE")));
			postVariables = postVariables + prefix + "["+"OUR_PRICE_CURRENCY"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("OUR_PRICE_CURRENCY")));
			postVariables = postVariables + prefix + "["+"CURRENCY_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CURRENCY_ID")));
			postVariables = postVariables + prefix + "["+"NAME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("NAME")));	
			postVariables = postVariables + prefix + "["+"CODE1"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CODE1")));	
			postVariables = postVariables + prefix + "["+"CODE2"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CODE2")));	
			postVariables = postVariables + prefix + "["+"CODE3"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CODE3")));	
			postVariables = postVariables + prefix + "["+"CODE4"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CODE4")));	
			postVariables = postVariables + prefix + "["+"CODE5"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CODE5")));
			postVariables = postVariables + prefix + "["+"GOOD_SELL_PRICE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("GOOD_SELL_PRICE")));
			postVariables = postVariables + prefix + "["+"PROFIT_PERCENT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PROFIT_PERCENT")));
			postVariables = postVariables + prefix + "["+"MEASURE_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("MEASURE_ID")));	
			eCur.moveToNext();		
		}
		eCur.close();

		// Hold the id chosen as key for the current SERVICES row; only one of them is assigned per
		// row, and the others keep whatever an earlier row left in them.
		String sell_doc_id = "";
		String sell_det_id = "";
		String task_id = "";
		fields = new String[]{"_id", "SF_CONTACT_PERSONS", "SF_MANAGER", "SF_MANAGER_PHONE", "SF_DESCRIPTION",
				"SF_PHONE", "SF_DATE_START", "SF_DATE_END", "SF_TIME_START", "SF_TIME_END", "SF_SELL_DOC_ID",
				"SF_TASK_QUEUE_ID","SF_SELL_DET_ID","SF_USER_ID","SF_CLIENT_ID","SE_DOC_STATE","SF_WORKER","SE_CLIENT_COMPLAINT","SE_WORKERS","SE_WORKERS_IDS",
				"SE_DOC_STATE_NAME", "SE_ALREADY_SIGNED", "SE_DOC_NR", "SE_TASK_TYPE", "SE_CAR_ID", "CAR_NOTES", "PERSON_ID", "WORK_ASSIGNMENT", "PERSON"};
		eCur = dbManager.fetch("SERVICES", fields, where, "=", " and ");
		eCur.moveToFirst();
		while (!eCur.isAfterLast()) {
			// The row's key and TYPE come from the first non-"0" id, checked in this order: sell
			// doc, sell det, task queue. If all three are "0", the row has no key of its own and
			// is skipped.
			if (!eCur.getString(eCur.getColumnIndex("SF_SELL_DOC_ID")).equals("0")) {
				sell_doc_id = eCur.getString(eCur.getColumnIndex("SF_SELL_DOC_ID"));
				prefix = "&"+"TABLES["+ "SERVICES"+"]" + "[" + sell_doc_id + "]";
				// TYPE names which id the key came from; its value is a fixed word, so it is
				// appended without encoding. Example: SF_SELL_DOC_ID "12" yields
				// "&TABLES[SERVICES][12][TYPE]=SELL_DOC".
				postVariables = postVariables + prefix + "["+"TYPE"+"]"+"="+"SELL_DOC";
			} else if (!eCur.getString(eCur.getColumnIndex("SF_SELL_DET_ID")).equals("0")) {
				sell_det_id = eCur.getString(eCur.getColumnIndex("SF_SELL_DET_ID"));
				prefix = "&"+"TABLES["+ "SERVICES"+"]" + "[" + sell_det_id + "]";
				postVariables = postVariables + prefix + "["+"TYPE"+"]"+"="+"SELL_DET";
			} else if (!eCur.getString(eCur.getColumnIndex("SF_TASK_QUEUE_ID")).equals("0")) {
				task_id = eCur.getString(eCur.getColumnIndex("SF_TASK_QUEUE_ID"));
				prefix = "&"+"TABLES["+ "SERVICES"+"]" + "[" + task_id + "]";
				postVariables = postVariables + prefix + "["+"TYPE"+"]"+"="+"TASK";
			} else {
				// The skip branch has to advance the cursor itself, because continue bypasses the
				// moveToNext at the bottom of the loop; without it the loop would never end.
				eCur.moveToNext();
				continue;
			}
			// All three candidate ids are sent as fields whichever one became the key, so the zero
			// ones are sent too.
			postVariables = postVariables + prefix + "["+ "SF_CONTACT_PERSONS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_CONTACT_PERSONS")));
			postVariables = postVariables + prefix + "["+ "SF_MANAGER"+"]"+ "="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_MANAGER")));
			postVariables = postVariables + prefix + "["+ "SF_MANAGER_PHONE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_MANAGER_PHONE")));
			postVariables = postVariables + prefix + "["+ "SF_DESCRIPTION"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_DESCRIPTION")));
			postVariables = postVariables + prefix + "["+ "SF_PHONE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_PHONE")));
			postVariables = postVariables + prefix + "["+ "SF_DATE_START"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_DATE_START")));
			postVariables = postVariables + prefix + "["+ "SF_DATE_END"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_DATE_END")));
			postVariables = postVariables + prefix + "["+"SF_TIME_START"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_TIME_START")));	
			postVariables = postVariables + prefix + "["+"SF_TIME_END"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_TIME_END")));
			postVariables = postVariables + prefix + "["+"SF_SELL_DOC_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_SELL_DOC_ID")));
			postVariables = postVariables + prefix + "["+"SF_TASK_QUEUE_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_TASK_QUEUE_ID")));
			postVariables = postVariables + prefix + "["+"SF_SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_SELL_DET_ID")));
			postVariables = postVariables + prefix + "["+"SF_USER_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_USER_ID")));
			postVariables = postVariables + prefix + "["+"SF_CLIENT_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_CLIENT_ID")));
			postVariables = postVariables + prefix + "["+"SF_WORKER"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SF_WORKER")));
			postVariables = postVariables + prefix + "["+"SE_CLIENT_COMPLAINT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_CLIENT_COMPLAINT")));
			postVariables = postVariables + prefix + "["+"SE_WORKERS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_WORKERS")));
			postVariables = postVariables + prefix + "["+"SE_WORKERS_IDS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_WORKERS_IDS")));		
			postVariables = postVariables + prefix + "["+"SE_DOC_STATE_NAME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_DOC_STATE_NAME")));
			postVariables = postVariables + prefix + "["+"SE_ALREADY_SIGNED"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_ALREADY_SIGNED")));
			postVariables = postVariables + prefix + "["+"SE_DOC_NR"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_DOC_NR")));
			postVariables = postVariables + prefix + "["+"SE_TASK_TYPE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_TASK_TYPE")));
			postVariables = postVariables + prefix + "["+"SE_CAR_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_CAR_ID")));
			postVariables = postVariables + prefix + "["+"SE_DOC_STATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SE_DOC_STATE")));
			postVariables = postVariables + prefix + "["+"CAR_NOTES"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_NOTES")));
			postVariables = postVariables + prefix + "["+"PERSON_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PERSON_ID")));
			postVariables = postVariables + prefix + "["+"WORK_ASSIGNMENT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_ASSIGNMENT")));
			postVariables = postVariables + prefix + "["+"PERSON"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PERSON")));
			// Only a negative sell doc id pulls in children. A row keyed "-3" gets its changed car
			// notes as "&TABLES[SERVICES][-3][CAR_NOTES][noteId][...]" and its details as
			// "...[SELL_DETS][detId][...]". The standalone CAR_NOTES and SERVICES_DETS passes skip
			// rows whose SELL_DOC_ID is negative.
			if(eCur.getInt(eCur.getColumnIndex("SF_SELL_DOC_ID"))<0){
				String car_notes_prefix = prefix + "["+"CAR_NOTES"+"]";
				Map<String, String> where_car_notes = new HashMap<String, String>();
				where_car_notes.put("MODIFIED", "1");
				// The child filter pairs MODIFIED=1 with this service's own SF_SELL_DOC_ID string,
				// so the fetch is narrowed to this service's notes.
				where_car_notes.put("SELL_DOC_ID", eCur.getString(eCur.getColumnIndex("SF_SELL_DOC_ID")));
				String car_notes_fields[] = new String[]{"_id", "NOTE_ID", "USER_ID", "CAR_ID",
				"CLIENT_ID", "SELL_DOC_ID", "SELL_DET_ID", "NOTE", "SERVICE_CHECKLIST_VALUE_ID"};
				Cursor fCur = dbManager.fetch("CAR_NOTES", car_notes_fields, where_car_notes, "=", " and ");
				fCur.moveToFirst();
				while (!fCur.isAfterLast()) {
					String spec_id = "";
					// NOTE_ID serves both as the group key and as a field. Unlike the standalone
					// CAR_NOTES pass, SERVICE_CHECKLIST_ID is neither fetched nor sent here.
					spec_id = car_notes_prefix + "["+fCur.getString(fCur.getColumnIndex("NOTE_ID"))+"]";
					postVariables = postVariables + spec_id  + "[" +"NOTE_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("NOTE_ID")));
					postVariables = postVariables + spec_id  + "[" +"USER_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("USER_ID")));
					postVariables = postVariables + spec_id  + "[" +"CAR_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("CAR_ID")));
					postVariables = postVariables + spec_id  + "[" +"CLIENT_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("CLIENT_ID")));
					postVariables = postVariables + spec_id  + "[" +"SELL_DOC_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DOC_ID")));
					postVariables = postVariables + spec_id  + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DET_ID")));
					postVariables = postVariables + spec_id  + "[" +"NOTE"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("NOTE")));
					postVariables = postVariables + spec_id  + "[" +"SERVICE_CHECKLIST_VALUE_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SERVICE_CHECKLIST_VALUE_ID")));
					fCur.moveToNext();
				}
				fCur.close();
				String sell_dets_prefix = prefix + "["+"SELL_DETS"+"]";
				Map<String, String> where_sell_dets = new HashMap<String, String>();
				where_sell_dets.put("MODIFIED", "1");
				// Same parent filter as for the notes, applied to SERVICES_DETS.
				where_sell_dets.put("SELL_DOC_ID", eCur.getString(eCur.getColumnIndex("SF_SELL_DOC_ID")));
				Log.v("SELL_DET_MAP", where_sell_dets.toString());
				String sell_dets_fields[] = new String[]{"_id", "SERVICE_SELL_DET_ID", "CHANGE_STATUS", "SELL_DET_ID", "PRODUCT",
				"SELL_DOC_ID", "FROM_SELL_DOC_ID", "L1", "CAR_ID", "WORK_START", "WORK_END", "FACILITY",
				"COMPLETION_STATUS", "SELL_DET_NOTES","PHYSICAL_LOCATION","WORK_START_DATE","WORK_END_DATE",
				"WORK_START_TIME","WORK_END_TIME","WEIGHT_TYPE_TRUCK","AMOUNT","GOOD_ID"};

				fCur = dbManager.fetch("SERVICES_DETS", sell_dets_fields, where_sell_dets, "=", " and ");
				fCur.moveToFirst();
				String spec_det_id = "";
				while (!fCur.isAfterLast()){
					// Details with a positive SELL_DOC_ID are skipped, so only zero or negative
					// ones are nested here; the skip advances the cursor itself for the same
					// reason as in the outer loop.
					if(fCur.getInt(fCur.getColumnIndex("SELL_DOC_ID"))>0){
						fCur.moveToNext();
						continue;
					}
					// Example: detail -8 under service -3 writes
					// "&TABLES[SERVICES][-3][SELL_DETS][-8][AMOUNT]=2".
					spec_det_id = sell_dets_prefix + "["+fCur.getString(fCur.getColumnIndex("SELL_DET_ID"))+"]";
					postVariables = postVariables + spec_det_id  + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DET_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"SELL_DOC_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DOC_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"FROM_SELL_DOC_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("FROM_SELL_DOC_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"L1"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("L1")));		
					postVariables = postVariables + spec_det_id  + "[" +"CAR_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("CAR_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"WORK_START"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_START")));
					postVariables = postVariables + spec_det_id  + "[" +"WORK_END"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_END")));
					postVariables = postVariables + spec_det_id  + "[" +"FACILITY"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("FACILITY")));		
					postVariables = postVariables + spec_det_id  + "[" +"COMPLETION_STATUS"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("COMPLETION_STATUS")));
					postVariables = postVariables + spec_det_id  + "[" +"SELL_DET_NOTES"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DET_NOTES")));
					postVariables = postVariables + spec_det_id + "[" +"PHYSICAL_LOCATION"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("PHYSICAL_LOCATION")));			
					postVariables = postVariables + spec_det_id  + "[" +"WORK_START_DATE"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_START_DATE")));
					postVariables = postVariables + spec_det_id  + "[" +"WORK_END_DATE"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_END_DATE")));		
					postVariables = postVariables + spec_det_id  + "[" +"WORK_START_TIME"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_START_TIME")));
					postVariables = postVariables + spec_det_id  + "[" +"WORK_END_TIME"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORK_END_TIME")));		
					postVariables = postVariables + spec_det_id  + "[" +"WEIGHT_TYPE_TRUCK"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WEIGHT_TYPE_TRUCK")));	
					postVariables = postVariables + spec_det_id  + "[" +"AMOUNT"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("AMOUNT")));
					postVariables = postVariables + spec_det_id  + "[" +"GOOD_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("GOOD_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"PRODUCT"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("PRODUCT")));
					postVariables = postVariables + spec_det_id  + "[" +"SERVICE_SELL_DET_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SERVICE_SELL_DET_ID")));
					postVariables = postVariables + spec_det_id  + "[" +"CHANGE_STATUS"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("CHANGE_STATUS")));
					// A negative detail id nests that detail's changed time rows one level deeper
					// under "[SERVICES_TIMES][timeId]"; the standalone SERVICES_TIMES pass skips
					// time rows whose SELL_DET_ID is negative.
					if (fCur.getInt(fCur.getColumnIndex("SELL_DET_ID"))<0){
						String times_prefix = spec_det_id + "[SERVICES_TIMES]";

						Map<String, String> times_where = new HashMap<String, String>();
						times_where.put("MODIFIED", "1");
						times_where.put("SELL_DET_ID", fCur.getString(fCur.getColumnIndex("SELL_DET_ID")));
						String times_fields[] = new String[]{"_id", "SELL_DET_ID", "SELL_DET_TIME_ID", "ENTERED_BY", "WORKER_USER_ID", "BEGIN_TIME", "END_TIME",
						"IS_FINISHED", "WORKER_ID"};
						// jCur is a third cursor, open alongside eCur and fCur; each inner cursor
						// is closed before its outer cursor moves on.
						Cursor jCur = dbManager.fetch("SERVICES_TIMES", times_fields, times_where, "=", " and ");
						jCur.moveToFirst();
						while (!jCur.isAfterLast()) {
							// Time rows with a positive SELL_DET_ID are skipped here, matching the
							// detail filter one level up.
							if (jCur.getInt(jCur.getColumnIndex("SELL_DET_ID"))>0){
								jCur.moveToNext();
								continue;
							}
							String spec_time_id = times_prefix + "["+jCur.getString(jCur.getColumnIndex("SELL_DET_TIME_ID"))+"]";
							postVariables = postVariables + spec_time_id + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("SELL_DET_ID")));
							postVariables = postVariables + spec_time_id + "[" +"SELL_DET_TIME_ID"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("SELL_DET_TIME_ID")));
							postVariables = postVariables + spec_time_id + "[" +"ENTERED_BY"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("ENTERED_BY")));
							postVariables = postVariables + spec_time_id + "[" +"WORKER_USER_ID"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("WORKER_USER_ID")));
							postVariables = postVariables + spec_time_id + "[" +"BEGIN_TIME"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("BEGIN_TIME")));
							postVariables = postVariables + spec_time_id + "[" +"END_TIME"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("END_TIME")));
							postVariables = postVariables + spec_time_id + "[" +"IS_FINISHED"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("IS_FINISHED")));
							postVariables = postVariables + spec_time_id + "[" +"WORKER_ID"+"]"+"="+Uri.encode(jCur.getString(jCur.getColumnIndex("WORKER_ID")));						
							jCur.moveToNext();
						}
						jCur.close();
					}
					fCur.moveToNext();
				}
				fCur.close();
			}
			eCur.moveToNext();
		}
		eCur.close();

		// Standalone details use the same columns as the nested ones but are sent under their own
		// top-level table key.
		fields = new String[]{"_id", "SELL_DET_ID", "PRODUCT",
				"SELL_DOC_ID", "FROM_SELL_DOC_ID", "L1", "CAR_ID", "WORK_START", "WORK_END", "FACILITY",
				"COMPLETION_STATUS", "SELL_DET_NOTES","PHYSICAL_LOCATION","WORK_START_DATE","WORK_END_DATE",
				"WORK_START_TIME","WORK_END_TIME","WEIGHT_TYPE_TRUCK","AMOUNT","GOOD_ID","SERVICE_SELL_DET_ID","CHANGE_STATUS"};

		eCur = dbManager.fetch("SERVICES_DETS", fields, where, "=", " and ");
		eCur.moveToFirst();
		// spec_id is shared by this and the later passes and is reassigned for every row.
		String spec_id = "";
		while (!eCur.isAfterLast()){

			// Details with a negative SELL_DOC_ID are handled by the nested SELL_DETS block of the
			// SERVICES pass, so this pass sends only zero or positive ones.
			if(eCur.getInt(eCur.getColumnIndex("SELL_DOC_ID"))<0){
				eCur.moveToNext();
				continue;
			}
			// Example: SELL_DET_ID 15 gives the prefix "&TABLES[SERVICES_DETS][15]".
			spec_id = "&TABLES["+ "SERVICES_DETS"+"][" + eCur.getString(eCur.getColumnIndex("SELL_DET_ID"))+"]";
			postVariables = postVariables + spec_id+  "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_ID")));
			postVariables = postVariables + spec_id+  "[" +"SELL_DOC_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DOC_ID")));
			postVariables = postVariables + spec_id+  "[" +"FROM_SELL_DOC_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("FROM_SELL_DOC_ID")));
			postVariables = postVariables + spec_id+  "[" +"L1"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("L1")));		
			postVariables = postVariables + spec_id+  "[" +"CAR_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_ID")));
			postVariables = postVariables + spec_id+  "[" +"WORK_START"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_START")));
			postVariables = postVariables + spec_id+  "[" +"WORK_END"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_END")));
			postVariables = postVariables + spec_id+  "[" +"FACILITY"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("FACILITY")));		
			postVariables = postVariables + spec_id+  "[" +"COMPLETION_STATUS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("COMPLETION_STATUS")));
			postVariables = postVariables + spec_id+  "[" +"SELL_DET_NOTES"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_NOTES")));
			postVariables = postVariables + spec_id+  "[" +"PHYSICAL_LOCATION"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PHYSICAL_LOCATION")));			
			postVariables = postVariables + spec_id+  "[" +"WORK_START_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_START_DATE")));
			postVariables = postVariables + spec_id+  "[" +"WORK_END_DATE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_END_DATE")));		
			postVariables = postVariables + spec_id+  "[" +"WORK_START_TIME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_START_TIME")));
			postVariables = postVariables + spec_id+  "[" +"WORK_END_TIME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORK_END_TIME")));		
			postVariables = postVariables + spec_id+  "[" +"WEIGHT_TYPE_TRUCK"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WEIGHT_TYPE_TRUCK")));	
			postVariables = postVariables + spec_id+  "[" +"AMOUNT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("AMOUNT")));
			postVariables = postVariables + spec_id+  "[" +"GOOD_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("GOOD_ID")));
			postVariables = postVariables + spec_id+  "[" +"PRODUCT"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("PRODUCT")));
			postVariables = postVariables + spec_id+  "[" +"SERVICE_SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SERVICE_SELL_DET_ID")));
			postVariables = postVariables + spec_id+  "[" +"CHANGE_STATUS"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CHANGE_STATUS")));
			// Same rule as inside the SERVICES pass: a negative detail id carries its time rows
			// under "[SERVICES_TIMES]" below its own key.
			if (eCur.getInt(eCur.getColumnIndex("SELL_DET_ID"))<0){

				String times_prefix = spec_id + "[SERVICES_TIMES]";
				Map<String, String> times_where = new HashMap<String, String>();
				times_where.put("MODIFIED", "1");
				times_where.put("SELL_DET_ID", eCur.getString(eCur.getColumnIndex("SELL_DET_ID")));
				String times_fields[] = new String[]{"_id", "SELL_DET_ID", "SELL_DET_TIME_ID", "ENTERED_BY", "WORKER_USER_ID", "BEGIN_TIME", "END_TIME",
				"IS_FINISHED", "WORKER_ID"};
				// This fCur is local to the branch and is closed before eCur advances.
				Cursor fCur = dbManager.fetch("SERVICES_TIMES", times_fields, times_where, "=", " and ");
				fCur.moveToFirst();
				while (!fCur.isAfterLast()) {
					if (fCur.getInt(fCur.getColumnIndex("SELL_DET_ID"))>0){
						fCur.moveToNext();
						continue;
					}
					String spec_time_id = times_prefix + "["+fCur.getString(fCur.getColumnIndex("SELL_DET_TIME_ID"))+"]";
					postVariables = postVariables + spec_time_id + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DET_ID")));
					postVariables = postVariables + spec_time_id + "[" +"SELL_DET_TIME_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("SELL_DET_TIME_ID")));
					postVariables = postVariables + spec_time_id + "[" +"ENTERED_BY"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("ENTERED_BY")));
					postVariables = postVariables + spec_time_id + "[" +"WORKER_USER_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORKER_USER_ID")));
					postVariables = postVariables + spec_time_id + "[" +"BEGIN_TIME"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("BEGIN_TIME")));
					postVariables = postVariables + spec_time_id + "[" +"END_TIME"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("END_TIME")));
					postVariables = postVariables + spec_time_id + "[" +"IS_FINISHED"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("IS_FINISHED")));
					postVariables = postVariables + spec_time_id + "[" +"WORKER_ID"+"]"+"="+Uri.encode(fCur.getString(fCur.getColumnIndex("WORKER_ID")));						
					fCur.moveToNext();
				}
				fCur.close();

			}
			eCur.moveToNext();
		}
		eCur.close();


		fields = new String[]{"_id", "SELL_DET_ID", "SELL_DET_TIME_ID", "ENTERED_BY", "WORKER_USER_ID", "BEGIN_TIME", "END_TIME",
		"IS_FINISHED", "WORKER_ID"};
		// Standalone time rows, keyed by SELL_DET_TIME_ID.
		eCur = dbManager.fetch("SERVICES_TIMES", fields, where, "=", " and ");
		eCur.moveToFirst();
		while (!eCur.isAfterLast()) {
			// Time rows of a negative detail belong to that detail's nested block, so they are
			// skipped here.
			if (eCur.getInt(eCur.getColumnIndex("SELL_DET_ID"))<0){
				eCur.moveToNext();
				continue;
			}
			spec_id = "&TABLES["+ "SERVICES_TIMES"+"][" + eCur.getString(eCur.getColumnIndex("SELL_DET_TIME_ID")) + "]";
			postVariables = postVariables + spec_id + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_ID")));
			postVariables = postVariables + spec_id + "[" +"SELL_DET_TIME_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_TIME_ID")));
			postVariables = postVariables + spec_id + "[" +"ENTERED_BY"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("ENTERED_BY")));
			postVariables = postVariables + spec_id + "[" +"WORKER_USER_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORKER_USER_ID")));
			postVariables = postVariables + spec_id + "[" +"BEGIN_TIME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("BEGIN_TIME")));
			postVariables = postVariables + spec_id + "[" +"END_TIME"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("END_TIME")));
			postVariables = postVariables + spec_id + "[" +"IS_FINISHED"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("IS_FINISHED")));
			postVariables = postVariables + spec_id + "[" +"WORKER_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("WORKER_ID")));						
			eCur.moveToNext();
		}
		eCur.close();

		fields = new String[]{"_id", "SERVICE_CHECKLIST_ID", "PARENT_ID", "TITLE", "CAR_ID",
				"SORT_ORDER", "READ_MEASURE", "CHECKED", "NOTES","IS_TITLE","READ_MEASURE_VALUE","SELL_DET_ID",
				"NUMBER","SPARE","IS_SUMMARY"};		 
		// The local table CHECKLISTS is sent under the name SERVICE_CHECKLISTS, and approveSended
		// reads its reply under SERVICE_CHECKLIST; both refer back to CHECKLISTS.
		eCur = dbManager.fetch("CHECKLISTS", fields, where, "=", " and ");
		eCur.moveToFirst();
		while (!eCur.isAfterLast()) {
			// No sign test here: every changed checklist row is sent, keyed by
			// SERVICE_CHECKLIST_ID, which is also sent as a field.
			spec_id = "&TABLES["+ "SERVICE_CHECKLISTS"+"][" + eCur.getString(eCur.getColumnIndex("SERVICE_CHECKLIST_ID"))+"]";
			postVariables = postVariables + spec_id+  "[" +"SERVICE_CHECKLIST_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SERVICE_CHECKLIST_ID")));
			postVariables = postVariables + spec_id+  "[" +"CAR_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_ID")));
			postVariables = postVariables + spec_id+  "[" +"SORT_ORDER"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SORT_ORDER")));
			postVariables = postVariables + spec_id+  "[" +"READ_MEASURE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("READ_MEASURE")));		
			postVariables = postVariables + spec_id+  "[" +"CHECKED"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CHECKED")));
			postVariables = postVariables + spec_id+  "[" +"NOTES"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("NOTES")));
			postVariables = postVariables + spec_id+  "[" +"READ_MEASURE_VALUE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("READ_MEASURE_VALUE")));
			postVariables = postVariables + spec_id+  "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_ID")));
			eCur.moveToNext();
		}
		eCur.close();



		fields = new String[]{"_id", "NOTE_ID", "SERVICE_CHECKLIST_ID", "USER_ID", "CAR_ID",
				"CLIENT_ID", "SELL_DOC_ID", "SELL_DET_ID", "NOTE", "SERVICE_CHECKLIST_VALUE_ID"};
		eCur = dbManager.fetch("CAR_NOTES", fields, where, "=", " and ");
		eCur.moveToFirst();
		while (!eCur.isAfterLast()) {
			// The key is built before the sign test; for a skipped row it is overwritten by the
			// next row.
			spec_id = "&TABLES["+ "CAR_NOTES"+"][" + eCur.getString(eCur.getColumnIndex("NOTE_ID"))+"]";
			// Notes with a negative SELL_DOC_ID are sent nested under their service by the
			// SERVICES pass, so they are left out here.
			if(eCur.getInt(eCur.getColumnIndex("SELL_DOC_ID"))<0){
				eCur.moveToNext();
				continue;			
			}
			postVariables = postVariables + spec_id  + "[" +"NOTE_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("NOTE_ID")));
			postVariables = postVariables + spec_id  + "[" +"USER_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("USER_ID")));
			postVariables = postVariables + spec_id  + "[" +"CAR_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CAR_ID")));
			postVariables = postVariables + spec_id  + "[" +"CLIENT_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("CLIENT_ID")));
			postVariables = postVariables + spec_id  + "[" +"SELL_DOC_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DOC_ID")));
			postVariables = postVariables + spec_id  + "[" +"SELL_DET_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SELL_DET_ID")));
			postVariables = postVariables + spec_id  + "[" +"NOTE"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("NOTE")));
			postVariables = postVariables + spec_id  + "[" +"SERVICE_CHECKLIST_VALUE_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SERVICE_CHECKLIST_VALUE_ID")));
			// SERVICE_CHECKLIST_ID is sent by this pass only, not by the nested car notes block.
			postVariables = postVariables + spec_id  + "[" +"SERVICE_CHECKLIST_ID"+"]"+"="+Uri.encode(eCur.getString(eCur.getColumnIndex("SERVICE_CHECKLIST_ID")));
			eCur.moveToNext();
		}
		eCur.close();
		// Ends the transaction begun before the first fetch and closes the database before the
		// body is returned.
		dbManager.closeTransaction();
		dbManager.close();
		return postVariables;

	}

	/**
	 * Applies a server reply shaped like {"TABLE":"id,id,..."} to the local tables. For CLIENTS,
	 * CARS and GOODS one IN statement sets MODIFIED back to 0. For SERVICES, SERVICES_DETS and
	 * SERVICES_TIMES a positive id is cleared and a zero or negative id has its row deleted.
	 * SERVICE_CHECKLIST ids are cleared in CHECKLISTS, and CAR_NOTES entries are old/new pairs. A
	 * key that is absent or holds an empty string leaves its table untouched.
	 */
	public void approveSended(String server_reply) {
		DBManager dbManager = new DBManager(context);
		dbManager.open();
		// Reused for each table's id string in turn.
		String not_update = "";
		try {
			// A reply that is not a JSON object throws here, before the transaction starts, so the
			// JSONException catch only closes the database.
			JSONObject tables = new JSONObject(server_reply);
			// Every statement below runs inside this one transaction, which is ended by
			// closeTransaction on success or in the RuntimeException catch.
			dbManager.beginTransaction();
			if(tables.has("CLIENTS")){
				not_update = tables.getString("CLIENTS");
				// The length check is needed because toIdList("") would try to parse an empty
				// token and throw.
				if(not_update.length()>0){
					Map<String, String> where = new HashMap<String, String>();
					// Example: the value " 7, 12" becomes "UPDATE CLIENTS SET MODIFIED = 0 WHERE
					// CLIENT_ID IN ( 7,12 )", run through fetchRaw with an empty map.
					dbManager.fetchRaw("UPDATE CLIENTS"
							+" SET MODIFIED = 0 WHERE CLIENT_ID IN ( " + toIdList(not_update) + " )", where, "", "OR");
				}
			}

			if(tables.has("CARS")){
				not_update = tables.getString("CARS");
				if(not_update.length()>0){
					Map<String, String> where2 = new HashMap<String, String>();
					// Same pattern keyed by CAR_ID.
					dbManager.fetchRaw("UPDATE CARS"
							+" SET MODIFIED = 0 WHERE CAR_ID IN ( " + toIdList(not_update) + " )", where2, "", "OR");
				}
			}

			if(tables.has("GOODS")){
				not_update = tables.getString("GOODS");
				if(not_update.length()>0){
					Map<String, String> where2 = new HashMap<String, String>();
					// Same pattern keyed by GOOD_ID.
					dbManager.fetchRaw("UPDATE GOODS"
							+" SET MODIFIED = 0 WHERE GOOD_ID IN ( " + toIdList(not_update) + " )", where2, "", "OR");
				}
			}

			if(tables.has("SERVICES")){
				not_update = tables.getString("SERVICES");
				if(not_update.length()>0){
					// Example: "5, -2" clears MODIFIED on the row with SF_SELL_DOC_ID 5 and
					// deletes the row with -2. An id outside the int range throws
					// NumberFormatException.
					String[] sellDocIds = not_update.split(",");
					for(int i=0;i<sellDocIds.length;i++){
						// Each id is trimmed before parsing. A token that is still not a number
						// throws NumberFormatException, which the RuntimeException catch below
						// handles by ending the transaction and closing the database.
						int sell_doc_id = Integer.parseInt(sellDocIds[i].trim());
						Map<String, String> where2 = new HashMap<String, String>();
						// Zero does not count as positive, so an id of 0 deletes the rows whose
						// SF_SELL_DOC_ID is 0.
						if(sell_doc_id>0)
							dbManager.fetchRaw("UPDATE SERVICES"
									+" SET MODIFIED = 0 WHERE SF_SELL_DOC_ID =" + sell_doc_id, where2, "", "OR");
						else
							dbManager.fetchRaw("DELETE FROM SERVICES"
									+" WHERE SF_SELL_DOC_ID =" + sell_doc_id, where2, "", "OR");
					}
				}
			}

			if(tables.has("SERVICES_DETS")){
				not_update = tables.getString("SERVICES_DETS");
				if(not_update.length()>0){
					String[] sellDetIds = not_update.split(",");
					for(int i=0;i<sellDetIds.length;i++){
						// Same rule as for SERVICES, keyed by SELL_DET_ID: a positive id clears
						// MODIFIED, zero or negative deletes.
						int sell_det_id = Integer.parseInt(sellDetIds[i].trim());
						Map<String, String> where2 = new HashMap<String, String>();
						if(sell_det_id>0)
							dbManager.fetchRaw("UPDATE SERVICES_DETS"
									+" SET MODIFIED = 0 WHERE SELL_DET_ID =" + sell_det_id, where2, "", "OR");
						else
							dbManager.fetchRaw("DELETE FROM SERVICES_DETS"
									+" WHERE SELL_DET_ID =" + sell_det_id, where2, "", "OR");
					}
				}
			}

			if(tables.has("SERVICES_TIMES")){
				not_update = tables.getString("SERVICES_TIMES");
				if(not_update.length()>0){
					String[] timesId = not_update.split(",");
					for(int i=0;i<timesId.length;i++){
						// Same rule again, keyed by SELL_DET_TIME_ID.
						int sell_time_id = Integer.parseInt(timesId[i].trim());
						Map<String, String> where2 = new HashMap<String, String>();
						if(sell_time_id>0)
							dbManager.fetchRaw("UPDATE SERVICES_TIMES"
									+" SET MODIFIED = 0 WHERE SELL_DET_TIME_ID =" + sell_time_id, where2, "", "OR");	
						else
							dbManager.fetchRaw("DELETE FROM SERVICES_TIMES"
									+" WHERE SELL_DET_TIME_ID =" + sell_time_id, where2, "", "OR");
					}
				}
			}

			if(tables.has("SERVICE_CHECKLIST")){
				not_update = tables.getString("SERVICE_CHECKLIST");
				if(not_update.length()>0){
					String[] checkListIds = not_update.split(",");
					for(int i=0;i<checkListIds.length;i++){
						// No sign test here: every listed checklist id only has its flag cleared,
						// none is deleted.
						int cl_id = Integer.parseInt(checkListIds[i].trim());
						Map<String, String> where2 = new HashMap<String, String>();
						dbManager.fetchRaw("UPDATE CHECKLISTS"
								+" SET MODIFIED = 0 WHERE SERVICE_CHECKLIST_ID =" + cl_id, where2, "", "OR");			
					}
				}
			}		

			if(tables.has("CAR_NOTES")){
				not_update = tables.getString("CAR_NOTES");
				if(not_update.length()>0){
					String[] addCarNotesIds = not_update.split(",");
					for(int i=0;i<addCarNotesIds.length;i++){
						// Each entry has the form "old/new", for example "-4/57".
						String[] parts = addCarNotesIds[i].split("/");
						// Entries that do not split into exactly two parts on "/" are skipped
						// silently. A part that is not a number throws NumberFormatException,
						// which the RuntimeException catch below handles.
						if(parts.length==2){
							// Neither part is trimmed, so a space next to a number makes parseInt
							// throw: in "3, -4/57" the second entry splits into " -4" and "57".
							int new_id = Integer.parseInt(parts[1]);
							int old_id = Integer.parseInt(parts[0]);
							Log.v("old_id", ""+old_id);
							Log.v("new_id", ""+new_id);
							Map<String, String> where2 = new HashMap<String, String>();
							// A new id of 0 keeps the note and only clears its flag.
							if(new_id==0){
								dbManager.fetchRaw("UPDATE CAR_NOTES"
										+" SET MODIFIED = 0 WHERE NOTE_ID =" + old_id, where2, "", "OR");
							} else {
								// Otherwise the local note is removed and SEND_FILES rows pointing
								// at the old id are moved to the new one; "-4/57" deletes note -4
								// and sets NOTE_ID to 57 where it was -4.
								dbManager.fetchRaw("DELETE FROM CAR_NOTES"
										+" WHERE NOTE_ID =" + old_id, where2, "", "OR");
								dbManager.fetchRaw("UPDATE SEND_FILES"
										+" SET NOTE_ID = " + new_id + " WHERE NOTE_ID = " + old_id, where2, "", "OR");
							}
						}
					}
				}
			}

			// Reached only when every listed table was applied without an exception.
			dbManager.closeTransaction();
			dbManager.close();

		} catch (JSONException e) {
			dbManager.close();
			e.printStackTrace();
		} catch (RuntimeException e) {
			dbManager.closeTransaction();
			dbManager.close();
			e.printStackTrace();
		}


	}

	/**
	 * Rebuilds a comma-separated list from each entry trimmed and parsed as a long, so only
	 * numbers reach the IN clause. Example: " 3, 8," becomes "3,8", since String.split drops
	 * trailing empty strings; an empty entry at the start or in the middle, as in "3,,8", throws
	 * NumberFormatException.
	 */
	private static String toIdList(String ids) {
		StringBuilder list = new StringBuilder();
		for (String id : ids.split(",")) {
			// A comma goes before every entry except the first.
			if (list.length() > 0) {
				list.append(",");
			}
			list.append(Long.parseLong(id.trim()));
		}
		return list.toString();
	}
}
