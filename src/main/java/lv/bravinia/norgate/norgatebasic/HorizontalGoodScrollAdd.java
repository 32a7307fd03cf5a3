/*
 * Fills a gallery item view with a good's image, URL and id, appends it to a LinearLayout, and
 * sets a click handler that opens the item. Host and user_id are read from shared preferences when
 * the object is built, and execute does the rest. Because execute adds the view to the gallery, it
 * can run only once per view: a view that already has a parent cannot be added again.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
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

public class HorizontalGoodScrollAdd implements AsyncResponse{
    View view;
    Context context;
    String host;
    private int user_id;
    Bitmap bmp;
    String url;
    private int good_id;
    LinearLayout myGallery;


    public HorizontalGoodScrollAdd(View view, Context context, String url, Bitmap bmp, int good_id, LinearLayout myGallery) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
        this.host = sharedPreferences.getString("host", "");
        this.user_id = sharedPreferences.getInt("user_id", 0);
        this.view = view;
        this.context = context;
        this.bmp = bmp;
        this.good_id = good_id;
        this.url = url;
        this.myGallery = myGallery;
    }


    /**
     * The AsyncResponse callback does nothing in this class.
     */
    @Override    public void processFinish(String s, String s1, List<HashMap<String, String>> list) {

    }


    public void execute() {
        // The view must contain id_index_gallery_item_image, id_index_gallery_item_text, url and
        // TASK_FILE_ID, because each lookup result is used without a null check.
        ImageView imageview = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
        imageview.setImageBitmap(bmp);

        TextView textview = (TextView) view.findViewById(R.id.id_index_gallery_item_text);
        textview.setText("info ");

        TextView textViewURL = (TextView) view.findViewById(R.id.url);
        textViewURL.setText(url);

        TextView textViewFileID = (TextView) view.findViewById(R.id.TASK_FILE_ID);
        // This writes the good id.
        textViewFileID.setText(good_id + "");


        myGallery.addView(view);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The URL is read back from the tapped view's hidden url text, not from the field.
                String URL = ((TextView) v.findViewById(R.id.url)).getText().toString();

                // Any URL containing ".pdf" anywhere goes to an external viewer through
                // ACTION_VIEW.
                if (URL.contains(".pdf")) {
                    Intent intent =  new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(URL));
                    context.startActivity(intent);


                } else {
                    Intent intent = new Intent(context, FullScreenImage.class);
                    String[] urlParts = URL.split("/");
                    String fileName = urlParts[urlParts.length - 1];
                    URL = "https://" + host + "/data/good_" + good_id + "/xl/" + fileName;

                    Log.v("urlText", URL);
                    intent.putExtra("URL", URL);
                    context.startActivity(intent);
                }
            }
        });

    }




}
