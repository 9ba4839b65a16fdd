/*
 * Feeds a list of ShareApp entries to a grid. Each cell is a new or reused white, centred TextView
 * with the app icon drawn above its label.
 */
package com.prirovik.common.share;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The share grid: one cell per app, its icon over its label.
 */
public class ShareAppAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty, so the grid counts zero before setShareApps is called.
     */
    private List<ShareApp> shareApps = new ArrayList<>();

    public ShareAppAdapter(Context context) {
        this.context = context;
    }

    public void setShareApps(List<ShareApp> shareApps) {
        // Keeps the caller's list itself, not a copy, so positions refer to whatever that list
        // holds when the grid next asks.
        this.shareApps = shareApps;
    }

    public ShareApp getShareApp(int position) {
        return shareApps.get(position);
    }

    @Override
    public int getCount() {
        return shareApps.size();
    }

    @Override
    public Object getItem(int position) {
        return getShareApp(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names the same app only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is cast straight to TextView, which holds because every cell this
        // adapter hands out is one.
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        ShareApp app = getShareApp(position);
        // 48 density-independent pixels in device pixels, e.g. 96 at density 2, with any fraction
        // cut off by the cast.
        int iconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws with the bounds as they stand, so they are set before the
        // call.
        app.icon.setBounds(0, 0, iconSize, iconSize);
        cell.setCompoundDrawables(null, app.icon, null, null);
        cell.setText(app.label);
        cell.setTextColor(Color.WHITE);
        cell.setGravity(Gravity.CENTER);
        return cell;
    }
}
