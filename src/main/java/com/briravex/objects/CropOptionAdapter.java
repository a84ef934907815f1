/*
 * Feeds a list of CropOption entries into a dialog list, showing each entry's icon and title in a
 * row inflated from the crop_selector layout.
 */
package com.briravex.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.contactphotosupdater.R;

import java.util.ArrayList;

public class CropOptionAdapter extends ArrayAdapter<CropOption> {
    private ArrayList<CropOption> iOptions;
    private LayoutInflater iInflater;

    /**
     * Keeps its own reference to the list it passes to the superclass, so getView reads the
     * entries the adapter was built with.
     */
    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, R.layout.crop_selector, options);
        iOptions = options;
        iInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
    	CropOption item;
    	
        // Reuses a recycled row when one is passed in and inflates a new row only when none is
        // given. A null entry in the list gives a null view instead of a row.
        if (convertView == null) convertView = iInflater.inflate(R.layout.crop_selector, null);
        item = iOptions.get(position);
        if (item != null) {
            ((ImageView) convertView.findViewById(R.id.crop_icon)).setImageDrawable(item.icon);
            ((TextView) convertView.findViewById(R.id.crop_name)).setText(item.title);
        } else convertView = null;
        return convertView;
    }
}
