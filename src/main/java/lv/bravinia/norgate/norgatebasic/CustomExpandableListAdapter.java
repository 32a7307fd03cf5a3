/*
 * Feeds an expandable list with one group per id taken from the given set and the child rows
 * stored under that id. The group order is copied once into goods_ids at construction, and each
 * group position indexes that list. parentArray supplies each group row's fields, and
 * childrenArray supplies the list of child maps for each id. Each id therefore needs an entry in
 * both maps, or the lookups throw. diagonalInches chooses between full layouts (above 6.5) and
 * minified ones that also hide L1 and OBJECT_NAME.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Screen diagonal in inches; only its comparison with 6.5 is used, to choose layouts and
     * visibility.
     */
    private double diagonalInches = 0;
    private HashMap<String, List<HashMap<String, String>>> childrenArray;
    private HashMap<String, HashMap<String, String>> parentArray;
    private Context context;
    /**
     * Holds the set's iteration order at construction; later changes to the set do not reach the
     * adapter.
     */
    private List<String> goods_ids = new ArrayList<String>();

    public CustomExpandableListAdapter(Context applicationContext, Set<String> groups,  HashMap<String, HashMap<String, String>> parentArray, HashMap<String, List<HashMap<String, String>>> children, double diagonalInches)
    {
        this.context = applicationContext;
        this.goods_ids.addAll(groups);
        this.parentArray = parentArray;
        this.childrenArray = children;
        this.diagonalInches = diagonalInches;
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        // Throws if the group id has no children list, or if childPosition is past its end.
        return childrenArray.get(goods_ids.get(groupPosition)).get(childPosition);
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent)
    {
        if (view == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only when a new view is inflated. This stays consistent because
            // diagonalInches is fixed for the adapter's lifetime, so recycled views always share
            // one layout.
            if (diagonalInches > 6.5)
                view = infalInflater.inflate(R.layout.expandablechildren, null);
            else
                view = infalInflater.inflate(R.layout.expandablechildren_minified, null);
        }
        TextView CLIENT_NAME = (TextView) view.findViewById(R.id.CLIENT_NAME);
        TextView OBJECT_NAME = (TextView) view.findViewById(R.id.OBJECT_NAME);
        TextView ORDER_DET_AMOUNT = (TextView) view.findViewById(R.id.ORDER_DET_AMOUNT);
        TextView BUY_DET_AMOUNT = (TextView) view.findViewById(R.id.BUY_DET_AMOUNT);


        HashMap<String, String> orderDetItem = (HashMap<String, String>) getChild(groupPosition, childPosition);
        CLIENT_NAME.setText(orderDetItem.get("CLIENT_NAME"));
        OBJECT_NAME.setText(orderDetItem.get("OBJECT_NAME"));
        // The BUY_DET_AMOUNT view displays the child's ORDERED value.
        BUY_DET_AMOUNT.setText(orderDetItem.get("ORDERED"));
        ORDER_DET_AMOUNT.setText(orderDetItem.get("ORDER_DET_AMOUNT"));


        if (diagonalInches <= 6.5)
            OBJECT_NAME.setVisibility(View.GONE);
        return view;
    }

    public int getChildrenCount(int groupPosition)
    {
        return childrenArray.get(goods_ids.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition)
    {
        Log.v("thisgoodsIds", goods_ids.toString());
        Log.v("thisgoodsIdslistPosition", groupPosition+"");
        return goods_ids.get(groupPosition);
    }

    public int getGroupCount()
    {
        return goods_ids.size();
    }

    public long getGroupId(int groupPosition)
    {
        // Group and child ids are just positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
    {

        if (view == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (diagonalInches > 6.5)
                view = infalInflater.inflate(R.layout.expandableparent, null);
            else
                view = infalInflater.inflate(R.layout.expandableparent_minified, null);
        }
        TextView CODE = (TextView) view.findViewById(R.id.CODE);
        TextView L1 = (TextView) view.findViewById(R.id.L1);
        TextView ORDERED = (TextView) view.findViewById(R.id.ORDERED);
        TextView DELIVERED = (TextView) view.findViewById(R.id.DELIVERED);
        TextView STOCK_AMOUNT = (TextView) view.findViewById(R.id.STOCK_AMOUNT);
        TextView empty_space01 = (TextView) view.findViewById(R.id.empty_space01);

        if (diagonalInches <= 6.5)
            L1.setVisibility(View.GONE);
        // Rows past the end keep whatever a recycled view already showed.
        if (groupPosition < getGroupCount())
        {
            String goods_id = (String) getGroup(groupPosition);
            CODE.setText(parentArray.get(goods_id).get("CODE1"));
            L1.setText(parentArray.get(goods_id).get("L1"));
            ORDERED.setText(parentArray.get(goods_id).get("ORDERED"));
            DELIVERED.setText(parentArray.get(goods_id).get("DELIVERED"));
            STOCK_AMOUNT.setText(parentArray.get(goods_id).get("STOCK_AMOUNT"));
            // Title rows hide the expand arrow. Other rows reset both views, since a recycled
            // view may have been used for a title row.
            if (parentArray.get(goods_id).get("IS_TITLE").equals("1"))
            {
                view.findViewById(R.id.groupIndicator).setVisibility(View.GONE);
                empty_space01.setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.groupIndicator).setVisibility(View.VISIBLE);
                empty_space01.setVisibility(View.GONE);
            }
            // COLOR must be a string Color.parseColor accepts, such as "#FF0000"; anything else
            // throws IllegalArgumentException.
            int color = Color.parseColor(parentArray.get(goods_id).get("COLOR"));
            ImageView indicator = (ImageView) view.findViewById(R.id.groupIndicator);
            // The arrow is set on every bind, so a recycled view never keeps the expanded state of
            // another group.
            if (isExpanded)
            {
                indicator.setImageDrawable(view.getResources().getDrawable(R.drawable.arrow_up));

            }
            else
            {
                indicator.setImageDrawable(view.getResources().getDrawable(R.drawable.arrow_down));
            }

            view.setBackgroundColor(color);
        }
        return view;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }
}
