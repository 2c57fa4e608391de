/*
 * Resolves icons for launcher menu items, caching each app's drawable under its full name and
 * optionally replacing it with one from an icon pack. Icon packs are found as activities that
 * handle the ADW icon-pick action. setIconPack parses the chosen pack's appfilter XML into a map
 * from component string to drawable id, and clears the cache so icons are resolved again.
 * getOriginIcon looks in that map first, using the component's string form, and falls back to the
 * app's own icon. The synchronized methods share the cache and the map. IconPackAdapters lists the
 * packs with a "no pack" row first and a Play Store search row last.
 */
package com.obvolix.cloudlauncher.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvolix.cloudlauncher.AdsAppInfo;
import com.obvolix.cloudlauncher.AppMenuItem;
import com.obvolix.cloudlauncher.ApplicationInfo;
import com.obvolix.cloudlauncher.ApplicationsAdapter;
import com.obvolix.cloudlauncher.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MyDrawableManager {




    /**
     * Used when an app item carries no resolve info.
     */
    private final Drawable fallback_icon;
    /**
     * The launcher's own icon, used for ad items without an icon and for any other item type.
     */
    private final Drawable ads_icon;
    private final PackageManager mManager;
    private final HashMap<String,Drawable> mIconCache = new HashMap<String, Drawable>();
    private final Context mContext;
    private HashMap<String, Integer> mIconPackMapping = new HashMap<String, Integer>();
    private Resources mIconPackResource;
    private final PackageManager mPackageManager;

    public MyDrawableManager(Context context, PackageManager packageManager) {
        fallback_icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        ads_icon = context.getResources().getDrawable(R.drawable.ic_launcher);
        mContext = context;
        // Icons of apps are loaded with the context's package manager. Icon-pack queries and
        // resources use the one that was passed in.
        mManager = mContext.getPackageManager();
        mPackageManager = packageManager;
    }

    public enum Size {SIZE_BIG,SIZE_SMALL}

    public List<ResolveInfo> getIconPacks() {
        Intent i = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON", null);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return  mPackageManager.queryIntentActivities(i, 0);
    }

    public IconPackAdapters getIconPacksAdapter(LayoutInflater inflater, List<ResolveInfo> appsList) {
       return new IconPackAdapters(appsList,inflater);
    }


    /**
     * Each call starts from an empty map and cache. With a null name it returns there, so pack
     * lookups miss and app icons are used.
     */
    public synchronized void setIconPack(String packname) {
        mIconPackMapping.clear();
        mIconCache.clear();
        if (packname == null) {

            return;
        }
        XmlResourceParser parser = null;
        try{
            mIconPackResource = mPackageManager.getResourcesForApplication(packname);

            // getIdentifier returns 0 when the pack has no res/xml/appfilter. getXml then throws
            // Resources.NotFoundException, which is caught below.
            int appfilterid = mIconPackResource.getIdentifier("appfilter", "xml", packname);

            parser = mIconPackResource.getXml(appfilterid);

            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {

                // Only <item> start tags are read. Each one maps its component attribute to the
                // drawable with the given name.
                if (eventType == XmlResourceParser.START_TAG
                        && parser.getName().equals("item")) {
                    String drawableName = parser.getAttributeValue(null, "drawable");
                    String componentName = parser.getAttributeValue(null, "component");
                    // An unknown drawable name gives id 0. Later, getDrawable(0) throws
                    // NotFoundException, and getOriginIcon falls back to the app's icon.
                    int id = mIconPackResource.getIdentifier(drawableName,"drawable",packname);
                    // When a component appears more than once, the last entry in the file wins.
                    mIconPackMapping.put(componentName,id);
                }
                eventType = parser.next();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            // A pack without res/xml/appfilter maps no icons.
            e.printStackTrace();
        } finally {
            // The parser is closed on success and after every caught failure.
            if (parser != null) {
                parser.close();
            }
        }
    }


    public synchronized Drawable getIcon(AppMenuItem item){
        if(item instanceof ApplicationInfo){
            ApplicationInfo appInfo = (ApplicationInfo) item;
            if(appInfo != null && appInfo.info != null){
                // On a miss the icon is resolved once and then cached under getFullname, so later
                // calls return the same Drawable until the cache is cleared.
                if(mIconCache.containsKey(appInfo.getFullname()))
                    return mIconCache.get(appInfo.getFullname());
                else {
                    Drawable icon = getOriginIcon(appInfo);
                    mIconCache.put(appInfo.getFullname(),icon);
                    return icon;
                }
            }else {
                // Items without resolve info get the fallback icon, which is never cached.
                return fallback_icon;
            }
        }else {
            // Ad items use their own icon when they have one, otherwise the launcher icon.
            if(item instanceof AdsAppInfo){
                AdsAppInfo adsAppInfo = (AdsAppInfo) item;
                if(adsAppInfo.mIcon != null)
                    return adsAppInfo.mIcon;
                else
                    return ads_icon;
            }
            return ads_icon;
        }
    }

    public Drawable getOriginIcon(ApplicationInfo appInfo){
        Drawable icon;
        if(appInfo == null) return fallback_icon;
        if(mIconPackResource != null) {
            // This matches ComponentName's string form. Package com.example.app with name
            // com.example.app.Main gives "ComponentInfo{com.example.app/com.example.app.Main}",
            // which is how appfilter files list components.
            String componentInfo = "ComponentInfo{" + appInfo.packageName + "/" + appInfo.name + "}";
            if (mIconPackMapping.containsKey(componentInfo)) {
                try {
                    Drawable drawable = mIconPackResource.getDrawable(mIconPackMapping.get(componentInfo));

                    if (drawable != null) return drawable;
                } catch (Resources.NotFoundException e) {
                    // fall through to the application's own icon
                }
            }
        }
        // The app's own icon is loaded each time a cache miss reaches this point.
        if(appInfo.info == null) icon = fallback_icon;
        else icon = appInfo.info.loadIcon(mManager);

        return icon;
    }

    /**
     * The next getIcon call for this name loads the icon again, for example after the app's icon
     * changes.
     */
    public synchronized void clearApplicationIcon(String fullname) {
        mIconCache.remove(fullname);
    }

    public class IconPackAdapters extends BaseAdapter{
        private final List<ResolveInfo> mPackageNameList;
        private final LayoutInflater mInflater;

        public IconPackAdapters(List<ResolveInfo> result, LayoutInflater mInflater) {
            mPackageNameList = result;
            this.mInflater = mInflater;
        }


        @Override
        public int getCount() {
            // Two rows are added around the packs. With 3 packs there are 5 rows: row 0 is "no
            // pack", rows 1 to 3 are the packs and row 4 is the search entry.
            return mPackageNameList.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            if(position == 0)
                return null;
            else if(position == mPackageNameList.size()+1)
                return null;
            else
            return mPackageNameList.get(position-1);
        }

        /**
         * Uses the same row mapping as getItem, returning the ResolveInfo typed so getView can
         * read activityInfo.
         */
        public ResolveInfo getAppInfo(int position) {
            if(position == 0)
                return null;
            else if(position == mPackageNameList.size()+1)
                return null;
            else
                return mPackageNameList.get(position-1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The last row shows a search icon and fixed text. A new view is inflated on every
            // call.
            if(position == mPackageNameList.size()+1){
                TextView view = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1,null);
                Drawable icon = parent.getContext().getResources().getDrawable(android.R.drawable.ic_menu_search);
                icon.setBounds(0,0,ApplicationsAdapter.SMALL_ICON_SIZE,ApplicationsAdapter.SMALL_ICON_SIZE);
                view.setCompoundDrawables(icon,null,null,null);
                view.setText("More Icon Packs (Search in Play Store)");
                return view;
            }
            ResolveInfo appInfo = getAppInfo(position);
            TextView view = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1,null);
            // Row 0 has no ResolveInfo, so it shows the no_icon_pack label.
            if(appInfo == null){
                view.setText(R.string.no_icon_pack);
            }
            else {
                view.setText(appInfo.activityInfo.loadLabel(mPackageManager));
                Drawable icon = appInfo.activityInfo.loadIcon(mPackageManager);
                // Bounds must be set by hand because setCompoundDrawables uses the drawable's
                // bounds as they are.
                icon.setBounds(0,0,ApplicationsAdapter.SMALL_ICON_SIZE,ApplicationsAdapter.SMALL_ICON_SIZE);
                view.setCompoundDrawables(icon,null,null,null);
            }
            return view;
        }
    }
}
