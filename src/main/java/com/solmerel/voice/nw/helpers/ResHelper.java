/*
 * Looks up drawable names and the app's install source. getResNames collects drawable names with a
 * given prefix, leaving out any name containing "_sel". When checkFromGooglePlay returns false, it
 * also checks that each name has a "_sel" counterpart and that four fixed icon names exist. It
 * then shows an alert listing any that are missing; the alert's OK finishes the activity.
 * checkFromGooglePlay treats no network and any exception as a store install, and stores the
 * installer name in storeName. extractNumber parses the first run of digits in a name.
 */
package com.solmerel.voice.nw.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;

import com.solmerel.voice.nw.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ResHelper {
    /**
     * Holds the installer package name from the last checkFromGooglePlay call that got past the
     * network check; it is null when there is no installer.
     */
    public static String storeName;

    public static ArrayList<String> getResNames(Context mContext, String prefix) {
        // Reads the generated drawable fields by reflection, so the result depends on the
        // drawables packaged in the app.
        Field[] fields = R.drawable.class.getFields();
        ArrayList<String> ret = new ArrayList<>();
        String mis = "";
        boolean fromGooglePlay = true;
        if (!checkFromGooglePlay(mContext))
            fromGooglePlay = false;
        for (Field f : fields) {
            if (f.getName().startsWith(prefix) && !f.getName().contains("_sel")) {
                try {
                    // The name is added before its counterpart is checked, so a missing "_sel"
                    // drawable is reported but the name is still returned.
                    ret.add(f.getName());
                    if(!fromGooglePlay) {
                        String selectedName = f.getName();
                        // The field returned is discarded; only the exception matters, because it
                        // adds the name to the missing list.
                        R.drawable.class.getField(selectedName + "_sel");
                    }
                } catch (NoSuchFieldException e) {
                    mis += f.getName() + "_sel" + "\n";
                } catch (Exception e) {
                    Log.e("MyTag", "Failure to get drawable id.", e);
                }
            }
        }
        if(!fromGooglePlay){
            ArrayList<String> stringArrayList=new ArrayList<>();
            stringArrayList.add("normal_icon");
            stringArrayList.add("normal_icon_sel");
            stringArrayList.add("custom_icon");
            stringArrayList.add("custom_icon_sel");
            for(int i = 0; i< stringArrayList.size(); i++){
                String name =stringArrayList.get(i);
                try {
                    R.drawable.class.getField(name);
                } catch (NoSuchFieldException e) {
                    mis += name + "\n";
                }
            }
        }
        // The alert appears only when something is missing and the install check failed; mContext
        // must be an Activity for the OK cast to work.
        if (mis.length() > 0 && !fromGooglePlay)
            new AlertDialog.Builder(mContext)
                    .setTitle("Nedostaje sledeca grafika")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) mContext).finish();
                        }

                    })
                    .setMessage(mis)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        return ret;
    }

    /**
     * Example: "effect12_b3" collects "12" and stops at '_', giving 12. "abc" leaves the builder
     * empty, so parsing throws and -1 is returned. A digit run too large for int also gives -1.
     */
    public static int extractNumber(String name) {
        if (name == null || name.isEmpty())
            return -1;
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (char c : name.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
                found = true;
            } else if (found) {
                // If we already found a digit before and this char is not a digit, stop looking
                break;
            }
        }
        try {
            return Integer.valueOf(sb.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean checkFromGooglePlay(Context mContext) {

        // Offline always counts as a store install, so getResNames then skips its missing-graphics
        // check.
        if(!isNetworkConnected(mContext))
            return true;

        boolean fromGooglePlay = false;
        try {
            String installer = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
            storeName = installer;
            // Any installer that is not null and does not start with the store package also leaves
            // the result false.
            if (installer == null) {
                // no installer -> self installed
                fromGooglePlay= false;
            }
            else if (installer.startsWith("com.android.vending")) {
                // com.android.vending - > installed from Play Store
                fromGooglePlay =true;
            }
        } catch (Exception e) {
            // Any failure while reading the installer counts as a store install.
            fromGooglePlay = true;
        }
        return fromGooglePlay;
    }

    private static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
