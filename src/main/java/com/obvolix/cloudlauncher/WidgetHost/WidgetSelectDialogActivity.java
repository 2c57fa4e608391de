/*
 * Shows each installed widget provider as a row with its label and icon, and binds the tapped one
 * to the widget id that came in the starting intent. If the launcher may already bind that
 * provider, the bind happens at once. Otherwise the system's bind screen is started and the picker
 * waits for its answer. Both paths end in finishWithWidget, which returns the same id with
 * RESULT_OK. A refused or cancelled bind sets no result and leaves the list open for another pick.
 */
package com.obvolix.cloudlauncher.WidgetHost;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvolix.cloudlauncher.R;

/**
 * The widget picker: lists the installed widget providers and binds the chosen one to the id it
 * was given in EXTRA_APPWIDGET_ID.
 */
public class WidgetSelectDialogActivity extends ListActivity {
    /**
     * Request code that onActivityResult checks to know the answer came from the bind screen.
     */
    private static final int REQUEST_BIND = 1;
    private AppWidgetManager mAppWidgetManager;
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_widgets_title);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // -1 stands in the field when the caller passed no id, and it is then handed to the bind
        // unchanged.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Resource id 0 is passed because getView inflates its own rows, so ArrayAdapter's default
        // row view is never built.
        setListAdapter(new ArrayAdapter<AppWidgetProviderInfo>(this, 0,
                mAppWidgetManager.getInstalledProviders()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and both its label and its icon are set again below,
                // so nothing from its old item is left.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.widget_provider_list_item, parent, false);
                }
                AppWidgetProviderInfo info = getItem(position);
                ((TextView) convertView.findViewById(R.id.textview)).setText(info.loadLabel(getPackageManager()));
                ((ImageView) convertView.findViewById(R.id.imageView)).setImageDrawable(
                        info.loadIcon(WidgetSelectDialogActivity.this, 0));
                return convertView;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppWidgetProviderInfo info = (AppWidgetProviderInfo) getListAdapter().getItem(position);
        // This returns true only when the bind is already allowed; then no permission screen is
        // shown.
        if (mAppWidgetManager.bindAppWidgetIdIfAllowed(mAppWidgetId, info.provider)) {
            finishWithWidget();
            return;
        }
        // The system asks the user for the bind permission.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
        // The user's answer comes back through onActivityResult under REQUEST_BIND.
        startActivityForResult(intent, REQUEST_BIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK from the bind request finishes the picker; a denial keeps the list up.
        if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
            finishWithWidget();
        }
    }

    private void finishWithWidget() {
        // The caller reads the bound id back from EXTRA_APPWIDGET_ID.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        finish();
    }
}
