/*
 * Defines the app's local SQLite schema and lets Android's SQLiteOpenHelper create it or rebuild
 * it. Each table's CREATE TABLE statement is built once into a static string from a literal table
 * name and column-name constants held in DBUtils. onCreate runs all 31 statements on a fresh
 * database file. onUpgrade runs when the file carries a lower version than DB_VERSION: it drops
 * every one of those tables and calls onCreate again. No foreign keys, unique constraints or
 * indexes are declared, so statement order carries no constraint, but the drop list and the create
 * list must name the same tables.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The only code here is the constructor and the two lifecycle callbacks. Callers get connections
 * through the inherited getReadableDatabase or getWritableDatabase, and the first of those calls
 * is what actually creates or upgrades the file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name inside the app's databases directory. Changing it makes the helper open a new,
	 * empty file. The old file stays on disk untouched, because nothing here deletes it.
	 */
	static final String DB_NAME = "norgate.DB";
	/**
	 * SQLiteOpenHelper compares this with the version stamped in the file on first open. A file
	 * stamped lower, for example one step below, gets onUpgrade(db, old, 98) and so loses every
	 * row. A file stamped higher goes to the inherited onDowngrade, which this class does not
	 * override; the platform default throws, and the database cannot be opened.
	 */
	static final int DB_VERSION = 98;

	/**
	 * Sets the pattern every table follows: a local _ID INTEGER PRIMARY KEY AUTOINCREMENT, plus a
	 * separate plain INTEGER id column with no uniqueness, so the same client id can be stored
	 * twice. Columns with TEXT DEFAULT '' read back as an empty string when an insert omits them.
	 * CLIENT_NR, PVN_PERCENT and MODIFIED have no default and read back as NULL. Each fragment
	 * ends with a comma except the last, which closes the parenthesis. Dropping or doubling a
	 * comma makes onCreate throw a syntax error.
	 */
	private static final String CREATE_CLIENT_TABLE = "create table "
			+ "CLIENTS" + " ( " + DBUtils.CLIENTS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CLIENTS_CLIENT_ID + " INTEGER, "
			+ DBUtils.CLIENTS_CLIENT_NR + " TEXT,"
			+ DBUtils.CLIENTS_CLIENT_NAME + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_EMAIL + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_MOBILE_PHONE + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_REG_NR + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_ADDRESS + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_CLIENT_NAME_PAYER + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_MANAGER + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_GPS_COORDS + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_OBJECT_NAME + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_LOCATION_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CLIENTS_PVN_PERCENT + " TEXT,"
			+ DBUtils.CLIENTS_MODIFIED + " NUMERIC)";
	
	/**
	 * Nearly every CARS column defaults to '' or 0, so a partial insert leaves few NULLs; MODIFIED
	 * is the exception. CAR_CLIENT_ID is only a stored number, and SQLite checks nothing against
	 * CLIENTS. The date-named columns are TEXT, so ORDER BY and comparisons on them are lexical
	 * and match calendar order only if the stored format sorts that way.
	 */
	private static final String CREATE_CAR_TABLE = "create table "
			+ "CARS" + " ( " + DBUtils.CARS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CARS_CAR_ID + " INTEGER, "
			+ DBUtils.CARS_CAR_MARKA + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_MODELIS + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_NR + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_CLIENT_ID + " NUMERIC DEFAULT 0,"
			+ DBUtils.CARS_CAR_SASIJAS_NR + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_NOTES + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_KARBA + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_MOTORS + " TEXT DEFAULT '',"
			+ DBUtils.CARS_ENGINE_VOLUME + " TEXT DEFAULT '',"
			+ DBUtils.CARS_ENGINE_POWER + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CAR_USER_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CARS_REGULAR_SERVICE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_TYPE_NAME + " TEXT DEFAULT '',"
			+ DBUtils.CARS_PHYSICAL_LOCATION + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CHECKLIST + " TEXT DEFAULT '',"
			+ DBUtils.CARS_REG_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_IS_ACTIVE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_PERSON + " TEXT DEFAULT '',"
			+ DBUtils.CARS_KASKO_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_OCTA_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_SURVEY_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_VERIFICATION_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_RADIO_LIC_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_FIRECHECK_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_PROTEHNIKA_DATE + " TEXT DEFAULT '',"
			+ DBUtils.CHANGE_FILTERS + " TEXT DEFAULT '',"
			+ DBUtils.CARS_NFC + " TEXT DEFAULT '',"
			+ DBUtils.CARS_BARCODE + " TEXT DEFAULT '',"
			+ DBUtils.CARS_CLASS_ID + " NUMERIC DEFAULT 0,"
			+ DBUtils.CARS_MODIFIED + " NUMERIC)";
	
	/**
	 * Smallest of the catalog tables. TREE_AMOUNT defaults to 0, and MODIFIED has no default.
	 */
	private static final String CREATE_CATEGORY_TABLE = "create table "
			+ "CATEGORIES" + " ( " + DBUtils.CATEGORIES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CATEGORIES_CATEGORY_ID + " INTEGER, "
			+ DBUtils.CATEGORIES_NAME + " TEXT DEFAULT '',"
			+ DBUtils.CATEGORIES_TREE_AMOUNT + " INTEGER DEFAULT 0,"
			+ DBUtils.CATEGORIES_MODIFIED + " NUMERIC)";
	
	/**
	 * GROUPS_CATEGORY_ID is a plain INTEGER with no default and no constraint. Removing a category
	 * row leaves its groups holding an id that matches nothing, and queries joining the two simply
	 * drop those groups.
	 */
	private static final String CREATE_GROUP_TABLE = "create table "
			+ "GROUPS" + " ( " + DBUtils.GROUPS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.GROUPS_GROUP_ID + " INTEGER, "
			+ DBUtils.GROUPS_NAME + " TEXT DEFAULT '',"
			+ DBUtils.GROUPS_TREE_AMOUNT + " INTEGER DEFAULT 0,"
			+ DBUtils.GROUPS_CATEGORY_ID + " INTEGER,"
			+ DBUtils.GROUPS_MODIFIED + " NUMERIC)";
	
	/**
	 * Same shape as GROUPS, with SUBGROUPS_GROUP_ID as the unenforced link. Omitting that id on
	 * insert stores NULL, and NULL never matches in an equality join.
	 */
	private static final String CREATE_SUBGROUP_TABLE = "create table "
			+ "SUBGROUPS" + " ( " + DBUtils.SUBGROUPS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SUBGROUPS_SUBGROUP_ID + " INTEGER, "
			+ DBUtils.SUBGROUPS_NAME + " TEXT DEFAULT '',"
			+ DBUtils.SUBGROUPS_TREE_AMOUNT + " INTEGER DEFAULT 0,"
			+ DBUtils.SUBGROUPS_GROUP_ID + " INTEGER,"
			+ DBUtils.SUBGROUPS_MODIFIED + " NUMERIC)";
	
	/**
	 * Price and percent columns have NUMERIC affinity, so a value bound as the text "12.50" is
	 * stored as the real 12.5 and sorts numerically. Text that does not look like a number is kept
	 * as text. WEIGHT_TYPE_TRUCK and IS_PAKALPOJUMS default to the text 'F' rather than '' or 0,
	 * so code reading them must compare against that string. GOODS_SUBGROUP_ID defaults to 0, not
	 * NULL, when left out.
	 */
	private static final String CREATE_GOODS_TITLE = "create table "
			+ "GOODS" + " ( " + DBUtils.GOODS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.GOODS_GOOD_ID + " INTEGER, "
			+ DBUtils.GOODS_ACTION_START + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_ACTION_END + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_IS_AKCIJA + " INTEGER DEFAULT 0,"
			+ DBUtils.GOODS_ACTION_PERCENT + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_OUR_PRICE + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_ACTION_PRICE + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_PVN_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.GOODS_PRICE_TYPE + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_OUR_PRICE_CURRENCY + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_CURRENCY_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.GOODS_NAME + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_NAME2 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_NAME3 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_NAME4 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_NAME5 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_CODE1 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_CODE2 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_CODE3 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_CODE4 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_CODE5 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_GOOD_SELL_PRICE + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_PROFIT_PERCENT + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_MEASURE_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.GOODS_SUBGROUP_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.GOODS_GOOD_SELL_PRICE_FINAL + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_MIXED_NAME + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_NFC + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_BARCODE + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_LATIN_NAME + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_IS_SER_NR + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_SUPPLIER1 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_SUPPLIER2 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_SUPPLIER3 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_SUPPLIER4 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_SUPPLIER5 + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_MANUFACTURER + " TEXT DEFAULT '',"
			+ DBUtils.GOODS_WEIGHT_TYPE_TRUCK + " TEXT DEFAULT 'F',"
			+ DBUtils.GOODS_IS_PAKALPOJUMS + " TEXT DEFAULT 'F',"
			+ DBUtils.GOODS_IN_STOCK + " NUMERIC DEFAULT 0,"
			+ DBUtils.GOODS_MODIFIED + " NUMERIC)";
	
	/**
	 * Only the id column and MODIFIED carry types useful for sorting. STOCK_NAME has no default
	 * and is NULL when omitted.
	 */
	private static final String CREATE_STOCKS_TABLE = "create table "
			+ "STOCKS" + " ( " + DBUtils.STOCKS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.STOCKS_STOCK_NAME_ID + " INTEGER, "
			+ DBUtils.STOCKS_STOCK_NAME + " TEXT,"
			+ DBUtils.STOCKS_MODIFIED + " NUMERIC)";
	
	// atlikumi
	private static final String CREATE_STOCK_TABLE = "create table "
			+ "STOCK" + " ( " + DBUtils.STOCK._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.STOCK_STOCK_ID + " INTEGER, "
			+ DBUtils.STOCK_STOCK_NR + " INTEGER,"
			+ DBUtils.STOCK_CODE1 + " TEXT,"
			+ DBUtils.STOCK_BARCODE + " TEXT,"
			+ DBUtils.STOCK_L1 + " TEXT,"
			+ DBUtils.STOCK_OUR_PRICE + " NUMERIC,"
			+ DBUtils.STOCK_GOOD_SELL_PRICE + " NUMERIC,"
			+ DBUtils.STOCK_AMOUNT + " NUMERIC,"
			+ DBUtils.STOCK_GOOD_ID + " INTEGER,"
			+ DBUtils.STOCK_MODIFIED + " NUMERIC)";
	
	/**
	 * Unlike most tables, this one has no separate id column besides _ID, so rows are identified
	 * only by the local autoincrement key. DOCUMENT_TYPE falls back to the text 'SELL' when an
	 * insert omits it. Every other column, including NEW_DEFAULT, becomes NULL.
	 */
	private static final String CREATE_DOC_TYPES_TABLE = "create table "
			+ "DOC_TYPES" + " ( " + DBUtils.DOC_TYPES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.DOC_TYPES_ABR + " TEXT,"
			+ DBUtils.DOC_TYPES_TYPE_TRANSLATE + " TEXT,"
			+ DBUtils.DOC_TYPES_MANUAL_TITLE + " TEXT,"
			+ DBUtils.DOC_TYPES_TITLE + " TEXT,"
			+ DBUtils.DOC_TYPES_TITLE_EN + " TEXT,"
			+ DBUtils.DOC_TYPES_NEW_DEFAULT + " INTEGER,"
			+ DBUtils.DOC_TYPES_DOCUMENT_TYPE + " TEXT DEFAULT 'SELL',"
			+ DBUtils.DOC_TYPES_MODIFIED + " NUMERIC)";
	
	/**
	 * Same columns as DOC_TYPES without DOCUMENT_TYPE. Again there is no id column besides _ID,
	 * and there are no defaults, so every omitted value is NULL.
	 */
	private static final String CREATE_DOC_PAY_TYPES_TABLE = "create table "
			+ "DOC_PAY_TYPES" + " ( " + DBUtils.DOC_PAY_TYPES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.DOC_PAY_TYPES_ABR + " TEXT,"
			+ DBUtils.DOC_PAY_TYPES_TYPE_TRANSLATE + " TEXT,"
			+ DBUtils.DOC_PAY_TYPES_MANUAL_TITLE + " TEXT,"
			+ DBUtils.DOC_PAY_TYPES_TITLE + " TEXT,"
			+ DBUtils.DOC_PAY_TYPES_TITLE_EN + " TEXT,"
			+ DBUtils.DOC_PAY_TYPES_NEW_DEFAULT + " INTEGER,"
			+ DBUtils.DOC_PAY_TYPES_MODIFIED + " NUMERIC)";
	
	/**
	 * No column here has a default, so any field an insert leaves out is NULL, unlike the
	 * defaulted service tables. WO_PVN, PVN and W_PVN are three independent NUMERIC columns. The
	 * schema keeps no relation between them, so any total must be written consistently by the code
	 * that inserts the row. Dates and hours are TEXT and compare as strings.
	 */
	private static final String CREATE_SELL_DOC_TABLE = "create table "
			+ "SELL_DOC" + " ( " + DBUtils.SELL_DOC._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SELL_DOC_SELL_DOC_ID + " INTEGER, "
			+ DBUtils.SELL_DOC_CLIENT_ID + " INTEGER,"
			+ DBUtils.SELL_DOC_DOC_SER_NR + " TEXT,"
			+ DBUtils.SELL_DOC_DOC_NR + " TEXT,"
			+ DBUtils.SELL_DOC_DOC_TYPE + " TEXT,"
			+ DBUtils.SELL_DOC_DOC_PAY_TYPE + " TEXT,"
			+ DBUtils.SELL_DOC_STOCK_NR + " INTEGER,"
			+ DBUtils.SELL_DOC_NOTES + " TEXT,"
			+ DBUtils.SELL_DOC_SELL_DATE + " TEXT,"
			+ DBUtils.SELL_DOC_PVN_ID + " INTEGER,"
			+ DBUtils.SELL_DOC_TASK_TYPE + " TEXT,"
			+ DBUtils.SELL_DOC_WORK_START_DATE + " TEXT,"
			+ DBUtils.SELL_DOC_WORK_END_DATE + " TEXT,"
			+ DBUtils.SELL_DOC_WORK_START_HOURS + " TEXT,"
			+ DBUtils.SELL_DOC_WORK_END_HOURS + " TEXT,"
			+ DBUtils.SELL_DOC_CAR_ID + " INTEGER,"
			+ DBUtils.SELL_DOC_CLIENT_COMPLAINT + " TEXT,"	// client complaint
			+ DBUtils.SELL_DOC_WO_PVN + " NUMERIC,"
			+ DBUtils.SELL_DOC_PVN + " NUMERIC,"
			+ DBUtils.SELL_DOC_W_PVN + " NUMERIC,"
			+ DBUtils.SELL_DOC_MODIFIED + " NUMERIC)";
	
	/**
	 * PVN_PERCENT has NUMERIC affinity: a whole value is stored as an integer and a fractional one
	 * such as 12.5 as a real. Both compare numerically.
	 */
	private static final String CREATE_VAT_TABLE = "create table "
			+ "PVN_VALUE" + " ( " + DBUtils.PVN_VALUE._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.PVN_VALUE_PVN_ID + " INTEGER, "
			+ DBUtils.PVN_VALUE_PVN_PERCENT + " NUMERIC,"
			+ DBUtils.PVN_VALUE_MODIFIED + " NUMERIC)";
	
	/**
	 * MEASURES_MEASURE_ID is the id column; like the others it has no uniqueness rule.
	 */
	private static final String CREATE_MEASURE_TABLE = "create table "
			+ "MEASURES" + " ( " + DBUtils.MEASURES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.MEASURES_MEASURE_ID + " INTEGER, "
			+ DBUtils.MEASURES_DEFAULT_NAME + " NUMERIC,"
			+ DBUtils.MEASURES_MODIFIED + " NUMERIC)";
	
	/**
	 * No id column besides _ID. COLOR defaults to a fixed '#'-prefixed text value, so a work type
	 * inserted without a colour still yields a non-empty string.
	 */
	private static final String CREATE_WORK_TYPES_TABLE = "create table "
			+ "WORK_TYPES" + " ( " + DBUtils.WORK_TYPES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.WORK_TYPES_ABBR + " TEXT,"
			+ DBUtils.WORK_TYPES_NAME + " TEXT,"
			+ DBUtils.WORK_TYPES_COLOR + " TEXT DEFAULT '#FBC599',"
			+ DBUtils.WORK_TYPES_MODIFIED + " NUMERIC)";
	
	// darbinieki
	private static final String CREATE_TABLE_WORKERS = "create table "
			+ "WORKERS" + " ( " + DBUtils.WORKERS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.WORKERS_WORKER_ID + " INTEGER, "
			+ DBUtils.WORKERS_WORKER_NAME + " TEXT,"
			+ DBUtils.WORKERS_USER_WORKER + " NUMERIC,"
			+ DBUtils.WORKERS_MODIFIED + " NUMERIC)";
	
	/**
	 * Pairs a worker id with a sell document id. With no unique constraint on the pair, inserting
	 * the same worker for the same document twice creates two rows, and a count over this table
	 * would include both.
	 */
	private static final String CREATE_SELL_DOC_WORKERS_TABLE = "create table "
			+ "SELL_DOC_WORKERS" + " ( " + DBUtils.SELL_DOC_WORKERS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SELL_DOC_WORKERS_WORKER_ID + " INTEGER, "
			+ DBUtils.SELL_DOC_WORKERS_SELL_DOC_ID + " INTEGER, "
			+ DBUtils.SELL_DOC_WORKERS_MODIFIED + " NUMERIC)";
	
	/**
	 * PVN_RATE has INTEGER affinity, yet a fractional value such as 12.5 is kept as a real rather
	 * than truncated, because SQLite only converts reals that are whole. SELL_DOC_ID is the
	 * unenforced link to SELL_DOC, and nothing removes detail rows when a document row is deleted.
	 */
	private static final String CREATE_TABLE_SELL_DET_TABLE = "create table "
			+ "SELL_DET" + " ( " + DBUtils.SELL_DET._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SELL_DET_SELL_DET_ID + " INTEGER, "
			+ DBUtils.SELL_DET_SELL_DOC_ID + " INTEGER,"
			+ DBUtils.SELL_DET_PVN_RATE + " INTEGER,"
			+ DBUtils.SELL_DET_SELL_PRICE_WO_DISCOUNT + " NUMERIC,"
			+ DBUtils.SELL_DET_DISCOUNT + " NUMERIC,"
			+ DBUtils.SELL_DET_AMOUNT + " NUMERIC,"
			+ DBUtils.SELL_DET_MEASURE_L1 + " TEXT,"
			+ DBUtils.SELL_DET_MEASURE_ID + " INTEGER,"
			+ DBUtils.SELL_DET_STOCK_NR + " INTEGER,"
			+ DBUtils.SELL_DET_STOCK_ID + " INTEGER,"
			+ DBUtils.SELL_DET_CODE + " TEXT,"
			+ DBUtils.SELL_DET_NAME + " TEXT,"
			+ DBUtils.SELL_DET_GOOD_ID + " INTEGER,"
			+ DBUtils.SELL_DET_PRICE + " NUMERIC,"
			+ DBUtils.SELL_DET_MODIFIED + " NUMERIC)";
	
	/**
	 * USERS_CAN_EDIT_GOODS and USERS_IS_LUNCH_TIME declare no type, so SQLite stores whatever is
	 * bound exactly as given. IS_LUNCH_TIME reads 'F' when omitted. The quoted default '0' on an
	 * INTEGER column is converted and stored as the integer 0. ACTIVATE_AFTER and LUNCH_LENGTH
	 * default to the text '00:00'.
	 */
	private static final String CREATE_TABLE_USERS_TABLE = "create table "
			+ "USERS" + " ( " + DBUtils.USERS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.USERS_HOST + " TEXT,"
			+ DBUtils.USERS_USERNAME + " TEXT,"
			+ DBUtils.USERS_PID + " TEXT,"
			+ DBUtils.USERS_LOGGED + " INTEGER,"
			+ DBUtils.USERS_LASTLOGGED + " INTEGER,"
			+ DBUtils.USERS_TRADER_TYPE + " TEXT,"
			+ DBUtils.USERS_USER_ID + " INTEGER,"
			+ DBUtils.USERS_ANDROID_MENU + " TEXT,"
			+ DBUtils.USERS_ADMIN + " INTEGER,"
			+ DBUtils.USERS_USER_STOCK_ID + " INTEGER,"
			+ DBUtils.USERS_DAY_STARTED + " INTEGER,"
			+ DBUtils.USERS_SERVICE_DATE + " TEXT,"
			+ DBUtils.USERS_IGNORE_GPS + " INTEGER,"
			+ DBUtils.USERS_CAN_EDIT_GOODS + ","
			+ DBUtils.USERS_CAN_CHANGE_LOCATIONS + " INTEGER,"
			+ DBUtils.USERS_DEFAULT_CLIENT_ID + " NUMERIC DEFAULT 0,"
			+ DBUtils.USERS_PLUGIN_GOOD_STOCK_AMOUNT + " INTEGER DEFAULT '0',"
			+ DBUtils.USERS_ACTIVATE_AFTER + " TEXT DEFAULT '00:00',"
			+ DBUtils.USERS_LUNCH_LENGTH + " TEXT DEFAULT '00:00',"
			+ DBUtils.USERS_IS_LUNCH_TIME + " DEFAULT 'F',"
			+ DBUtils.USERS_MODIFIED + " NUMERIC)";
	
	/**
	 * CLIENT_ID links a person to a client only by value. IN_ACTIVE defaults to an empty string,
	 * so a row inserted without it reads '' rather than NULL.
	 */
	private static final String CREATE_TABLE_CLIENTS_CONTACT_PERSONS = "create table "
			+ "CLIENTS_CONTACT_PERSONS" + " ( " + DBUtils.CLIENTS_CONTACT_PERSONS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CLIENTS_CONTACT_PERSONS_PERSON_ID + " INTEGER, "
			+ DBUtils.CLIENTS_CONTACT_PERSONS_CLIENT_ID + " INTEGER, "
			+ DBUtils.CLIENTS_CONTACT_PERSONS_PERSON_NAME + " TEXT,"
			+ DBUtils.CLIENTS_CONTACT_PERSONS_PERSON_SURNAME + " TEXT,"
			+ DBUtils.CLIENTS_CONTACT_PERSONS_PHONE1 + " TEXT,"
			+ DBUtils.CLIENTS_CONTACT_PERSONS_IN_ACTIVE + " TEXT DEFAULT '',"
			+ DBUtils.CLIENTS_CONTACT_PERSONS_MODIFIED + " NUMERIC)";
	
	/**
	 * Month and day are kept as separate INTEGER columns, so any schedule comparison has to
	 * combine the two. SERVICE_LENGTH is TEXT and compares as a string.
	 */
	private static final String CREATE_TABLE_CLIENT_SERVICE_SCHEDULE = "create table "
			+ "CLIENT_SERVICE_SCHEDULE" + " ( " + DBUtils.CLIENT_SERVICE_SCHEDULE._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_CLIENT_SERVICE_SCHEDULE_ID + " INTEGER, "
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_CLIENT_ID + " INTEGER, "
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_SERVICE_MONTH + " INTEGER,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_SERVICE_DAY + " INTEGER,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_SERVICE_CHECKLIST_TYPE_ID + " INTEGER,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_GOOD_ID + " INTEGER,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_SERVICE_CHECKLIST_TYPE + " TEXT,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_SERVICE_LENGTH + " TEXT,"
			+ DBUtils.CLIENT_SERVICE_SCHEDULE_MODIFIED + " NUMERIC)";
	
	/**
	 * CAR_ID and GOOD_ID are unenforced links. REPLACE_ON_MAINTENANCE is TEXT with no default, so
	 * an omitted value is NULL.
	 */
	private static final String CREATE_TABLE_CARS_SPARE_PARTS = "create table "
			+ "CARS_SPARE_PARTS" + " ( " + DBUtils.CARS_SPARE_PARTS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CARS_SPARE_PARTS_SPARE_PART_ID + " INTEGER, "
			+ DBUtils.CARS_SPARE_PARTS_CAR_ID + " INTEGER, "
			+ DBUtils.CARS_SPARE_PARTS_GOOD_ID + " INTEGER, "
			+ DBUtils.CARS_SPARE_PARTS_AMOUNT + " NUMERIC,"
			+ DBUtils.CARS_SPARE_PARTS_NOTES + " TEXT,"
			+ DBUtils.CARS_SPARE_PARTS_REPLACE_ON_MAINTENANCE + " TEXT,"
			+ DBUtils.CARS_SPARE_PARTS_MODIFIED + " NUMERIC)";
	
	/**
	 * Every column except MODIFIED has a default of 0 or '', so inserting only a NOTE still yields
	 * a row with no other NULLs. The IMAGE_URLS column name comes from a DBUtils constant without
	 * the CAR_NOTES_ prefix. Renaming that constant changes this table's column.
	 */
	private static final String CREATE_TABLE_CAR_NOTES = "create table "
			+ "CAR_NOTES" + " ( " + DBUtils.CAR_NOTES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.CAR_NOTES_NOTE_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.CAR_NOTES_USER_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.CAR_NOTES_CAR_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.CAR_NOTES_CLIENT_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.CAR_NOTES_SELL_DOC_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CAR_NOTES_SELL_DET_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CAR_NOTES_NOTE + " TEXT DEFAULT '',"
			+ DBUtils.CAR_NOTES_FILE_COUNT + " INTEGER DEFAULT 0,"
			+ DBUtils.CAR_NOTES_SERVICE_CHECKLIST_VALUE_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CAR_NOTES_TITLE + " TEXT DEFAULT '',"
			+ DBUtils.CAR_NOTES_ENTERED + " TEXT DEFAULT '',"
			+ DBUtils.CAR_NOTES_CAR + " TEXT DEFAULT '',"
			+ DBUtils.CAR_NOTES_FULL_NAME + " TEXT DEFAULT '',"
			+ DBUtils.IMAGE_URLS + " TEXT DEFAULT '',"
			+ DBUtils.CAR_NOTES_SERVICE_CHECKLIST_ID + " INTEGER DEFAULT 0,"
			+ DBUtils.CAR_NOTES_MODIFIED + " NUMERIC)";
	
	/**
	 * IMAGE_ORDER is TEXT, so ORDER BY on it is lexical. Stored values "10" and "2" come out as
	 * "10" before "2" unless the query casts them.
	 */
	private static final String CREATE_TABLE_IMAGES = "create table "
			+ "IMAGES" + " ( " + DBUtils.IMAGES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.IMAGES_IMAGE_ID + " INTEGER, "
			+ DBUtils.IMAGES_GOOD_ID + " INTEGER, "
			+ DBUtils.IMAGES_IMAGE_PATH + " TEXT, "
			+ DBUtils.IMAGES_IMAGE_ORDER + " TEXT, "
			+ DBUtils.IMAGES_MODIFIED + " NUMERIC)";
	
	/**
	 * Two data columns and MODIFIED. CLIENTS_LOCATION_ID, which defaults to 0, holds values of
	 * this kind only by convention.
	 */
	private static final String CREATE_LOCATION_TABLE = "create table "
			+ "LOCATIONS" + " ( " + DBUtils.LOCATIONS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.LOCATIONS_LOCATION_ID + " INTEGER, "
			+ DBUtils.LOCATIONS_LOCATION_NAME + " TEXT, "
			+ DBUtils.LOCATIONS_MODIFIED + " NUMERIC)";
	
	/**
	 * The widest table. Most columns default to '' or 0, so reads rarely meet NULL. The exceptions
	 * are SE_DOC_STATE, which has no default and is NULL when omitted, and MODIFIED.
	 * SE_ALREADY_SIGNED defaults to the text '0', not an integer. SE_CAR_ID, LATITUDE and
	 * LONGITUDE are TEXT. WORK_ASSIGNMENT declares no type, so its values keep whatever type they
	 * were bound with.
	 */
	private static final String CREATE_SERVICES_TABLE = "create table "
			+ "SERVICES" + " ( " + DBUtils.SERVICES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SERVICES_SF_CLIENT_NAME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_PAYER + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_CONTACT_PERSONS + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_MANAGER + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_MANAGER_PHONE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_DESCRIPTION + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_PHONE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_DATE_START + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_DATE_END + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_TIME_START + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_TIME_END + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_SELL_DOC_ID + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_SF_TASK_QUEUE_ID + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_SF_SELL_DET_ID + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_SF_BACKGROUND + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_USER_NAME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SF_USER_ID + " NUMERIC DEFAULT  0, "
			+ DBUtils.SERVICES_SF_CLIENT_ID + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_SF_WORKER + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_CLIENT_COMPLAINT + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_WORKERS + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_WORKERS_IDS + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_DOC_STATE + " TEXT, "
			+ DBUtils.SERVICES_SE_DOC_STATE_NAME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_ALREADY_SIGNED + " TEXT DEFAULT '0' , "
			+ DBUtils.SERVICES_SE_DOC_NR + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_TASK_TYPE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_CAR + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_CAR_ID + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_LATITUDE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_LONGITUDE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_SE_WORK_PERIOD + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_CAR_NOTES + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_PERSON_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_WORK_ASSIGNMENT + " DEFAULT '', "
			+ DBUtils.SERVICES_PERSON + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_MODIFIED + " NUMERIC )";
	
	/**
	 * AMOUNT defaults to 1, not 0, so a detail row inserted without a quantity counts as one unit.
	 * Time is kept both as a total in SECONDS and as separate worker hours, minutes and seconds,
	 * all defaulting to 0. The schema does not keep them in step. WEIGHT_TYPE_TRUCK uses the same
	 * 'F' text default as in GOODS.
	 */
	private static final String CREATE_SERVICEDETS_TABLE = "create table "
			+ "SERVICES_DETS" + " ( " + DBUtils.SERVICES_DETS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SERVICES_DETS_SELL_DET_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_SELL_DOC_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_FROM_SELL_DOC_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_L1 + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_CAR_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_WORK_START + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_WORK_END + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_FACILITY + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_INCOMPLETE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_COLOR + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_COMPLETION_STATUS + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_IS_CHECKLIST + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_SELL_DET_NOTES + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_PHYSICAL_LOCATION + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_WORK_START_DATE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_WORK_START_TIME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_WORK_END_DATE + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_WORK_END_TIME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_DISABLED + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_SECONDS + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_WORKER_HOURS + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_WORKER_MINUTES + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_WORKER_SECONDS + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_PRODUCT + " NUMERIC DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_WEIGHT_TYPE_TRUCK + " TEXT DEFAULT 'F', "
			+ DBUtils.SERVICES_DETS_AMOUNT + " NUMERIC DEFAULT 1, "
			+ DBUtils.SERVICES_DETS_GOOD_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_SERVICE_SELL_DET_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_DETS_CHANGE_STATUS + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_DETS_MODIFIED + " NUMERIC)";
	
	/**
	 * IS_FINISHED defaults to the text 'F', so a newly inserted interval reads as unfinished until
	 * updated. WORKER_USER_ID declares no type, only a default of 0. BEGIN_TIME and END_TIME are
	 * TEXT and compare lexically.
	 */
	private static final String CREATE_SERVICES_TIMES = "create table "
			+ "SERVICES_TIMES" + " ( " + DBUtils.SERVICES_TIMES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ DBUtils.SERVICES_TIMES_SELL_DET_TIME_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_TIMES_ENTERED_BY + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_TIMES_SELL_DET_ID + " INTEGER DEFAULT 0, "
			+ DBUtils.SERVICES_TIMES_WORKER_USER_ID + " DEFAULT 0, "
			+ DBUtils.SERVICES_TIMES_BEGIN_TIME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_TIMES_END_TIME + " TEXT DEFAULT '', "
			+ DBUtils.SERVICES_TIMES_IS_FINISHED + " TEXT DEFAULT 'F', "
			+ DBUtils.SERVICES_TIMES_WORKER_ID + " INTEGER DEFAULT 0 , "
			+ DBUtils.SERVICES_TIMES_MODIFIED + " NUMERIC)";
	
	/**
	 * Every column has a default, including MODIFIED at 0 with INTEGER affinity, where most tables
	 * leave MODIFIED NULL. PARENT_ID and SORT_ORDER both default to 0, so rows inserted without
	 * them share the same parent value and the same position. The final fragment leaves a trailing
	 * space before the closing parenthesis, which SQLite accepts.
	 */
	private static final String CREATE_CHECKLISTS = "create table "
			+ "CHECKLISTS" + " ( " + DBUtils.CHECKLISTS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DBUtils.CHECKLISTS_SERVICE_CHECKLIST_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_PARENT_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_TITLE + " TEXT DEFAULT '', " 
			+ DBUtils.CHECKLISTS_CAR_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_SORT_ORDER + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_READ_MEASURE + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_CHECKED + " TEXT DEFAULT '', " 
			+ DBUtils.CHECKLISTS_NOTES + " TEXT DEFAULT '', " 
			+ DBUtils.CHECKLISTS_IS_TITLE + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_READ_MEASURE_VALUE + " TEXT DEFAULT '', "
			+ DBUtils.CHECKLISTS_SELL_DET_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLIST_NUMBER + " TEXT DEFAULT '', " 
			+ DBUtils.CHECKLISTS_SPARE + " INTEGER DEFAULT 0, " 
			+ DBUtils.CHECKLISTS_IS_SUMMARY + " INTEGER DEFAULT 0, "
			+ DBUtils.CHECKLISTS_MODIFIED + " INTEGER DEFAULT 0 " 
			+ " )";
	
	/**
	 * FROMTYPE defaults to the text 'CAMERA'. MODIFIED defaults to 1, so a row inserted without it
	 * reads 1, whereas CHECKLISTS gives 0 and most other tables give NULL. Code filtering on
	 * MODIFIED has to allow for this difference.
	 */
	private static final String CREATE_SEND_FILES = "create table "
			+ "SEND_FILES" + " ( " + DBUtils.SEND_FILES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DBUtils.SEND_FILES_ANDROID_FILE_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.SEND_FILES_ANDROID_NOTE_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.SEND_FILES_ANDROID_FILE_NAME + " TEXT DEFAULT '', " 
			+ DBUtils.SEND_FILES_ANDROID_FROMTYPE + " TEXT DEFAULT 'CAMERA', " 
			+ DBUtils.SEND_FILES_ANDROID_ANGLE + " INTEGER DEFAULT 0, " 
			+ DBUtils.SEND_FILES_ANDROID_MODIFIED + " INTEGER DEFAULT 1 " 
			+ " )";
	
	/**
	 * DOC_STATE_ID defaults to 0. The remaining columns have no default and are NULL when omitted.
	 */
	private static final String CREATE_DOC_STATE = "create table "
			+ "DOC_STATES" + " ( " + DBUtils.DOC_STATES._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DBUtils.DOC_STATES_DOC_STATE_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.DOC_STATES_DOC_STATE_ABBR + " TEXT, " 
			+ DBUtils.DOC_STATES_DOC_STATE_NAME + " TEXT, " 
			+ DBUtils.DOC_STATES_GOOD_ID + " INTEGER, " 
			+ DBUtils.DOC_STATES_MODIFIED + " NUMERIC) ";
	
	/**
	 * Like the other small lookup tables, the id column has no uniqueness, and STATUS_TEXT is NULL
	 * unless supplied.
	 */
	private static final String CREATE_ORDER_STATUS = "create table "
			+ "ORDER_STATUS" + " ( " + DBUtils.ORDER_STATUS._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DBUtils.ORDER_STATUS_ORDER_STATUS_ID + " INTEGER DEFAULT 0, " 
			+ DBUtils.ORDER_STATUS_STATUS_TEXT + " TEXT, " 
			+ DBUtils.ORDER_STATUS_MODIFIED + " NUMERIC) ";
	
	/**
	 * Stores the name and version only; no file is opened here. The open, and with it onCreate or
	 * onUpgrade, happens on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		// The null factory makes the platform use its standard cursor class for every query.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the file has no version stamp yet, and wraps the call
	 * in a transaction. If any statement throws, all tables created so far are rolled back and no
	 * version is written, so the next open tries the whole creation again. The statements use
	 * plain CREATE TABLE, which fails if the table already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because no table references another through a constraint, any order of these statements
		// would work. Each table added here also needs a matching DROP in onUpgrade.
		db.execSQL(CREATE_CLIENT_TABLE);
		db.execSQL(CREATE_CAR_TABLE);
		db.execSQL(CREATE_CATEGORY_TABLE);
		db.execSQL(CREATE_GROUP_TABLE);
		db.execSQL(CREATE_SUBGROUP_TABLE);
		db.execSQL(CREATE_GOODS_TITLE);
		db.execSQL(CREATE_STOCKS_TABLE);
		db.execSQL(CREATE_STOCK_TABLE);
		db.execSQL(CREATE_DOC_TYPES_TABLE);
		db.execSQL(CREATE_DOC_PAY_TYPES_TABLE);
		db.execSQL(CREATE_SELL_DOC_TABLE);
		db.execSQL(CREATE_VAT_TABLE);
		db.execSQL(CREATE_MEASURE_TABLE);
		db.execSQL(CREATE_WORK_TYPES_TABLE);
		db.execSQL(CREATE_TABLE_WORKERS);
		db.execSQL(CREATE_SELL_DOC_WORKERS_TABLE);
		db.execSQL(CREATE_TABLE_SELL_DET_TABLE);
		db.execSQL(CREATE_TABLE_USERS_TABLE);
		db.execSQL(CREATE_TABLE_CLIENTS_CONTACT_PERSONS);
		db.execSQL(CREATE_TABLE_CLIENT_SERVICE_SCHEDULE);
		db.execSQL(CREATE_TABLE_CARS_SPARE_PARTS);
		db.execSQL(CREATE_TABLE_CAR_NOTES);  
		db.execSQL(CREATE_TABLE_IMAGES);
		db.execSQL(CREATE_LOCATION_TABLE);
		db.execSQL(CREATE_SERVICES_TABLE);
		db.execSQL(CREATE_SERVICEDETS_TABLE);
		db.execSQL(CREATE_SERVICES_TIMES);
		db.execSQL(CREATE_CHECKLISTS);
		db.execSQL(CREATE_SEND_FILES);
		db.execSQL(CREATE_DOC_STATE);
		db.execSQL(CREATE_ORDER_STATUS);
	}

	/**
	 * Neither oldVersion nor newVersion is read, so every upgrade takes the same destructive path.
	 * All rows in every table, including the USERS table, are discarded, whatever the distance
	 * between the two versions. The helper runs this in the same kind of transaction as onCreate,
	 * so a failure leaves the old tables and the old version stamp intact.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the drop succeed on a file where a given table is absent. Without it, the
		// first missing table would throw and abort the whole upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + "CARS");
		db.execSQL("DROP TABLE IF EXISTS " + "CLIENTS");
		db.execSQL("DROP TABLE IF EXISTS " + "STOCKS");
		db.execSQL("DROP TABLE IF EXISTS " + "CATEGORIES");
		db.execSQL("DROP TABLE IF EXISTS " + "GROUPS");
		db.execSQL("DROP TABLE IF EXISTS " + "SUBGROUPS");
		db.execSQL("DROP TABLE IF EXISTS " + "GOODS");
		db.execSQL("DROP TABLE IF EXISTS " + "STOCKS");
		db.execSQL("DROP TABLE IF EXISTS " + "STOCK");
		db.execSQL("DROP TABLE IF EXISTS " + "DOC_TYPES");
		db.execSQL("DROP TABLE IF EXISTS " + "DOC_PAY_TYPES");
		db.execSQL("DROP TABLE IF EXISTS " + "SELL_DOC");
		db.execSQL("DROP TABLE IF EXISTS " + "PVN_VALUE");
		db.execSQL("DROP TABLE IF EXISTS " + "MEASURES");
		db.execSQL("DROP TABLE IF EXISTS " + "WORK_TYPES");
		db.execSQL("DROP TABLE IF EXISTS " + "WORKERS");
		db.execSQL("DROP TABLE IF EXISTS " + "SELL_DOC_WORKERS");
		db.execSQL("DROP TABLE IF EXISTS " + "SELL_DET");
		db.execSQL("DROP TABLE IF EXISTS " + "USERS");
		db.execSQL("DROP TABLE IF EXISTS " + "CLIENTS_CONTACT_PERSONS");
		db.execSQL("DROP TABLE IF EXISTS " + "CLIENT_SERVICE_SCHEDULE");
		db.execSQL("DROP TABLE IF EXISTS " + "CARS_SPARE_PARTS");
		db.execSQL("DROP TABLE IF EXISTS " + "CAR_NOTES");
		db.execSQL("DROP TABLE IF EXISTS " + "IMAGES");
		db.execSQL("DROP TABLE IF EXISTS " + "LOCATIONS");
		db.execSQL("DROP TABLE IF EXISTS " + "SERVICES");
		db.execSQL("DROP TABLE IF EXISTS " + "SERVICES_DETS");
		db.execSQL("DROP TABLE IF EXISTS " + "SERVICES_TIMES");
		db.execSQL("DROP TABLE IF EXISTS " + "CHECKLISTS");
		db.execSQL("DROP TABLE IF EXISTS " + "SEND_FILES");
		db.execSQL("DROP TABLE IF EXISTS " + "DOC_STATES");
		db.execSQL("DROP TABLE IF EXISTS " + "ORDER_STATUS");

		// Recreation runs in the same transaction as the drops. Every table onCreate creates must
		// have been dropped above. Otherwise its CREATE TABLE throws "already exists", the upgrade
		// rolls back, and the file keeps its old version, so the same failure repeats on each
		// open.
		onCreate(db);

	}
}
