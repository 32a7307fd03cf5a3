/*
 * Wraps the app's SQLite database behind the shared DBLock flag. open gets a writable database
 * only while the flag is clear, and close clears it and closes the helper only in the manager that
 * did the opening. insert and update run only in that manager, while the fetch, clean and raw
 * methods use the database field directly. The where maps become conditions with ? placeholders
 * joined by the divider word; mode "=" tests equality, and any other mode tests an upper-cased
 * LIKE with % on both sides.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBManager {

    private DatabaseHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;
    /**
     * True only in a manager whose open actually got the database; it gates insert, update and
     * close.
     */
    private boolean allow_operate = false;


    public DBManager(Context con) {
        this.context = con;
    }

    /**
     * When the lock is already held, database stays null and allow_operate stays false, but this
     * is still returned, so callers check isOpen or allowOperate before use.
     */
    public DBManager open() throws SQLException {

        if(!DBLock.getInstance().getLock()){
            dbHelper = new DatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            allow_operate = true;
        }


         // Set in both cases; when the lock was already held this leaves it held.
         DBLock.getInstance().setLock(true);
        return this;

    }



    public void cleanTable(String table){
        // The table name goes into the SQL text as is; with no open database this throws a
        // NullPointerException.
        database.execSQL("DELETE FROM " + table);
        Log.d("sqlPavediens", "DELETE FROM " + table);
    }


    public void close() {

        // A manager that found the lock held does nothing here, so it never releases a lock that
        // another manager owns.
        if(allow_operate) {
            DBLock.getInstance().setLock(false);
            allow_operate = false;
            dbHelper.close();

        }
    }

    public void beginTransaction() {

        // Does nothing without an open database; every begin is ended by closeTransaction or
        // rollbackTransaction.
        if (database != null) {
            database.beginTransaction();
        }

    }

    public void closeTransaction() {
        if (database != null) {
            // Always commits. A caller that failed between begin and here calls rollbackTransaction
            // instead.
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    public void rollbackTransaction() {
        if (database != null) {
            // Ends the transaction without marking it successful, so all since begin is undone.
            database.endTransaction();
        }
    }

    /**
     * True only when there is an active network and it reports connected; no active network gives
     * false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public void insert(String table, Map<String, String> data) {

        if (database != null && allow_operate) {




            // Every key and value is stored as its string form, so a null value throws.
            ContentValues cv = new ContentValues();

            Iterator iterator = data.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry pairs = (Map.Entry) iterator.next();

                cv.put(pairs.getKey().toString(), pairs.getValue().toString());

                // Each entry is removed once it is copied, so the caller's map is empty
                // afterwards, and a map that does not support removal throws
                // UnsupportedOperationException.
                iterator.remove();
            }

            Log.d("sqlPavediens", "INSERT " + table);
            database.insert(table, null, cv);


        }


    }

    public boolean allowOperate(){
        return allow_operate;
    }


    /**
     * Builds the WHERE text from the map: where {NAME: "ab"}, mode "like" and divider "OR" give
     * "UPPER(NAME) LIKE ?" with the argument "%AB%". An empty map gives an empty selection, which
     * selects every row.
     */
    public Cursor fetch(String table, String[] columns, Map<String, String> where, String mode, String divider) {
        Cursor cursor = null;



        Iterator iterator = where.entrySet().iterator();

        List<String> conditions = new ArrayList<String>();
        List<String> bindArgs = new ArrayList<String>();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();

            // Here the value is upper-cased but the column is not, so only values stored in upper
            // case match.
            if (mode.equals("=")) {
                conditions.add(pairs.getKey().toString() + " = ?");
                bindArgs.add(pairs.getValue().toString().toUpperCase());
            } else {
                conditions.add("UPPER(" + pairs.getKey().toString() + ") LIKE ?");
                bindArgs.add("%" + pairs.getValue().toString().toUpperCase() + "%");
            }


        }

        String conditionsString = TextUtils.join(" " + divider + " ", conditions);

        String limit = null;
        // Only GOODS queries are capped, at 1000 rows.
        if(table.equals("GOODS")){
            // The limit is passed separately from the selection, so it follows any WHERE clause.
            limit = "1000";
        }

        Log.d("sqlPavediens", "FETCH " + table);
        Log.d("sqlPavediens", "FETCH " + columns);
        Log.d("sqlPavediens", "FETCH " + conditionsString);


        cursor = database.query(table, columns, conditionsString, bindArgs.toArray(new String[bindArgs.size()]), null, null, null, limit);

        if (cursor != null) {
            // The cursor is returned already on its first row. With no rows, moveToFirst returns
            // false and that result is not checked, so callers test getCount.
            cursor.moveToFirst();
        }

        return cursor;
    }



    /**
     * The given SQL must not have its own WHERE, since the conditions are appended after " WHERE
     * ". Unlike fetch, mode "=" compares the value as given, without upper-casing.
     */
    public Cursor fetchRaw(String sql, Map<String, String> where, String mode, String divider) {

        Cursor cursor = null;



        Iterator iterator = where.entrySet().iterator();

        List<String> conditions = new ArrayList<String>();
        List<String> bindArgs = new ArrayList<String>();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();

            if (mode.equals("=")) {
                conditions.add(pairs.getKey().toString() + " = ?");
                bindArgs.add(pairs.getValue().toString());
            } else {
                conditions.add("UPPER(" + pairs.getKey().toString() + ") LIKE ?");
                bindArgs.add("%" + pairs.getValue().toString().toUpperCase() + "%");
            }


        }


        if (conditions.isEmpty() == false) {
            String conditionsString = TextUtils.join(" " + divider + " ", conditions);
            sql = sql + " WHERE " + conditionsString;
        }

        Log.v("rawSql", sql);
        // With no conditions, no bind array is passed at all.
        cursor = database.rawQuery(sql, bindArgs.isEmpty() ? null : bindArgs.toArray(new String[bindArgs.size()]));

        if (cursor != null) {
            cursor.moveToFirst();
        }


        Log.d("sqlPavediens", "FETCHRAW " + sql);
        return cursor;
    }

    /**
     * Logs every row from the cursor's current row on. The cursor must be on a row, because the
     * do-while reads before it checks.
     */
    public void printCursor(Cursor cursor) {

        // Iterate the cursor
        do {

            // Create an empty StringBuilder
            StringBuilder rowValues = new StringBuilder();

            for (int i = 0; i < cursor.getColumnCount(); i++) {

                // Append each column and value to the builder
                rowValues.append(cursor.getColumnName(i) + ": " + cursor.getString(i));

                // Append a semicolon and space if we are not on the last column
                if (i < cursor.getColumnCount() - 1) {
                    rowValues.append("; ");
                }
            }

            /**
             * Print the row number and column values
             * pulled back in this row.
             */



            Log.v("client_name", String.format("Row: %d, Values: %s",
                    cursor.getPosition(), rowValues.toString()));

        } while (cursor.moveToNext());
        // Puts the cursor back on its first row, where fetch left it, for the caller's own reads.
        cursor.moveToFirst();
    }

    /**
     * Sets the columns in set on the rows matched by where. Unlike fetch, mode "=" compares
     * UPPER(column) with the upper-cased value, so case is ignored. Does nothing unless this
     * manager opened the database.
     */
    public void update(String table, Map<String, String> set, Map<String, String> where, String mode, String divider) {
        if (database != null && allow_operate) {

            ContentValues cv = new ContentValues();

            for (Map.Entry pairs : set.entrySet()) {

                cv.put(pairs.getKey().toString(), pairs.getValue().toString());

            }


            List<String> conditions = new ArrayList<String>();
            List<String> bindArgs = new ArrayList<String>();

            Iterator iterator = where.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();

                if (mode.equals("=")) {
                    conditions.add("UPPER(" + pairs.getKey().toString() + " ) = ?");
                    bindArgs.add(pairs.getValue().toString().toUpperCase());
                } else {
                    conditions.add("UPPER(" + pairs.getKey().toString() + ") LIKE ?");
                    bindArgs.add("%" + pairs.getValue().toString().toUpperCase() + "%");
                }

                // The where map is emptied as it is read, while set is left as it was.
                iterator.remove();
            }

            // An empty where map gives an empty clause, and the update then changes every row of
            // the table.
            String conditionsString = TextUtils.join(" " + divider + " ", conditions);


            database.update(table, cv, conditionsString, bindArgs.toArray(new String[bindArgs.size()]));

            Log.d("sqlPavediens", "UPDATE " + table);
            Log.d("sqlPavediens", "UPDATE " + conditionsString);

        }


    }


    /**
     * Set by showAnimation; dismissAnimation needs it set first, or it throws a
     * NullPointerException.
     */
    ProgressDialog progressDialog;
    public void showAnimation(String text) {
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(text);
        progressDialog.setTitle(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);


        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        // With both formats null and indeterminate on, the bar moves without showing numbers or a
        // percentage.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setIndeterminate(true);

        progressDialog.show();
    }

    public void dismissAnimation() {

        progressDialog.dismiss();
    }


    public void delete(long rowId) {

    }

    public boolean isOpen(){
        // False if open did not open the database because the lock was held.
        return database != null && database.isOpen();
    }

    public void rawQuery(String sql){
        database.rawQuery(sql, null);
    }

    /**
     * Both execSQL forms need an open database; they return nothing and throw SQLException on bad
     * SQL.
     */
    public void execSQL(String sql){
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs){
        database.execSQL(sql, bindArgs);
    }

}
