/*
 * Binds a list of menu items to rows inflated from the app layout, drawing each item's icon from
 * the drawable manager as a fixed-size left drawable on the label. Orientation 0 shows icon and
 * title; any other orientation shows only the icon. The list is handed to the ArrayAdapter
 * superclass and also kept in mList, so getView and getList see the same contents the superclass
 * counts.
 */
package com.obvolix.cloudlauncher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvolix.cloudlauncher.Manager.MyDrawableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show the list of app menu items
 */
public class ApplicationsAdapter extends ArrayAdapter<AppMenuItem> {

    /**
     * Pixel size used as icon bounds on both axes.
     */
    public final static int SMALL_ICON_SIZE = 96;
    private final LayoutInflater mInflater;
    private final ArrayList<AppMenuItem> mList;
    private final int mOrientation;
    private Rect mOldBounds = new Rect();
    private final MyDrawableManager mDrawableManager;

    public ApplicationsAdapter(Context context, ArrayList<AppMenuItem> list, int orientation, MyDrawableManager drawableManager) {
        super(context, 0, list);

        // The context must be an Activity, or this cast throws ClassCastException.
        mInflater = ((Activity) context).getLayoutInflater();

        mList = list;

        mOrientation = orientation;

        mDrawableManager = drawableManager;
    }

    public List<AppMenuItem> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppMenuItem item = mList.get(position);

        // Recycled rows are reused; only new rows are inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.app, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.label);

        Drawable icon = mDrawableManager.getIcon(item);
        // setCompoundDrawables draws at the drawable's own bounds, so without this step the icon
        // would have no fixed size.
        icon.setBounds(0, 0, SMALL_ICON_SIZE, SMALL_ICON_SIZE);

        // Orientation 0 shows the icon together with the title
        if (mOrientation == 0) {
            label.setCompoundDrawables(icon, null, null, null);
            label.setText(item.getTitle());
        } else {
            // A null entry shows the launcher icon instead of an item icon.
            if (item != null) {
                label.setCompoundDrawables(icon, null, null, null);
            } else {
                Drawable logo = getContext().getResources().getDrawable(R.drawable.ic_launcher);
                label.setCompoundDrawables(logo, null, null, null);
            }
        }

        return convertView;
    }

}
