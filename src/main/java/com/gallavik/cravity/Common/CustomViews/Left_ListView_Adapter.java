/*
 * Supplies the left menu's six fixed rows as plain TextViews; the first row's label depends on
 * whether the stick was connected when the adapter was built.
 */
package com.gallavik.cravity.Common.CustomViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallavik.cravity.R;

// The left menu's rows, in the order MainActivity's item click reads them.
public class Left_ListView_Adapter extends BaseAdapter {
    private final Context mContext;
    private final int[] mTitles;

    public Left_ListView_Adapter(Context context, boolean isConnected) {
        mContext = context;
        // The connect state is read only here, so a new adapter is needed for the first row's
        // label to change.
        mTitles = new int[]{
                isConnected ? R.string.kSTRING_MENU_DISCONNECT : R.string.kSTRING_MENU_CONNECT,
                R.string.kSTRING_MENU_BATTERY,
                R.string.kSTRING_MENU_SEAT,
                R.string.kSTRING_MENU_FIRMWARE,
                R.string.kSTRING_MENU_QNA,
                R.string.kSTRING_MENU_SETTINGS};
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(mTitles[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every attribute is set again on each call; the size is in
        // sp and the padding in pixels.
        TextView textView = convertView == null ? new TextView(mContext) : (TextView) convertView;
        textView.setText(mTitles[position]);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(18);
        textView.setPadding(48, 36, 48, 36);
        return textView;
    }
}
