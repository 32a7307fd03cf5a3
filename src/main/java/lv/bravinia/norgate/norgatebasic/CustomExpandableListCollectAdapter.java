/*
 * Shows goods as an expandable list. Each group is one goods id, in the order the given set
 * iterates at construction, and its row is filled from that id's map in parentArray. Its children
 * are the maps listed under the same id in childrenArray. Both maps are looked up by id on every
 * call, so every id in the set needs an entry in each, or the lookup returns null and the call
 * throws. Group rows whose IS_TITLE is "1" are drawn as title rows with a collected total and no
 * checkbox. Tapping an ordinary row's collected amount opens a dialog prefilled with an amount.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CustomExpandableListCollectAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * For each goods id, the list of child rows; each row map is read by the keys CLIENT_NAME,
     * OBJECT_NAME, BUY_DET_AMOUNT and ORDER_DET_AMOUNT.
     */
    private HashMap<String, List<HashMap<String, String>>> childrenArray;
    /**
     * For each goods id, the values of its group row, read by keys such as CODE1, L1, IS_TITLE,
     * COLOR and the amount keys.
     */
    private HashMap<String, HashMap<String, String>> parentArray;
    /**
     * Fixes the group order: position n is the nth id here, and every group lookup goes through
     * this list.
     */
    private List<String> goods_ids = new ArrayList<String>();


    public CustomExpandableListCollectAdapter(Context context, Set<String> goods, HashMap<String, HashMap<String, String>> parentArray, HashMap<String, List<HashMap<String, String>>> childrenArray) {
        this.context = context;
        // The ids are copied into the list, so later changes to the set do not change the groups;
        // the two maps are kept as given, so their later contents show on the next redraw.
        this.goods_ids.addAll(goods);
        this.parentArray = parentArray;
        this.childrenArray = childrenArray;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group position to its goods id first, then indexes that id's child list.
        return childrenArray.get(goods_ids.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {


        // A recycled row is reused and only its texts are replaced; a new one is inflated only
        // when none is passed in.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.expandablechildrencollection, null);
        }

        TextView CLIENT_NAME = (TextView) view.findViewById(R.id.CLIENT_NAME);
        TextView OBJECT_NAME = (TextView) view.findViewById(R.id.OBJECT_NAME);
        TextView ORDER_DET_AMOUNT = (TextView) view.findViewById(R.id.ORDER_DET_AMOUNT);
        TextView BUY_DET_AMOUNT = (TextView) view.findViewById(R.id.BUY_DET_AMOUNT);


        // The cast holds because childrenArray stores HashMap rows.
        final HashMap<String,String> children = (HashMap<String,String>) getChild(groupPosition, childPosition);

        CLIENT_NAME.setText(children.get("CLIENT_NAME"));
        OBJECT_NAME.setText(children.get("OBJECT_NAME"));
        BUY_DET_AMOUNT.setText(children.get("BUY_DET_AMOUNT"));
        ORDER_DET_AMOUNT.setText(children.get("ORDER_DET_AMOUNT"));

        return view;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // An id with no child list makes get return null, and then this call throws.
        return childrenArray.get(goods_ids.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return goods_ids.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return goods_ids.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,  ViewGroup parent) {
        // Recycled group views keep the visibility changes made for title rows, so both branches
        // below set the visibility of every view a title row changes.
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.expandableparentcollection, null);
        }

        // The id for this row, used as the key into parentArray for every value below and captured
        // by the click listener.
        final String GOOD_ID = (String) getGroup(groupPosition);


        TextView CODE = (TextView) view.findViewById(R.id.CODE);
        TextView L1 = (TextView) view.findViewById(R.id.L1);
        TextView ORDERED = (TextView) view.findViewById(R.id.ORDERED);
        final TextView COLLECTED = (TextView) view.findViewById(R.id.COLLECTED);
        TextView COLLECTED_TITLE = (TextView) view.findViewById(R.id.COLLECTED_TITLE);
        TextView STOCK_AMOUNT = (TextView) view.findViewById(R.id.STOCK_AMOUNT);


        CheckBox checkBox = (CheckBox) view.findViewById(R.id.collected);
        TextView empty_space01 = (TextView)view.findViewById(R.id.empty_space01);
        // The code text comes from the CODE1 key.
        CODE.setText(parentArray.get(GOOD_ID).get("CODE1"));
        L1.setText(parentArray.get(GOOD_ID).get("L1"));
        ORDERED.setText(parentArray.get(GOOD_ID).get("ORDERED_FOR_COLLECT"));
        COLLECTED.setText(parentArray.get(GOOD_ID).get("COLLECTED"));
        STOCK_AMOUNT.setText(parentArray.get(GOOD_ID).get("STOCK_AMOUNT"));


        // IS_TITLE must be present in every row's map, since a null here throws on equals.
        String IS_TITLE = parentArray.get(GOOD_ID).get("IS_TITLE");

        // A title row hides the expand arrow, the checkbox and the collected count, and shows
        // COLLECTED_TITLE with the BUY_DET_AMOUNT_ALL total and the empty spacer instead.
        if(IS_TITLE.equals("1")){


            Log.v("listPositioncode1", parentArray.get(GOOD_ID).get("CODE1"));

            Log.v("listPositionconvertView", view.toString());
            Log.v("listPosition", "" + groupPosition);
            Log.v("listPositionIS_TITLE", IS_TITLE);
            view.findViewById(R.id.groupIndicator).setVisibility(View.GONE);

            COLLECTED.setVisibility(View.GONE);
            COLLECTED_TITLE.setVisibility(View.VISIBLE);
            COLLECTED_TITLE.setText(parentArray.get(GOOD_ID).get("BUY_DET_AMOUNT_ALL"));
            checkBox.setVisibility(View.GONE);
            empty_space01.setVisibility(View.VISIBLE);
            Log.v("LISPO", "" + parentArray.get(GOOD_ID));


        }else{
            // An ordinary row undoes every visibility change of the title branch, which matters
            // when the recycled view last showed a title row.
            view.findViewById(R.id.groupIndicator).setVisibility(View.VISIBLE);
            COLLECTED.setVisibility(View.VISIBLE);
            COLLECTED_TITLE.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            empty_space01.setVisibility(View.GONE);
        }


        // A new listener is set on each call, replacing the one a recycled view had, so a click
        // always uses this row's GOOD_ID.
        COLLECTED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater factory = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);

                View dialogView = factory.inflate(R.layout.change_collection_amount, null);

                final EditText changable_amount = (EditText)dialogView.findViewById(R.id.changable_amount);
                // Both amounts are parsed only when the amount is tapped, so a value that is not a
                // whole number throws NumberFormatException at that moment.
                int ordered_for_collect = Integer.parseInt(parentArray.get(GOOD_ID).get("ORDERED_FOR_COLLECT"));
                int collected = Integer.parseInt(parentArray.get(GOOD_ID).get("COLLECTED"));

                // USER_COLLECTED of "0" means no amount was entered yet, so the field is prefilled
                // with what remains: ORDERED_FOR_COLLECT 10 and COLLECTED 4 give 6. Any other
                // value is shown as it is.
                if(parentArray.get(GOOD_ID).get("USER_COLLECTED").equals("0")){
                    changable_amount.setText("" + (ordered_for_collect - collected));
                }else{
                    changable_amount.setText(parentArray.get(GOOD_ID).get("USER_COLLECTED"));
                }


                // The dialog is not cancelable, so only its own buttons close it.
                dialog_builder
                        .setMessage(context.getResources().getString(R.string.change_amount))
                        .setView(dialogView)
                        .setCancelable(false);
                final AlertDialog alert11 = dialog_builder.create();
                alert11.show();



                // The buttons live in the inflated dialog layout, so they are looked up there
                // rather than in the row.
                Button change_amount_button = (Button) dialogView.findViewById(R.id.change_amount_button);
                change_amount_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        alert11.dismiss();
                    }
                });

                Button cancel = (Button) dialogView.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alert11.dismiss();
                    }
                });


            }
        });



        // COLOR must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else throws
        // IllegalArgumentException and the row fails to draw.
        view.setBackgroundColor(Color.parseColor(parentArray.get(GOOD_ID).get("COLOR")));

        // The arrow image is set on every row, title rows included, even though title rows hide
        // it.
        ImageView imgView = (ImageView) view.findViewById(R.id.groupIndicator);

        //set the correct icon
        if(isExpanded){
            // Up arrow for an expanded group, down arrow for a collapsed one.
            imgView.setImageDrawable(view.getResources().getDrawable(R.drawable.arrow_up));
        }
        else{
            imgView.setImageDrawable(view.getResources().getDrawable(R.drawable.arrow_down));
        }


        return view;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // False because group and child ids are positions, which change when the data changes.
        return false;
    }

}
