/*
 * Represents an app listed in the store rather than installed, offering its title, an upper-cased
 * sort key, its package name and an intent that opens its market details page. The JSON
 * constructor requires "name" and "pn", uses the name when "sortTitle" is missing or empty, and
 * decodes an optional Base64 "icon" into mIcon.
 */
package com.obvolix.cloudlauncher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsAppInfo implements AppMenuItem {

    public String iconBase64;
    public Drawable mIcon;
    String packagename;
    String name;
    String sortTitle;

    public AdsAppInfo(String name, String packagename) {

        this.name = name;
        this.packagename = packagename;
    }

    /**
     * Throws JSONException only when "name" or "pn" is missing; the other keys are optional.
     */
    public AdsAppInfo(JSONObject arg) throws JSONException {
        name = arg.getString("name");
        packagename = arg.getString("pn");
        try {
            sortTitle = arg.getString("sortTitle");
        } catch (JSONException e) {
            sortTitle = name;
        }
        // A missing icon leaves iconBase64 and mIcon null; an undecodable icon keeps the string
        // but leaves mIcon null.
        try {
            iconBase64 = arg.getString("icon");
            mIcon = decodeBase64Icon(iconBase64);
        } catch (JSONException e) {
        }
        if (sortTitle.length() == 0) {
            sortTitle = name;
        }
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public Intent getIntent() {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="
                + packagename));
    }

    @Override

    public String getSortTitle() {
        // Entries made with the two-argument constructor have no sort title and sort as " ";
        // otherwise "Maps" sorts as "MAPS".
        if (sortTitle == null || sortTitle.length() == 0) {
            return " ";
        }
        return sortTitle.toUpperCase();
    }

    @Override
    public String getPackageName() {
        return packagename;
    }

    private Drawable decodeBase64Icon(String base64) {
        if (base64 == null) {
            return null;
        }
        // Catching Throwable turns bad Base64 or a failed allocation into a null icon instead of
        // failing the entry.
        try {
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            Bitmap myBitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            if (myBitmap == null) {
                return null;
            }
            return new BitmapDrawable(myBitmap);
        } catch (Throwable T) {
            return null;
        }
    }
}
