/*
 * Shows a widget in an editing overlay by moving its host view out of its parent into the
 * overlay's container, and puts it back on dismiss. show saves the parent and child index so
 * dismiss can reinsert the view at the same place. The remove button deletes the widget through
 * the activity's widget manager and marks it removed so dismiss does not reinsert it. Taps on the
 * top or bottom placeholder dismiss the overlay.
 */
package com.obvolix.cloudlauncher;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.obvolix.cloudlauncher.WidgetHost.LauncherAppWidgetHostView;

public class WidgetConfigLayer {

    private final ViewGroup mWidgetContainer;
    private LauncherAppWidgetHostView mView;
    private int mIndex;
    private ViewParent mParent;
    private LinearLayout widget_config_ll;
    private boolean removed = false;

    public WidgetConfigLayer(final MainActivity mainActivity, LinearLayout widget_config_ll) {
        this.widget_config_ll = widget_config_ll;

        View.OnClickListener bgCTA = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        mWidgetContainer = (ViewGroup) widget_config_ll.findViewById(R.id.widget);
        widget_config_ll.findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mView is set by show, which runs before the overlay, and so this button, becomes
                // visible.
                mainActivity.mWidgetManager.removeWidget(mView.getAppWidgetId());
                removed = true;
                dismiss();
            }
        });
        widget_config_ll.findViewById(R.id.placeholder_bottom).setOnClickListener(bgCTA);
        widget_config_ll.findViewById(R.id.placeholder_top).setOnClickListener(bgCTA);
    }


    public void dismiss() {
        // Does nothing while hidden, so repeated calls are harmless.
        if (widget_config_ll.getVisibility() == View.VISIBLE) {
            // The view must leave this container before being re-added, since a view can have only
            // one parent.
            mWidgetContainer.removeAllViews();
            if (!removed) {
                ((ViewGroup) mParent).addView(mView, mIndex);
            }
            widget_config_ll.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without change when a widget is already shown.
     */
    public boolean show(LauncherAppWidgetHostView v, boolean disableEdit) {
        if (widget_config_ll.getVisibility() == View.VISIBLE) {
            return false;
        }
        mView = v;
        mParent = mView.getParent();
        // Saved before removal, so a widget at index 2 returns to index 2.
        mIndex = ((ViewGroup) mView.getParent()).indexOfChild(mView);
        removed = false;

        ((ViewGroup) mView.getParent()).removeView(mView);
        mWidgetContainer.addView(mView);
        // disableEdit hides the edit controls for this widget.
        widget_config_ll.findViewById(R.id.widget_edits)
                .setVisibility(disableEdit ? View.GONE : View.VISIBLE);
        widget_config_ll.setVisibility(View.VISIBLE);
        return true;
    }

}
