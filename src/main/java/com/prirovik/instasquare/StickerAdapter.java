/*
 * Adapter for one sticker group. The constructor counts the entries in the group's asset folder,
 * getItem builds the asset path for a position, and getView decodes that asset into an ImageView
 * cell of fixed height.
 */
package com.prirovik.instasquare;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirovik.common.util.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sticker grid of one group: the files sK_1.png, sK_2.png, ... of assets images/sticker/sK,
 * in number order.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final int groupId;
    private final int count;

    public StickerAdapter(Context context, int groupId) {
        this.context = context;
        this.groupId = groupId;
        int files = 0;
        try {
            // The count is the number of entries in the folder. Positions map to numbered names,
            // so the folder must hold only those files.
            files = context.getAssets().list("images/sticker/s" + groupId).length;
        } catch (IOException e) {
            // On a read failure the count stays 0 and the grid is empty.
            e.printStackTrace();
        }
        count = files;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Positions start at 0 and file numbers at 1, e.g. group 3 at position 0 gives
        // images/sticker/s3/s3_1.png.
        return "images/sticker/s" + groupId + "/s" + groupId + "_" + (position + 1) + ".png";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(context);
        // A sixth of the screen width, e.g. 180 px on a 1080 px screen. Multiplying before
        // dividing keeps the integer result close.
        int size = DisplayUtils.getDisplayMetrics(context).widthPixels * 80 / 480;
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The asset is decoded on every call, for recycled cells too.
        try (InputStream is = context.getAssets().open((String) getItem(position))) {
            cell.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cell;
    }
}
