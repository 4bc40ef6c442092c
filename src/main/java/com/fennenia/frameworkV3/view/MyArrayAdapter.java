/*
 * Shows a fixed array of strings as list rows inflated from listview_template, with the text size
 * and padding scaled by DDMActivity.sAppScale. The row at selectItem is drawn blue and all others
 * black. The default -1 matches no position, so no row is highlighted at first.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.R;

// Adapter for a list of strings that highlights the selected item
class MyArrayAdapter extends BaseAdapter {
    private int selectItem = -1;
    Context mContext;
    String[] mValues;
    private final LayoutInflater mInflater;

    public MyArrayAdapter(Context context, String[] values) {
        mContext = context;
        mValues = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mValues.length;
    }

    @Override
    public Object getItem(int i) {
        return mValues[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        TextView tv;
        if (null == view) {
            // Size and padding are set only when a row is inflated, since recycled rows keep them.
            // Example: an sAppScale of 2 gives 52 px text and 8 px padding.
            view = mInflater.inflate(R.layout.listview_template, viewGroup, false);
            tv = view.findViewById(R.id.text1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,DDMActivity.sAppScale*26);
            int pad = (int)(DDMActivity.sAppScale*4);
            tv.setPadding(pad,pad,pad,pad);
        } else {
            tv = view.findViewById(R.id.text1);
        }
        tv.setText(mValues[position]);
        // The color is set on every bind because a recycled row may still carry the highlight from
        // another position.
        if(position == selectItem)
            tv.setTextColor(Color.rgb(72, 160, 253));
        else
            tv.setTextColor(Color.BLACK);
        return view;
    }

    /**
     * Only stores the index; each row takes the new color the next time getView binds it.
     */
    public void setSelectItem(int position) {
        selectItem = position;
    }
}
