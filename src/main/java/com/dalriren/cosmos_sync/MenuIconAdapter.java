/*
 * Maps integer menu codes to grid cells: getView inflates or reuses a cell and fills its icon and
 * label from iconFor and labelFor, two static switches keyed by the same codes. The grid shows the
 * codes in the array's order, and the array's length sets the cell count.
 */
package com.dalriren.cosmos_sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cells of the menu grids (MainActivity, MainActivitySimple, moreOptions): one icon and one label
 * per menu code, in the order of the array the grid's click switch reads. The cells hold no
 * clickable or focusable view, so the GridView's item click receives the taps.
 */
public class MenuIconAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept as passed, not copied; every accessor reads it by position, so a position past its end
     * throws.
     */
    private final int[] codes;

    public MenuIconAdapter(Context context, int[] codes) {
        this.context = context;
        this.codes = codes;
    }

    @Override
    public int getCount() {
        return codes.length;
    }

    @Override
    public Object getItem(int position) {
        // The code itself, boxed, so a click handler can read which entry was tapped.
        return codes[position];
    }

    @Override
    public long getItemId(int position) {
        // The position, not the code, so cells with the same code still get distinct ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already has both child views, so only a null convertView needs
        // inflating; icon and text are set again because the old cell showed another code.
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.menu_icon_cell, parent, false);
        }
        ImageView icon = (ImageView) cell.findViewById(R.id.menuIcon);
        TextView label = (TextView) cell.findViewById(R.id.menuLabel);
        int code = codes[position];
        icon.setImageResource(iconFor(code));
        int text = labelFor(code);
        // A code without a label (4, 11, 12 are unused) gets an empty cell rather than a crash.
        label.setText(text == 0 ? "" : context.getString(text));
        return cell;
    }

    /**
     * Must list the same codes as labelFor: a code in only one switch gives an icon with no text,
     * or text under ic_empty. Any unlisted code, such as 4 or 21, gets ic_empty.
     */
    static int iconFor(int code) {
        switch (code) {
            case 0: return R.drawable.menu_360;
            case 1: return R.drawable.menu_gallery;
            case 2: return R.drawable.menu_info;
            case 3: return R.drawable.menu_scan;
            case 5: return R.drawable.menu_settings;
            case 6: return R.drawable.menu_photo;
            case 7: return R.drawable.menu_send;
            case 8: return R.drawable.menu_video;
            case 9: return R.drawable.menu_audio;
            case 10: return R.drawable.menu_folder;
            case 13: return R.drawable.menu_text;
            case 14: return R.drawable.menu_nfc;
            case 15: return R.drawable.menu_web;
            case 16: return R.drawable.menu_faq;
            case 17: return R.drawable.menu_more;
            case 18: return R.drawable.menu_advsettings;
            case 19: return R.drawable.menu_punch;
            case 20: return R.drawable.menu_signature;
            default: return R.drawable.ic_empty;
        }
    }

    /**
     * 0 marks an unlisted code; getView tests for it before calling getString, which throws for
     * resource id 0.
     */
    static int labelFor(int code) {
        switch (code) {
            case 0: return R.string.home_menu_360;
            case 1: return R.string.home_menu_gallery;
            case 2: return R.string.home_menu_info;
            case 3: return R.string.home_menu_scan;
            case 5: return R.string.home_menu_settings;
            case 6: return R.string.home_menu_photo;
            case 7: return R.string.home_menu_send;
            case 8: return R.string.home_menu_video;
            case 9: return R.string.home_menu_audio;
            case 10: return R.string.home_menu_folder;
            case 13: return R.string.home_menu_text;
            case 14: return R.string.home_menu_nfc;
            case 15: return R.string.home_menu_web;
            case 16: return R.string.home_menu_faq;
            case 17: return R.string.home_menu_more;
            case 18: return R.string.home_menu_advsettings;
            case 19: return R.string.home_menu_punch;
            case 20: return R.string.home_menu_signature;
            default: return 0;
        }
    }
}
