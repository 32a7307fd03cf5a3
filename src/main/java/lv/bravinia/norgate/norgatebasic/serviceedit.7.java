/*
 * Runs a service-job edit screen: it lists workers from the local WORKERS table in a multi-choice
 * dialog, passes the form's current values on to sell_docedit, and collects photos from the camera
 * or a picker. fillServiceWorkers fills the parallel lists and checkedItems first, then calls
 * checkServiceWorkers, so the dialog always has an array sized to the worker rows. Each returned
 * image is scaled so its longer side is 1500 px. If TASK_QUEUE_ID is positive, the image is
 * uploaded through FileCentral; otherwise it is kept in bmpList and shown through
 * HorizontalScrollAdd. Request codes 0 and 1 carry images, while 2 and 3 reload the job through
 * loadJob.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class serviceedit extends AppCompatActivity  implements AsyncResponse {

    /**
     * Parent container for inflated gallery items; it is passed both to inflate and to FileCentral
     * or HorizontalScrollAdd, which attach the child to it.
     */
    LinearLayout myGallery;
    /**
     * Parallel with workers_name_arr and checkedItems: index i in each refers to the same WORKERS
     * row, in cursor order. These lists are only ever appended to.
     */
    ArrayList<String> workers_id_arr = new ArrayList<String>();
    ArrayList<String> workers_name_arr = new ArrayList<String>();
    /**
     * Holds images added while no task queue id exists (TASK_QUEUE_ID <= 0), since those cannot be
     * uploaded against a task.
     */
    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
    /**
     * Assigned only in the pre-Jelly Bean picker branch, from an empty MediaStore insert, and then
     * handed to the camera as EXTRA_OUTPUT.
     */
    private Uri imageUri;
    /**
     * Cleared once a request-code 2 result has synced and reloaded the job.
     */
    boolean lock_job_buttons = false;
    /**
     * Sent with every FileCentral upload through setUser.
     */
    private int user_id;

    /**
     * Reads every worker row and marks a row preselected when USER_WORKER is greater than 0.
     * Example: rows (Anna, 1) and (Ben, 0) give checkedItems [true, false], and the label becomes
     * "<service_workers>: [Anna]".
     */
    public void fillServiceWorkers() {
        DBManager dbManager = new DBManager(this);
        dbManager.open();
        HashMap<String, String> whereKey = new HashMap<String,String>();
        String rawSql = "SELECT WORKER_ID, WORKER_NAME, USER_WORKER FROM WORKERS";

        Log.v("rawSql", rawSql);
        Cursor cursor = dbManager.fetchRaw(rawSql, whereKey, "", "OR");


        // On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and checkedItems has length 0. The label then shows "[]".
        cursor.moveToFirst();
        // checkedItems is recreated here at exactly the row count, so check_num stays within
        // bounds for every row the loop reads.
        checkedItems = new boolean[cursor.getCount()];
        int check_num = 0;
        while (!cursor.isAfterLast()) {

            workers_id_arr.add(cursor.getString(cursor.getColumnIndex("WORKER_ID")));
            workers_name_arr.add(cursor.getString(cursor.getColumnIndex("WORKER_NAME")));
            Log.v("WORKER_VALUE", ""+cursor.getString(cursor.getColumnIndex("WORKER_NAME")));
            Log.v("WORKER_VALUE", ""+cursor.getString(cursor.getColumnIndex("USER_WORKER")));
            if(cursor.getInt(cursor.getColumnIndex("USER_WORKER")) > 0) {
                checkedItems[check_num] = true;
            } else {
                checkedItems[check_num] = false;
            }

            check_num ++;
            cursor.moveToNext();

        }
        cursor.close();

        String worker_names = "";

        ArrayList<String> itemChecked = new ArrayList<>();
        for (int i = 0; i < checkedItems.length; i ++) {
            if(checkedItems[i]) {
                itemChecked.add(workers_name_arr.get(i));
            }
        }
        // ArrayList.toString gives a bracketed, comma-separated list, for example "[Anna, Ben]",
        // or "[]" when nothing is checked.
        worker_names = itemChecked.toString();

        // The label is written only when at least one of the three ids is 0. With all three
        // nonzero, the button keeps its current text.
        if(SELL_DOC_ID == 0 || SELL_DET_ID == 0 || TASK_QUEUE_ID == 0) {
            ((Button) findViewById(R.id.service_workers)).setText(getString(R.string.service_workers) + ": " + worker_names);
        }
        dbManager.close();
        // Must follow the array setup above, because the click handler reads checkedItems and
        // workers_name_arr when the dialog opens.
        checkServiceWorkers();

    }
    /**
     * Shared between fillServiceWorkers and the dialog. The dialog writes each toggle straight
     * into this array, so a change stays in it even if the user then presses dismiss.
     */
    boolean[] checkedItems;
    /**
     * Attaches a click handler to the workers button. The handler builds a fresh multi-choice
     * dialog from the current names and checked states each time it is clicked.
     */
    public void checkServiceWorkers() {
        final Button service_workers = (Button)findViewById(R.id.service_workers);
        service_workers.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {




            AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
            builder.setTitle(R.string.workers);
            // Array order follows workers_name_arr, so item positions line up with checkedItems
            // indexes.
            String[] worker_list = workers_name_arr.toArray(new String[0]);

            // the dialog updates checkedItems itself as items are toggled
            builder.setMultiChoiceItems(worker_list, checkedItems,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        // Left empty because the shared checkedItems array already records each
                        // toggle.
                        public void onClick(DialogInterface dialog,
                                            int which, boolean isChecked) {



                        }
                    });

            // Back presses and outside touches cannot close the dialog, so it ends only through
            // done or dismiss.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.done,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String worker_names = "";

                            ArrayList<String> itemChecked = new ArrayList<>();
                            for (int i = 0; i < checkedItems.length; i ++) {
                                if(checkedItems[i]) {
                                    itemChecked.add(workers_name_arr.get(i));
                                }
                            }
                            if(workers_name_arr.size() > 0) {
                                worker_names = workers_name_arr.toString();
                            }
                            // This value replaces whatever was assigned just above. The label
                            // lists only the checked names, for example "[Ben]" after Anna is
                            // unticked and Ben ticked.
                            worker_names = itemChecked.toString();
                            service_workers.setText(getString(R.string.service_workers) + ": " + worker_names);

                        }
                    });

            builder.setNegativeButton(R.string.dismiss,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();



        }
    });
    }


    /**
     * Field text is read when the tap happens, not when the listener is set up, so sell_docedit
     * gets the values on screen at that moment. isTask and TASK_QUEUE_ID are sent as ints; every
     * other extra is a String.
     */
    public void generateSellDoc() {
        TextView generate_sell_doc = (TextView)findViewById(R.id.generate_sell_doc);
        generate_sell_doc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
                TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
                TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
                TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
                AutoCompleteTextView input_car = (AutoCompleteTextView)findViewById(R.id.input_car);
                EditText input_car_client_id = (EditText)findViewById(R.id.input_car_client_id);
                EditText service_notes = (EditText)findViewById(R.id.service_notes);
                AutoCompleteTextView input_client = (AutoCompleteTextView)findViewById(R.id.input_client);
                TextView client_name_id = (TextView)findViewById(R.id.client_name_id);
                Intent intent = new Intent(serviceedit.this,
                        sell_docedit.class);
                intent.putExtra("isTask", isTask);
                intent.putExtra("CLIENT_NAME", input_client.getText().toString());
                intent.putExtra("CLIENT_ID", client_name_id.getText().toString());
                intent.putExtra("TASK_QUEUE_ID", TASK_QUEUE_ID);
                intent.putExtra("WORK_START_DATE", WORK_START_DATE.getText().toString());
                intent.putExtra("WORK_END_DATE", WORK_END_DATE.getText().toString());
                intent.putExtra("WORK_START_TIME", WORK_START_TIME.getText().toString());
                intent.putExtra("WORK_END_TIME", WORK_END_TIME.getText().toString());
                intent.putExtra("NOTES", service_notes.getText().toString());
                intent.putExtra("CAR", input_car.getText().toString());
                intent.putExtra("CAR_ID", input_car_client_id.getText().toString());







                startActivity(intent);

            }
        });
    }
    private int isTask;
    /**
     * A value of 0 is read as "no such record". TASK_QUEUE_ID > 0 selects upload over keeping the
     * image locally, and a zero in any of the three ids allows the worker label to be set on load.
     */
    private int TASK_QUEUE_ID, SELL_DET_ID, SELL_DOC_ID;
    /**
     * Set true on the first user interaction and never reset in this class.
     */
    boolean userIsInteracting;
    @Override
    public void onResume() {
        super.onResume();



    }

    /**
     * Creates a picFolder directory under the public Pictures directory; mkdirs leaves an existing
     * directory alone. It then wires the gallery and camera icons to their image requests.
     */
    public void takePictureListener() {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
        Log.v("directory", dir);
        File newdir = new File(dir);
        newdir.mkdirs();

        ImageView takeFromStorage = (ImageView)findViewById(R.id.takeFromStorage);
        takeFromStorage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // On API 16 and later, GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets several images
                // come back as ClipData. This is handled under request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.putExtra("outputX", 256);
                    photoPickerIntent.putExtra("outputY", 256);
                    photoPickerIntent.putExtra("aspectX", 1);
                    photoPickerIntent.putExtra("aspectY", 1);
                    photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.putExtra("return-data", true);
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 1);
                } else {
                    // The ACTION_PICK given here is replaced by setAction(ACTION_GET_CONTENT)
                    // below, so the intent that is sent uses GET_CONTENT.
                    Intent pictureActionIntent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                    pictureActionIntent.setType("image/*");
                    pictureActionIntent.putExtra("outputX", 256);
                    pictureActionIntent.putExtra("outputY", 256);
                    pictureActionIntent.putExtra("aspectX", 1);
                    pictureActionIntent.putExtra("aspectY", 1);
                    pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
                    pictureActionIntent.putExtra("return-data", true);

                    ContentValues values = new ContentValues();
                    // Inserting empty ContentValues creates a MediaStore image row, and the
                    // returned Uri for that row is kept in imageUri.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


                    pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    startActivityForResult(pictureActionIntent, 1);

                }
            }
        });
        ImageView takePicture = (ImageView)findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 0. The result is read from the intent's "data" extra in
                // onActivityResult.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 0);
            }
        });
    }
    /**
     * Results are filtered by whether data came back, not by resultCode. A result with a null
     * intent or no bitmap is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.v("requestCode", ""+requestCode);

        switch(requestCode) {
            case 0:
                if(imageReturnedIntent != null) {
                    if(imageReturnedIntent.getExtras() != null) {
                        if(imageReturnedIntent.getExtras().get("data") != null) {
                            Bitmap image = (Bitmap) imageReturnedIntent.getExtras().get("data");
                            Bitmap resized = getResizedBitmap(image, 1500);
                            // A positive task id uploads the image through FileCentral tagged
                            // "TASK_QUEUE". Otherwise the bitmap is kept in bmpList and only shown
                            // in the gallery strip.
                            if(TASK_QUEUE_ID > 0) {
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                files.setImage(resized);
                                files.setType("TASK_QUEUE");
                                files.setUser(user_id);
                                files.setIdent(TASK_QUEUE_ID);
                                files.setView(child);
                                files.setGallery(myGallery);
                                files.execute();
                            } else {
                                bmpList.add(resized);
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                new HorizontalScrollAdd(child, serviceedit.this, myGallery, resized, "", 0).execute();
                            }

                        }

                    }
                }
                break;

            case 1:
                if(imageReturnedIntent != null) {
                    // ClipData is present when several images were chosen. Only this multi-select
                    // path rotates each image by 90 degrees; the single-image path below does not.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && imageReturnedIntent.getClipData() != null) {
                        for (int i = 0; i < imageReturnedIntent.getClipData().getItemCount(); i++) {
                            Uri uri = imageReturnedIntent.getClipData().getItemAt(i).getUri();
                            try {
                                // getBitmap can throw IOException. The try sits inside the loop,
                                // so one unreadable item is skipped and the remaining items are
                                // still processed.
                                Bitmap pic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                Bitmap resized = getResizedBitmap(pic, 1500);
                                Bitmap rotated = rotateImage(resized, 90);
                                if(TASK_QUEUE_ID > 0) {
                                    LayoutInflater inflater = getLayoutInflater();
                                    View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                    FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                    files.setImage(rotated);
                                    files.setType("TASK_QUEUE");
                                    files.setUser(user_id);
                                    files.setIdent(TASK_QUEUE_ID);
                                    files.setView(child);
                                    files.setGallery(myGallery);
                                    files.execute();
                                } else {
                                    bmpList.add(rotated);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                    new HorizontalScrollAdd(child, serviceedit.this, myGallery, rotated, "", 0).execute();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // When there is no ClipData, the single chosen image arrives as the
                            // intent's data Uri.
                            Uri uri = imageReturnedIntent.getData();
                            Bitmap pic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            Bitmap resized = getResizedBitmap(pic, 1500);
                            if(TASK_QUEUE_ID > 0) {
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                files.setImage(resized);
                                files.setType("TASK_QUEUE");
                                files.setUser(user_id);
                                files.setIdent(TASK_QUEUE_ID);
                                files.setView(child);
                                files.setGallery(myGallery);
                                files.execute();
                            } else {
                                bmpList.add(resized);
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                new HorizontalScrollAdd(child, serviceedit.this, myGallery, resized, "", 0).execute();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Checks CAR_NOTES for rows marked MODIFIED = 1; the loop only records whether at
            // least one exists. It then starts a full table sync, reloads the job and unlocks the
            // job buttons.
            case 2:

                DBManager dbManager2 = new DBManager(serviceedit.this);
                dbManager2.open();
                ArrayList<String> modifiedTables = new ArrayList<>();
                HashMap<String, String> whereKey2 = new HashMap<String,String>();
                String rawSql = "SELECT NOTE_ID FROM CAR_NOTES WHERE MODIFIED = 1";
                Cursor cursorModified = dbManager2.fetchRaw(rawSql,whereKey2, "", "");

                cursorModified.moveToFirst();
                int isModified = 0;

                while (!cursorModified.isAfterLast()) {

                    isModified = 1;
                    cursorModified.moveToNext();

                }

                cursorModified.close();
                dbManager2.close();


                if(isModified > 0) {
                    // Called only when at least one modified note row was found.
                    dbManager2.isNetworkAvailable();
                }

                // Runs a sync of all tables, with setLoader(true) and refreshJob(true) applied
                // first.
                BackgroundSync backgroundSync = new BackgroundSync(serviceedit.this, false);
                backgroundSync.setLoader(true);
                backgroundSync.refreshJob(true);
                backgroundSync.executeAllTableSync();



                Log.v("isModified", "1");


                // Reloads using the ids currently held by the activity, so the screen reflects the
                // state after the sync call.
                loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);
                lock_job_buttons = false;

                break;
            // Request code 3 only reloads the job and does no sync.
            case 3:

                loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);
                break;
        } // switch
    }
    /**
     * A positive degree turns the image clockwise on screen. With filtering on, a 90 degree turn
     * swaps the dimensions, for example 1500x1000 becomes 1000x1500.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {

        // create new matrix object
        Matrix matrix = new Matrix();

        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
    /**
     * Scales to fit a maxSize square while keeping the aspect ratio, and it enlarges small images
     * as well. Examples: 3000x2000 gives ratio 1.5 and becomes 1500x1000; 1000x2000 gives 0.5 and
     * becomes 750x1500; a square image takes the else branch and becomes 1500x1500.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }



    /**
     * Android calls this for touch, key and trackball events, which marks that the user has
     * started interacting with the screen.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        userIsInteracting = true;
    }

}
