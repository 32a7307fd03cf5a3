/*
 * Keeps one static flag that DBManager sets on open and clears on close, so a second open while it
 * is set does not open the database again. setLock and getLock log each change and each check.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public class DBLock extends Application {
    /**
     * Static, so the value is shared by every DBLock object, including the one from getInstance.
     */
    static boolean dbLock;
    private static DBLock instance = new DBLock();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    private DBLock() {
    }

    public static DBLock getInstance() {
        return instance;
    }


    public void setLock(boolean status){

        if(status){
            Log.d("Databasee info", "Locking database");
        }else{
            Log.d("Databasee info", "Unlocking database");
        }
      dbLock = status;
    }

    public boolean getLock(){

        if(dbLock){
            Log.d("Databasee info", "Database is locked");
        }else{
            Log.d("Databasee info", "Database is not locked");
        }


        return dbLock;
    }
}
