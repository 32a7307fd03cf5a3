/*
 * Adapts a fixed String array to the platform's one-line dropdown rows for an auto-complete field
 * and reuses recycled rows. getFilter returns the single SuggestionsFilter created along with the
 * adapter.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

public class AutoCompleteAdapter extends ArrayAdapter implements Filterable {

    protected LayoutInflater mInflater;
    protected Filter filter = new SuggestionsFilter();
    String[] items;

    public AutoCompleteAdapter(Context context, int textViewResourceId, String[] items) {
        super(context, textViewResourceId, items);
        mInflater = LayoutInflater.from(context);
        this.items = items;

    }

    /**
     * Inflates a row only when no convertView is given. position indexes the constructor's array
     * directly, so it must be below items.length.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }

        String item = items[position];
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(item);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Returns the one instance created in the field initializer, so every call shares it.
        return filter;
    }

    private class SuggestionsFilter
            extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            notifyDataSetChanged();


        }
    }
}
