/*
 * Turns a gallery item view into a file tile: it shows the bitmap or a PDF icon, stores the URL
 * and file id in hidden text views, adds the tile to the gallery and wires click and long-click
 * handlers. A click opens a PDF externally; other files open in FullScreenImage, but only inside a
 * notes activity with a positive note id. A long click asks for confirmation, hides the tile, and
 * sends a deleteFile Request whose callback goes to the context. When a note id is set, it also
 * marks that CAR_NOTES row as modified. note_id is read when the handlers run, so putNote takes
 * effect even if called after execute.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalScrollAdd implements AsyncResponse{
    View view;
    Context context;
    String host;
    int user_id;
    Bitmap bmp;
    String url;
    /**
     * note_id defaults to 0, which both blocks the full-screen view and skips the CAR_NOTES
     * update.
     */
    int FILE_DOCUMENT_ID, note_id = 0;
    private boolean disabled = false;
    LinearLayout myGallery;


    public HorizontalScrollAdd(View view, Context context, LinearLayout gallery, Bitmap bmp, String url, int FILE_DOCUMENT_ID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
        this.host = sharedPreferences.getString("host", "");
        this.user_id = sharedPreferences.getInt("user_id", 0);
        this.view = view;
        this.context = context;
        this.myGallery = gallery;
        this.bmp = bmp;
        this.url = url;
        this.FILE_DOCUMENT_ID = FILE_DOCUMENT_ID;

        this.user_id = this.user_id;
        this.host = this.host;

    }

    public void putNote(int note_id) {
        this.note_id = note_id;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }


    @Override    public void processFinish(String s, String s1, List<HashMap<String, String>> list) {

    }


    public void execute() {
        ImageView imageview = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);

        // PDF tiles show a fixed icon in place of the passed bitmap; the test is a plain substring
        // match on ".pdf".
        if (url.contains(".pdf")) {
            imageview.setImageResource(R.drawable.pdf_icon);
        } else {
            imageview.setImageBitmap(bmp);
        }

        TextView textview = (TextView) view.findViewById(R.id.id_index_gallery_item_text);
        textview.setText("info ");

        TextView textViewURL = (TextView) view.findViewById(R.id.url);
        textViewURL.setText(url);

        TextView textViewFileID = (TextView) view.findViewById(R.id.TASK_FILE_ID);
        // The delete handler later reads this id back from the view, so it has to be stored here.
        textViewFileID.setText(FILE_DOCUMENT_ID + "");


        myGallery.addView(view);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String URL = ((TextView) v.findViewById(R.id.url)).getText().toString();

                if (URL.contains(".pdf")) {
                    Intent intent =  new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(URL));
                    context.startActivity(intent);
                } else {
                    Log.v("toStringgg", context.toString());
                    Log.v("toStringgg", "" + note_id);
                    // Image taps do nothing unless the context's toString contains "notesactivity"
                    // (case-sensitive) and note_id is positive. Example: with note_id 0 the tap
                    // returns at once.
                    if (!context.toString().contains("notesactivity") || note_id <= 0) return;
                    Intent intent = new Intent(context, FullScreenImage.class);
                    intent.putExtra("URL", URL);
                    intent.putExtra("FILE_DOCUMENT_ID", FILE_DOCUMENT_ID);
                    context.startActivity(intent);
                }
            }
        });



        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(context.getResources().getString(R.string.delete_question));
                alertDialog.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        final TextView textView = (TextView) view.findViewById(R.id.TASK_FILE_ID);
                        // The tile is hidden before the server answers and stays in the gallery as
                        // GONE.
                        view.setVisibility(View.GONE);


                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", user_id + "");
                        params.put("FILE_DOCUMENT_ID", textView.getText().toString());

                        Request profile = new Request("deleteFile", params, context, false, "", true);
                        // The hosting context must implement AsyncResponse, or this cast throws
                        // ClassCastException.
                        profile.delegate = (AsyncResponse) context;
                        profile.execute();

                        Log.v("noteee_id", "" + note_id);
                        // Only when a note is attached: its CAR_NOTES row, matched by NOTE_ID,
                        // gets MODIFIED set to 1.
                        if (note_id != 0) {
                            DBManager db = new DBManager(context);
                            db.open();
                            Map<String, String> map = new HashMap<String, String>();
                            Map<String, String> where = new HashMap<String, String>();

                            map.put("MODIFIED", "" + 1);
                            where.put("NOTE_ID", note_id + "");
                            db.update("CAR_NOTES", map, where, "=", "or");
                            db.close();
                        }

                    }
                });
                // A null listener means Cancel just closes the dialog.
                alertDialog.setNegativeButton((context.getResources().getString(R.string.cancel)), null);
                alertDialog.show();

                // Returning true consumes the long press, so the click handler does not also fire.
                return true;
            }
        });
    }
}
