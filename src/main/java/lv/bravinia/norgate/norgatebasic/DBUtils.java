/*
 * Keeps every schema name as a static final String, so each value is a compile-time constant that
 * the compiler copies into the classes that read it, and a changed value only reaches callers that
 * are recompiled. Constant names follow TABLE_COLUMN, with the table part matching one nested
 * class, but the values are bare, so one string recurs across tables. Every nested class is
 * followed by a constant whose value is "MODIFIED", and "NAME", "GOOD_ID" or "CLIENT_ID" turn up
 * in several tables. The nested class names match the table-name literals that OfflineNew passes
 * to DBManager, such as "CLIENTS" or "PVN_VALUE".
 */
package lv.bravinia.norgate.norgatebasic;

import android.provider.BaseColumns;

/**
 * Table and column names for the local SQLite schema that DatabaseHelper creates. Each nested
 * class stands for one table and only supplies its row id (_ID = "_id"). Each constant holds the
 * bare column name, the same string that the sync and screen code use in raw SQL, map keys and
 * getColumnIndex calls. Changing a value here means changing those literals too, and bumping
 * DatabaseHelper.DB_VERSION.
 */
public final class DBUtils {

	/**
	 * The private constructor means no instance can be created from outside, so the class is used
	 * only through its static members.
	 */
	private DBUtils() {
	}

	/**
	 * Has no members of its own and only inherits the BaseColumns constants, so CLIENTS._ID sits
	 * next to the CLIENTS_ column constants that follow. Each table below repeats this pattern.
	 */
	public static final class CLIENTS implements BaseColumns {
	}

	/**
	 * SELL_DOC, CLIENTS_CONTACT_PERSONS, CLIENT_SERVICE_SCHEDULE and CAR_NOTES also use the value
	 * "CLIENT_ID" for their client link. A query that joins any of them with CLIENTS must qualify
	 * the column with its table name, or SQLite rejects it as ambiguous.
	 */
	public static final String CLIENTS_CLIENT_ID = "CLIENT_ID";
	public static final String CLIENTS_CLIENT_NR = "CLIENT_NR";
	public static final String CLIENTS_CLIENT_NAME = "CLIENT_NAME";
	public static final String CLIENTS_EMAIL = "EMAIL";
	public static final String CLIENTS_MOBILE_PHONE = "MOBILE_PHONE";
	public static final String CLIENTS_REG_NR = "REG_NR";
	public static final String CLIENTS_ADDRESS = "ADDRESS";
	public static final String CLIENTS_CLIENT_NAME_PAYER = "CLIENT_NAME_PAYER";
	public static final String CLIENTS_MANAGER = "MANAGER";
	public static final String CLIENTS_GPS_COORDS = "GPS_COORDS";
	public static final String CLIENTS_OBJECT_NAME = "OBJECT_NAME";
	/**
	 * Holds the same string as LOCATIONS_LOCATION_ID, the id column of the LOCATIONS table.
	 */
	public static final String CLIENTS_LOCATION_ID = "LOCATION_ID";
	public static final String CLIENTS_PVN_PERCENT = "PVN_PERCENT";
	public static final String CLIENTS_MODIFIED = "MODIFIED";

	public static final class CARS implements BaseColumns {
	}

	/**
	 * SELL_DOC, CARS_SPARE_PARTS, CAR_NOTES, SERVICES_DETS and CHECKLISTS share the value
	 * "CAR_ID", while SERVICES names its car column "SE_CAR_ID".
	 */
	public static final String CARS_CAR_ID = "CAR_ID";
	public static final String CARS_CAR_MARKA = "CAR_MARKA";
	public static final String CARS_CAR_MODELIS = "CAR_MODELIS";
	public static final String CARS_CAR_NR = "CAR_NR";
	/**
	 * CARS stores its client link under "CAR_CLIENT_ID", not "CLIENT_ID" as the other tables do. A
	 * join from CARS to CLIENTS therefore pairs CAR_CLIENT_ID with CLIENT_ID rather than two equal
	 * names.
	 */
	public static final String CARS_CAR_CLIENT_ID = "CAR_CLIENT_ID";
	public static final String CARS_CAR_SASIJAS_NR = "CAR_SASIJAS_NR";
	/**
	 * "CAR_NOTES" is also the name of the CAR_NOTES table and the value of SERVICES_CAR_NOTES. SQL
	 * allows a column and a table to share a name, so the two do not clash.
	 */
	public static final String CARS_CAR_NOTES = "CAR_NOTES";
	public static final String CARS_CAR_KARBA = "CAR_KARBA";
	public static final String CARS_CAR_MOTORS = "CAR_MOTORS";
	public static final String CARS_ENGINE_VOLUME = "ENGINE_VOLUME";
	public static final String CARS_ENGINE_POWER = "ENGINE_POWER";
	/**
	 * Like CAR_CLIENT_ID, the user link here carries the CAR_ prefix. CAR_NOTES uses the plain
	 * "USER_ID" instead, which matches USERS_USER_ID.
	 */
	public static final String CARS_CAR_USER_ID = "CAR_USER_ID";
	public static final String CARS_REGULAR_SERVICE = "REGULAR_SERVICE";
	public static final String CARS_TYPE_NAME = "TYPE_NAME";
	public static final String CARS_PHYSICAL_LOCATION = "PHYSICAL_LOCATION";
	public static final String CARS_CHECKLIST = "CHECKLIST";
	/**
	 * OfflineNew's getCars step passes every value through toString(), so the date columns of this
	 * group that it fills get whatever text the server sent, not a parsed date.
	 */
	public static final String CARS_REG_DATE = "REG_DATE";
	public static final String CARS_IS_ACTIVE = "IS_ACTIVE";
	public static final String CARS_PERSON = "PERSON";
	public static final String CARS_KASKO_DATE = "KASKO_DATE";
	public static final String CARS_OCTA_DATE = "OCTA_DATE";
	public static final String CARS_SURVEY_DATE = "SURVEY_DATE";
	public static final String CARS_VERIFICATION_DATE = "VERIFICATION_DATE";
	public static final String CARS_RADIO_LIC_DATE = "RADIO_LIC_DATE";
	public static final String CARS_FIRECHECK_DATE = "FIRECHECK_DATE";
	public static final String CARS_PROTEHNIKA_DATE = "PROTEHNIKA_DATE";
	// Column of CARS, named without the table prefix.
	public static final String CHANGE_FILTERS = "CHANGE_FILTERS";
	/**
	 * The value "NFC" is also GOODS_NFC, and "BARCODE" is also GOODS_BARCODE and STOCK_BARCODE. A
	 * query that looks across several of these tables must name which table's column it reads.
	 */
	public static final String CARS_NFC = "NFC";
	public static final String CARS_BARCODE = "BARCODE";
	public static final String CARS_CLASS_ID = "CLASS_ID";
	public static final String CARS_MODIFIED = "MODIFIED";

	/**
	 * Top of a three-level tree: GROUPS points up through CATEGORY_ID, SUBGROUPS through GROUP_ID,
	 * and GOODS through SUBGROUP_ID.
	 */
	public static final class CATEGORIES implements BaseColumns {
	}

	public static final String CATEGORIES_CATEGORY_ID = "CATEGORY_ID";
	/**
	 * "NAME" is the value for CATEGORIES, GROUPS, SUBGROUPS, GOODS, WORK_TYPES and SELL_DET alike.
	 * In a join of any two of them, an unqualified NAME is ambiguous to SQLite.
	 */
	public static final String CATEGORIES_NAME = "NAME";
	/**
	 * Only CATEGORIES, GROUPS and SUBGROUPS have TREE_AMOUNT, all three with this same value.
	 */
	public static final String CATEGORIES_TREE_AMOUNT = "TREE_AMOUNT";
	public static final String CATEGORIES_MODIFIED = "MODIFIED";

	public static final class GROUPS implements BaseColumns {
	}

	public static final String GROUPS_GROUP_ID = "GROUP_ID";
	public static final String GROUPS_NAME = "NAME";
	public static final String GROUPS_TREE_AMOUNT = "TREE_AMOUNT";
	/**
	 * Equal to CATEGORIES_CATEGORY_ID, so a group's parent link and the parent's own id column
	 * share one name.
	 */
	public static final String GROUPS_CATEGORY_ID = "CATEGORY_ID";
	public static final String GROUPS_MODIFIED = "MODIFIED";

	public static final class SUBGROUPS implements BaseColumns {
	}

	public static final String SUBGROUPS_SUBGROUP_ID = "SUBGROUP_ID";
	public static final String SUBGROUPS_NAME = "NAME";
	public static final String SUBGROUPS_TREE_AMOUNT = "TREE_AMOUNT";
	/**
	 * Equal to GROUPS_GROUP_ID, the same parent-link pattern one level down.
	 */
	public static final String SUBGROUPS_GROUP_ID = "GROUP_ID";
	public static final String SUBGROUPS_MODIFIED = "MODIFIED";

	public static final class GOODS implements BaseColumns {
	}

	/**
	 * STOCK, SELL_DET, CLIENT_SERVICE_SCHEDULE, CARS_SPARE_PARTS, IMAGES, DOC_STATES and
	 * SERVICES_DETS all link back to GOODS through a column with this exact value.
	 */
	public static final String GOODS_GOOD_ID = "GOOD_ID";
	public static final String GOODS_ACTION_START = "ACTION_START";
	public static final String GOODS_ACTION_END = "ACTION_END";
	public static final String GOODS_IS_AKCIJA = "IS_AKCIJA";
	public static final String GOODS_ACTION_PERCENT = "ACTION_PERCENT";
	public static final String GOODS_OUR_PRICE = "OUR_PRICE";
	public static final String GOODS_ACTION_PRICE = "ACTION_PRICE";
	/**
	 * Same value as SELL_DOC_PVN_ID and PVN_VALUE_PVN_ID. PVN_VALUE is the table whose id column
	 * it is.
	 */
	public static final String GOODS_PVN_ID = "PVN_ID";
	public static final String GOODS_PRICE_TYPE = "PRICE_TYPE";
	public static final String GOODS_OUR_PRICE_CURRENCY = "OUR_PRICE_CURRENCY";
	public static final String GOODS_CURRENCY_ID = "CURRENCY_ID";
	public static final String GOODS_NAME = "NAME";
	/**
	 * NAME2 to NAME5 and CODE1 to CODE5 are five numbered slots each. GOODS has no plain CODE
	 * column, while SELL_DET uses "CODE" and STOCK uses "CODE1".
	 */
	public static final String GOODS_NAME2 = "NAME2";
	public static final String GOODS_NAME3 = "NAME3";
	public static final String GOODS_NAME4 = "NAME4";
	public static final String GOODS_NAME5 = "NAME5";
	public static final String GOODS_CODE1 = "CODE1";
	public static final String GOODS_CODE2 = "CODE2";
	public static final String GOODS_CODE3 = "CODE3";
	public static final String GOODS_CODE4 = "CODE4";
	public static final String GOODS_CODE5 = "CODE5";
	public static final String GOODS_GOOD_SELL_PRICE = "GOOD_SELL_PRICE";
	public static final String GOODS_PROFIT_PERCENT = "PROFIT_PERCENT";
	/**
	 * Shared with MEASURES_MEASURE_ID and SELL_DET_MEASURE_ID.
	 */
	public static final String GOODS_MEASURE_ID = "MEASURE_ID";
	public static final String GOODS_SUBGROUP_ID = "SUBGROUP_ID";
	public static final String GOODS_GOOD_SELL_PRICE_FINAL = "GOOD_SELL_PRICE_FINAL";
	public static final String GOODS_MIXED_NAME = "MIXED_NAME";
	public static final String GOODS_NFC = "NFC";
	public static final String GOODS_BARCODE = "BARCODE";
	public static final String GOODS_LATIN_NAME = "LATIN_NAME";
	public static final String GOODS_IS_SER_NR = "IS_SER_NR";
	public static final String GOODS_SUPPLIER1 = "SUPPLIER1";
	public static final String GOODS_SUPPLIER2 = "SUPPLIER2";
	public static final String GOODS_SUPPLIER3 = "SUPPLIER3";
	public static final String GOODS_SUPPLIER4 = "SUPPLIER4";
	public static final String GOODS_SUPPLIER5 = "SUPPLIER5";
	public static final String GOODS_MANUFACTURER = "MANUFACTURER";
	public static final String GOODS_WEIGHT_TYPE_TRUCK = "WEIGHT_TYPE_TRUCK";
	public static final String GOODS_IS_PAKALPOJUMS = "IS_PAKALPOJUMS";
	public static final String GOODS_IN_STOCK = "IN_STOCK";
	public static final String GOODS_MODIFIED = "MODIFIED";

	/**
	 * STOCKS and STOCK differ by a single letter. STOCKS has only an id and a name, while STOCK
	 * rows carry GOOD_ID, AMOUNT and prices. Mixing up the two names still names a real table, and
	 * the mistake only shows when a column is not found.
	 */
	public static final class STOCKS implements BaseColumns {
	}

	public static final String STOCKS_STOCK_NAME_ID = "STOCK_NAME_ID";
	public static final String STOCKS_STOCK_NAME = "STOCK_NAME";
	public static final String STOCKS_MODIFIED = "MODIFIED";

	public static final class STOCK implements BaseColumns {
	}

	/**
	 * STOCK_ID is also SELL_DET_STOCK_ID, and STOCK_NR is also SELL_DOC_STOCK_NR and
	 * SELL_DET_STOCK_NR.
	 */
	public static final String STOCK_STOCK_ID = "STOCK_ID";
	public static final String STOCK_STOCK_NR = "STOCK_NR";
	public static final String STOCK_CODE1 = "CODE1";
	public static final String STOCK_BARCODE = "BARCODE";
	/**
	 * "L1" recurs as SERVICES_DETS_L1, while SELL_DET has the longer "MEASURE_L1".
	 */
	public static final String STOCK_L1 = "L1";
	/**
	 * OUR_PRICE and GOOD_SELL_PRICE repeat the GOODS column names, so STOCK rows carry both prices
	 * next to their GOOD_ID.
	 */
	public static final String STOCK_OUR_PRICE = "OUR_PRICE";
	public static final String STOCK_GOOD_SELL_PRICE = "GOOD_SELL_PRICE";
	public static final String STOCK_AMOUNT = "AMOUNT";
	public static final String STOCK_GOOD_ID = "GOOD_ID";
	public static final String STOCK_MODIFIED = "MODIFIED";

	/**
	 * DOC_TYPES and DOC_PAY_TYPES share six column values: ABR, TYPE_TRANSLATE, MANUAL_TITLE,
	 * TITLE, TITLE_EN and NEW_DEFAULT. Only DOC_TYPES adds DOCUMENT_TYPE.
	 */
	public static final class DOC_TYPES implements BaseColumns {
	}

	/**
	 * Spelled "ABR" here and in DOC_PAY_TYPES, but "ABBR" in WORK_TYPES and "DOC_STATE_ABBR" in
	 * DOC_STATES. SQLite reports the other spelling as no such column.
	 */
	public static final String DOC_TYPES_ABR = "ABR";
	public static final String DOC_TYPES_TYPE_TRANSLATE = "TYPE_TRANSLATE";
	public static final String DOC_TYPES_MANUAL_TITLE = "MANUAL_TITLE";
	public static final String DOC_TYPES_TITLE = "TITLE";
	public static final String DOC_TYPES_TITLE_EN = "TITLE_EN";
	public static final String DOC_TYPES_NEW_DEFAULT = "NEW_DEFAULT";
	public static final String DOC_TYPES_DOCUMENT_TYPE = "DOCUMENT_TYPE";
	public static final String DOC_TYPES_MODIFIED = "MODIFIED";

	public static final class DOC_PAY_TYPES implements BaseColumns {
	}

	public static final String DOC_PAY_TYPES_ABR = "ABR";
	public static final String DOC_PAY_TYPES_TYPE_TRANSLATE = "TYPE_TRANSLATE";
	public static final String DOC_PAY_TYPES_MANUAL_TITLE = "MANUAL_TITLE";
	public static final String DOC_PAY_TYPES_TITLE = "TITLE";
	public static final String DOC_PAY_TYPES_TITLE_EN = "TITLE_EN";
	public static final String DOC_PAY_TYPES_NEW_DEFAULT = "NEW_DEFAULT";
	public static final String DOC_PAY_TYPES_MODIFIED = "MODIFIED";

	/**
	 * SELL_DET, SELL_DOC_WORKERS, CAR_NOTES and SERVICES_DETS point at SELL_DOC rows through a
	 * column with the value "SELL_DOC_ID".
	 */
	public static final class SELL_DOC implements BaseColumns {
	}

	public static final String SELL_DOC_SELL_DOC_ID = "SELL_DOC_ID";
	public static final String SELL_DOC_CLIENT_ID = "CLIENT_ID";
	public static final String SELL_DOC_DOC_SER_NR = "DOC_SER_NR";
	public static final String SELL_DOC_DOC_NR = "DOC_NR";
	public static final String SELL_DOC_DOC_TYPE = "DOC_TYPE";
	public static final String SELL_DOC_DOC_PAY_TYPE = "DOC_PAY_TYPE";
	public static final String SELL_DOC_STOCK_NR = "STOCK_NR";
	public static final String SELL_DOC_NOTES = "NOTES";
	public static final String SELL_DOC_SELL_DATE = "SELL_DATE";
	public static final String SELL_DOC_PVN_ID = "PVN_ID";
	public static final String SELL_DOC_TASK_TYPE = "TASK_TYPE";
	public static final String SELL_DOC_WORK_START_DATE = "WORK_START_DATE";
	public static final String SELL_DOC_WORK_END_DATE = "WORK_END_DATE";
	public static final String SELL_DOC_WORK_START_HOURS = "WORK_START_HOURS";
	public static final String SELL_DOC_WORK_END_HOURS = "WORK_END_HOURS";
	public static final String SELL_DOC_CAR_ID = "CAR_ID";
	public static final String SELL_DOC_CLIENT_COMPLAINT = "CLIENT_COMPLAINT";
	public static final String SELL_DOC_WO_PVN = "WO_PVN";
	public static final String SELL_DOC_PVN = "PVN";
	public static final String SELL_DOC_W_PVN = "W_PVN";
	public static final String SELL_DOC_MODIFIED = "MODIFIED";

	public static final class PVN_VALUE implements BaseColumns {
	}

	public static final String PVN_VALUE_PVN_ID = "PVN_ID";
	public static final String PVN_VALUE_PVN_PERCENT = "PVN_PERCENT";
	public static final String PVN_VALUE_MODIFIED = "MODIFIED";

	public static final class MEASURES implements BaseColumns {
	}

	public static final String MEASURES_MEASURE_ID = "MEASURE_ID";
	public static final String MEASURES_DEFAULT_NAME = "DEFAULT_NAME";
	public static final String MEASURES_MODIFIED = "MODIFIED";

	public static final class WORK_TYPES implements BaseColumns {
	}

	public static final String WORK_TYPES_ABBR = "ABBR";
	public static final String WORK_TYPES_NAME = "NAME";
	public static final String WORK_TYPES_COLOR = "COLOR";
	public static final String WORK_TYPES_MODIFIED = "MODIFIED";

	public static final class WORKERS implements BaseColumns {
	}

	public static final String WORKERS_WORKER_ID = "WORKER_ID";
	public static final String WORKERS_WORKER_NAME = "WORKER_NAME";
	public static final String WORKERS_USER_WORKER = "USER_WORKER";
	public static final String WORKERS_MODIFIED = "MODIFIED";

	/**
	 * A link table of two ids, WORKER_ID and SELL_DOC_ID, each with the same value as the id
	 * column of WORKERS and of SELL_DOC.
	 */
	public static final class SELL_DOC_WORKERS implements BaseColumns {
	}

	public static final String SELL_DOC_WORKERS_WORKER_ID = "WORKER_ID";
	public static final String SELL_DOC_WORKERS_SELL_DOC_ID = "SELL_DOC_ID";
	public static final String SELL_DOC_WORKERS_MODIFIED = "MODIFIED";

	public static final class SELL_DET implements BaseColumns {
	}

	/**
	 * CAR_NOTES, SERVICES_DETS, SERVICES_TIMES and CHECKLISTS also use "SELL_DET_ID", while
	 * SERVICES uses "SF_SELL_DET_ID".
	 */
	public static final String SELL_DET_SELL_DET_ID = "SELL_DET_ID";
	public static final String SELL_DET_SELL_DOC_ID = "SELL_DOC_ID";
	public static final String SELL_DET_PVN_RATE = "PVN_RATE";
	public static final String SELL_DET_SELL_PRICE_WO_DISCOUNT = "SELL_PRICE_WO_DISCOUNT";
	public static final String SELL_DET_DISCOUNT = "DISCOUNT";
	public static final String SELL_DET_AMOUNT = "AMOUNT";
	public static final String SELL_DET_MEASURE_L1 = "MEASURE_L1";
	public static final String SELL_DET_MEASURE_ID = "MEASURE_ID";
	public static final String SELL_DET_STOCK_NR = "STOCK_NR";
	public static final String SELL_DET_STOCK_ID = "STOCK_ID";
	public static final String SELL_DET_CODE = "CODE";
	public static final String SELL_DET_NAME = "NAME";
	public static final String SELL_DET_GOOD_ID = "GOOD_ID";
	public static final String SELL_DET_PRICE = "PRICE";
	public static final String SELL_DET_MODIFIED = "MODIFIED";

	/**
	 * The id column of USERS is "USER_ID", the value CAR_NOTES also uses. CARS has "CAR_USER_ID"
	 * and SERVICES has "SF_USER_ID" instead.
	 */
	public static final class USERS implements BaseColumns {
	}

	public static final String USERS_HOST = "HOST";
	public static final String USERS_USERNAME = "USERNAME";
	public static final String USERS_PID = "PID";
	public static final String USERS_LOGGED = "LOGGED";
	public static final String USERS_LASTLOGGED = "LASTLOGGED";
	public static final String USERS_TRADER_TYPE = "TRADER_TYPE";
	public static final String USERS_USER_ID = "USER_ID";
	public static final String USERS_ANDROID_MENU = "ANDROID_MENU";
	public static final String USERS_ADMIN = "ADMIN";
	public static final String USERS_USER_STOCK_ID = "USER_STOCK_ID";
	public static final String USERS_DAY_STARTED = "DAY_STARTED";
	public static final String USERS_SERVICE_DATE = "SERVICE_DATE";
	public static final String USERS_IGNORE_GPS = "IGNORE_GPS";
	public static final String USERS_CAN_EDIT_GOODS = "CAN_EDIT_GOODS";
	public static final String USERS_CAN_CHANGE_LOCATIONS = "CAN_CHANGE_LOCATIONS";
	public static final String USERS_DEFAULT_CLIENT_ID = "DEFAULT_CLIENT_ID";
	public static final String USERS_PLUGIN_GOOD_STOCK_AMOUNT = "PLUGIN_GOOD_STOCK_AMOUNT";
	public static final String USERS_ACTIVATE_AFTER = "ACTIVATE_AFTER";
	public static final String USERS_LUNCH_LENGTH = "LUNCH_LENGTH";
	public static final String USERS_IS_LUNCH_TIME = "IS_LUNCH_TIME";
	public static final String USERS_MODIFIED = "MODIFIED";

	public static final class CLIENTS_CONTACT_PERSONS implements BaseColumns {
	}

	/**
	 * "PERSON_ID" is also SERVICES_PERSON_ID, while CARS and SERVICES each have a separate
	 * "PERSON" column as well.
	 */
	public static final String CLIENTS_CONTACT_PERSONS_PERSON_ID = "PERSON_ID";
	public static final String CLIENTS_CONTACT_PERSONS_CLIENT_ID = "CLIENT_ID";
	public static final String CLIENTS_CONTACT_PERSONS_PERSON_NAME = "PERSON_NAME";
	public static final String CLIENTS_CONTACT_PERSONS_PERSON_SURNAME = "PERSON_SURNAME";
	public static final String CLIENTS_CONTACT_PERSONS_PHONE1 = "PHONE1";
	/**
	 * Spelled "IN_ACTIVE" here, while CARS uses "IS_ACTIVE". Each query has to use the spelling of
	 * its own table.
	 */
	public static final String CLIENTS_CONTACT_PERSONS_IN_ACTIVE = "IN_ACTIVE";
	public static final String CLIENTS_CONTACT_PERSONS_MODIFIED = "MODIFIED";

	public static final class CLIENT_SERVICE_SCHEDULE implements BaseColumns {
	}

	/**
	 * The id value repeats the table name, "CLIENT_SERVICE_SCHEDULE_ID", so the constant name
	 * holds the table name twice.
	 */
	public static final String CLIENT_SERVICE_SCHEDULE_CLIENT_SERVICE_SCHEDULE_ID = "CLIENT_SERVICE_SCHEDULE_ID";
	public static final String CLIENT_SERVICE_SCHEDULE_CLIENT_ID = "CLIENT_ID";
	public static final String CLIENT_SERVICE_SCHEDULE_SERVICE_MONTH = "SERVICE_MONTH";
	public static final String CLIENT_SERVICE_SCHEDULE_SERVICE_DAY = "SERVICE_DAY";
	public static final String CLIENT_SERVICE_SCHEDULE_SERVICE_CHECKLIST_TYPE_ID = "SERVICE_CHECKLIST_TYPE_ID";
	public static final String CLIENT_SERVICE_SCHEDULE_GOOD_ID = "GOOD_ID";
	public static final String CLIENT_SERVICE_SCHEDULE_SERVICE_CHECKLIST_TYPE = "SERVICE_CHECKLIST_TYPE";
	public static final String CLIENT_SERVICE_SCHEDULE_SERVICE_LENGTH = "SERVICE_LENGTH";
	public static final String CLIENT_SERVICE_SCHEDULE_MODIFIED = "MODIFIED";

	public static final class CARS_SPARE_PARTS implements BaseColumns {
	}

	public static final String CARS_SPARE_PARTS_SPARE_PART_ID = "SPARE_PART_ID";
	public static final String CARS_SPARE_PARTS_CAR_ID = "CAR_ID";
	public static final String CARS_SPARE_PARTS_GOOD_ID = "GOOD_ID";
	public static final String CARS_SPARE_PARTS_AMOUNT = "AMOUNT";
	public static final String CARS_SPARE_PARTS_NOTES = "NOTES";
	public static final String CARS_SPARE_PARTS_REPLACE_ON_MAINTENANCE = "REPLACE_ON_MAINTENANCE";
	public static final String CARS_SPARE_PARTS_MODIFIED = "MODIFIED";

	public static final class CAR_NOTES implements BaseColumns {
	}

	/**
	 * The same string is the value of SEND_FILES_ANDROID_NOTE_ID, so both tables have a column
	 * named NOTE_ID.
	 */
	public static final String CAR_NOTES_NOTE_ID = "NOTE_ID";
	public static final String CAR_NOTES_USER_ID = "USER_ID";
	public static final String CAR_NOTES_CAR_ID = "CAR_ID";
	public static final String CAR_NOTES_CLIENT_ID = "CLIENT_ID";
	public static final String CAR_NOTES_SELL_DOC_ID = "SELL_DOC_ID";
	public static final String CAR_NOTES_SELL_DET_ID = "SELL_DET_ID";
	public static final String CAR_NOTES_NOTE = "NOTE";
	public static final String CAR_NOTES_FILE_COUNT = "FILE_COUNT";
	/**
	 * CAR_NOTES carries both "SERVICE_CHECKLIST_VALUE_ID" and "SERVICE_CHECKLIST_ID". Only the
	 * second matches CHECKLISTS_SERVICE_CHECKLIST_ID.
	 */
	public static final String CAR_NOTES_SERVICE_CHECKLIST_VALUE_ID = "SERVICE_CHECKLIST_VALUE_ID";
	public static final String CAR_NOTES_TITLE = "TITLE";
	public static final String CAR_NOTES_ENTERED = "ENTERED";
	public static final String CAR_NOTES_CAR = "CAR";
	public static final String CAR_NOTES_FULL_NAME = "FULL_NAME";
	// Column of CAR_NOTES, named without the table prefix.
	public static final String IMAGE_URLS = "IMAGE_URLS";
	public static final String CAR_NOTES_SERVICE_CHECKLIST_ID = "SERVICE_CHECKLIST_ID";
	public static final String CAR_NOTES_MODIFIED = "MODIFIED";

	public static final class IMAGES implements BaseColumns {
	}

	public static final String IMAGES_IMAGE_ID = "IMAGE_ID";
	public static final String IMAGES_GOOD_ID = "GOOD_ID";
	public static final String IMAGES_IMAGE_PATH = "IMAGE_PATH";
	public static final String IMAGES_IMAGE_ORDER = "IMAGE_ORDER";
	public static final String IMAGES_MODIFIED = "MODIFIED";

	public static final class LOCATIONS implements BaseColumns {
	}

	public static final String LOCATIONS_LOCATION_ID = "LOCATION_ID";
	public static final String LOCATIONS_LOCATION_NAME = "LOCATION_NAME";
	public static final String LOCATIONS_MODIFIED = "MODIFIED";

	/**
	 * Unlike the other tables, SERVICES gives most column values their own SF_ or SE_ prefix, and
	 * each constant is SERVICES_ plus the full value. For example, SERVICES_SF_CLIENT_ID holds
	 * "SF_CLIENT_ID". The last five constants, from CAR_NOTES to MODIFIED, carry no such prefix.
	 */
	public static final class SERVICES implements BaseColumns {
	}

	public static final String SERVICES_SF_CLIENT_NAME = "SF_CLIENT_NAME";
	public static final String SERVICES_SF_PAYER = "SF_PAYER";
	public static final String SERVICES_SF_CONTACT_PERSONS = "SF_CONTACT_PERSONS";
	public static final String SERVICES_SF_MANAGER = "SF_MANAGER";
	public static final String SERVICES_SF_MANAGER_PHONE = "SF_MANAGER_PHONE";
	public static final String SERVICES_SF_DESCRIPTION = "SF_DESCRIPTION";
	public static final String SERVICES_SF_PHONE = "SF_PHONE";
	public static final String SERVICES_SF_DATE_START = "SF_DATE_START";
	public static final String SERVICES_SF_DATE_END = "SF_DATE_END";
	public static final String SERVICES_SF_TIME_START = "SF_TIME_START";
	public static final String SERVICES_SF_TIME_END = "SF_TIME_END";
	public static final String SERVICES_SF_SELL_DOC_ID = "SF_SELL_DOC_ID";
	public static final String SERVICES_SF_TASK_QUEUE_ID = "SF_TASK_QUEUE_ID";
	public static final String SERVICES_SF_SELL_DET_ID = "SF_SELL_DET_ID";
	public static final String SERVICES_SF_BACKGROUND = "SF_BACKGROUND";
	public static final String SERVICES_SF_USER_NAME = "SF_USER_NAME";
	public static final String SERVICES_SF_USER_ID = "SF_USER_ID";
	public static final String SERVICES_SF_CLIENT_ID = "SF_CLIENT_ID";
	public static final String SERVICES_SF_WORKER = "SF_WORKER";
	public static final String SERVICES_SE_CLIENT_COMPLAINT = "SE_CLIENT_COMPLAINT";
	public static final String SERVICES_SE_WORKERS = "SE_WORKERS";
	public static final String SERVICES_SE_WORKERS_IDS = "SE_WORKERS_IDS";
	public static final String SERVICES_SE_DOC_STATE = "SE_DOC_STATE";
	public static final String SERVICES_SE_DOC_STATE_NAME = "SE_DOC_STATE_NAME";
	public static final String SERVICES_SE_ALREADY_SIGNED = "SE_ALREADY_SIGNED";
	public static final String SERVICES_SE_DOC_NR = "SE_DOC_NR";
	public static final String SERVICES_SE_TASK_TYPE = "SE_TASK_TYPE";
	public static final String SERVICES_SE_CAR = "SE_CAR";
	public static final String SERVICES_SE_CAR_ID = "SE_CAR_ID";
	public static final String SERVICES_SE_LATITUDE = "SE_LATITUDE";
	public static final String SERVICES_SE_LONGITUDE = "SE_LONGITUDE";
	public static final String SERVICES_SE_WORK_PERIOD = "SE_WORK_PERIOD";
	public static final String SERVICES_CAR_NOTES = "CAR_NOTES";
	public static final String SERVICES_PERSON_ID = "PERSON_ID";
	public static final String SERVICES_WORK_ASSIGNMENT = "WORK_ASSIGNMENT";
	public static final String SERVICES_PERSON = "PERSON";
	public static final String SERVICES_MODIFIED = "MODIFIED";

	/**
	 * Holds WORK_START and WORK_END next to separate _DATE and _TIME pairs, and SECONDS next to
	 * WORKER_HOURS, WORKER_MINUTES and WORKER_SECONDS. Each of these is its own column.
	 */
	public static final class SERVICES_DETS implements BaseColumns {
	}

	public static final String SERVICES_DETS_SELL_DET_ID = "SELL_DET_ID";
	public static final String SERVICES_DETS_SELL_DOC_ID = "SELL_DOC_ID";
	public static final String SERVICES_DETS_FROM_SELL_DOC_ID = "FROM_SELL_DOC_ID";
	public static final String SERVICES_DETS_L1 = "L1";
	public static final String SERVICES_DETS_CAR_ID = "CAR_ID";
	public static final String SERVICES_DETS_WORK_START = "WORK_START";
	public static final String SERVICES_DETS_WORK_END = "WORK_END";
	public static final String SERVICES_DETS_FACILITY = "FACILITY";
	public static final String SERVICES_DETS_INCOMPLETE = "INCOMPLETE";
	public static final String SERVICES_DETS_COLOR = "COLOR";
	public static final String SERVICES_DETS_COMPLETION_STATUS = "COMPLETION_STATUS";
	public static final String SERVICES_DETS_IS_CHECKLIST = "IS_CHECKLIST";
	public static final String SERVICES_DETS_SELL_DET_NOTES = "SELL_DET_NOTES";
	public static final String SERVICES_DETS_PHYSICAL_LOCATION = "PHYSICAL_LOCATION";
	public static final String SERVICES_DETS_WORK_START_DATE = "WORK_START_DATE";
	public static final String SERVICES_DETS_WORK_START_TIME = "WORK_START_TIME";
	public static final String SERVICES_DETS_WORK_END_DATE = "WORK_END_DATE";
	public static final String SERVICES_DETS_WORK_END_TIME = "WORK_END_TIME";
	public static final String SERVICES_DETS_DISABLED = "DISABLED";
	public static final String SERVICES_DETS_SECONDS = "SECONDS";
	public static final String SERVICES_DETS_WORKER_HOURS = "WORKER_HOURS";
	public static final String SERVICES_DETS_WORKER_MINUTES = "WORKER_MINUTES";
	public static final String SERVICES_DETS_WORKER_SECONDS = "WORKER_SECONDS";
	public static final String SERVICES_DETS_PRODUCT = "PRODUCT";
	public static final String SERVICES_DETS_WEIGHT_TYPE_TRUCK = "WEIGHT_TYPE_TRUCK";
	public static final String SERVICES_DETS_AMOUNT = "AMOUNT";
	public static final String SERVICES_DETS_GOOD_ID = "GOOD_ID";
	/**
	 * A second detail id besides SELL_DET_ID. No other table here has a column of this name.
	 */
	public static final String SERVICES_DETS_SERVICE_SELL_DET_ID = "SERVICE_SELL_DET_ID";
	public static final String SERVICES_DETS_CHANGE_STATUS = "CHANGE_STATUS";
	public static final String SERVICES_DETS_MODIFIED = "MODIFIED";

	public static final class SERVICES_TIMES implements BaseColumns {
	}

	/**
	 * The row id of SERVICES_TIMES. Each row points to a detail through SELL_DET_ID and carries
	 * both WORKER_USER_ID and WORKER_ID.
	 */
	public static final String SERVICES_TIMES_SELL_DET_TIME_ID = "SELL_DET_TIME_ID";
	public static final String SERVICES_TIMES_ENTERED_BY = "ENTERED_BY";
	public static final String SERVICES_TIMES_SELL_DET_ID = "SELL_DET_ID";
	public static final String SERVICES_TIMES_WORKER_USER_ID = "WORKER_USER_ID";
	public static final String SERVICES_TIMES_BEGIN_TIME = "BEGIN_TIME";
	public static final String SERVICES_TIMES_END_TIME = "END_TIME";
	public static final String SERVICES_TIMES_IS_FINISHED = "IS_FINISHED";
	public static final String SERVICES_TIMES_WORKER_ID = "WORKER_ID";
	public static final String SERVICES_TIMES_MODIFIED = "MODIFIED";

	public static final class CHECKLISTS implements BaseColumns {
	}

	/**
	 * CAR_NOTES also has a column of this name, through CAR_NOTES_SERVICE_CHECKLIST_ID.
	 */
	public static final String CHECKLISTS_SERVICE_CHECKLIST_ID = "SERVICE_CHECKLIST_ID";
	public static final String CHECKLISTS_PARENT_ID = "PARENT_ID";
	public static final String CHECKLISTS_TITLE = "TITLE";
	public static final String CHECKLISTS_CAR_ID = "CAR_ID";
	public static final String CHECKLISTS_SORT_ORDER = "SORT_ORDER";
	public static final String CHECKLISTS_READ_MEASURE = "READ_MEASURE";
	public static final String CHECKLISTS_CHECKED = "CHECKED";
	public static final String CHECKLISTS_NOTES = "NOTES";
	public static final String CHECKLISTS_IS_TITLE = "IS_TITLE";
	public static final String CHECKLISTS_READ_MEASURE_VALUE = "READ_MEASURE_VALUE";
	public static final String CHECKLISTS_SELL_DET_ID = "SELL_DET_ID";
	// Column of CHECKLISTS; the column itself is NUMBER.
	public static final String CHECKLIST_NUMBER = "NUMBER";
	public static final String CHECKLISTS_SPARE = "SPARE";
	public static final String CHECKLISTS_IS_SUMMARY = "IS_SUMMARY";
	public static final String CHECKLISTS_MODIFIED = "MODIFIED";

	public static final class SEND_FILES implements BaseColumns {
	}

	// Only the file id keeps the ANDROID_ part in its column name. MODIFIED must stay plain,
	// because the sync count screen runs "WHERE MODIFIED = 1" on this table too.
	public static final String SEND_FILES_ANDROID_FILE_ID = "ANDROID_FILE_ID";
	public static final String SEND_FILES_ANDROID_NOTE_ID = "NOTE_ID";
	public static final String SEND_FILES_ANDROID_FILE_NAME = "FILE_NAME";
	public static final String SEND_FILES_ANDROID_FROMTYPE = "FROMTYPE";
	public static final String SEND_FILES_ANDROID_ANGLE = "ANGLE";
	public static final String SEND_FILES_ANDROID_MODIFIED = "MODIFIED";

	public static final class DOC_STATES implements BaseColumns {
	}

	/**
	 * SERVICES stores its document state under "SE_DOC_STATE" and "SE_DOC_STATE_NAME", not under
	 * these names.
	 */
	public static final String DOC_STATES_DOC_STATE_ID = "DOC_STATE_ID";
	public static final String DOC_STATES_DOC_STATE_ABBR = "DOC_STATE_ABBR";
	public static final String DOC_STATES_DOC_STATE_NAME = "DOC_STATE_NAME";
	public static final String DOC_STATES_GOOD_ID = "GOOD_ID";
	public static final String DOC_STATES_MODIFIED = "MODIFIED";

	public static final class ORDER_STATUS implements BaseColumns {
	}

	/**
	 * ORDER_STATUS has only this id, the status text and MODIFIED.
	 */
	public static final String ORDER_STATUS_ORDER_STATUS_ID = "ORDER_STATUS_ID";
	public static final String ORDER_STATUS_STATUS_TEXT = "STATUS_TEXT";
	public static final String ORDER_STATUS_MODIFIED = "MODIFIED";
}
