/*
 * Builds a fallback error screen in code for when loading a library fails. OnFailedToLoadLibrary
 * lays a full-size white vertical layout over DDMActivity.sRootRelative, holding a red title, an
 * explanatory message and a row of three buttons made by createBtn. Two buttons ask the activity
 * to open the app's store page, and the third composes a support email with device details. It
 * relies on DDMActivity.sInstance and sRootRelative already existing and, since it adds views,
 * must run on the UI thread.
 */
package com.fennenia.frameworkV3;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SystemHelper {
    /**
     * Support address shown in the message text and used as the recipient of the contact email.
     */
    static String reportEmail = "support@brightsteps.example";

    static TextView createBtn(String title, final DDMActivity activity) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#505050") ));
        // The empty state set matches every state and the first matching entry wins, so it must be
        // added after the pressed entry or the pressed colour would never show.
        drawable.addState(new int[] {  }, new ColorDrawable(Color.BLACK));

        TextView button = new TextView(activity);
        button.setText(title);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setBackground(drawable);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    public static void OnFailedToLoadLibrary(final String error) {
        final DDMActivity activity = DDMActivity.sInstance;

        DDMActivity.sRootRelative.setBackgroundColor(Color.WHITE);

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        int horizontalPadding = DDMCommon.dip2px(activity, 20);
        mainLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        DDMActivity.sRootRelative.addView(mainLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView t = new TextView(activity);
        t.setText("Alert");
        t.setTextSize(20);
        t.setTextColor(Color.RED);
        mainLayout.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        t = new TextView(activity);
        // Embeds reportEmail so the address shown matches the one the contact button sends to.
        t.setText("Bright Steps failed to load. Please verify that you downloaded the app from the Google Play Store or the Amazon Appstore. \n\r\nIf you received this error after downloading Bright Steps from one of these official app stores, please contact us for support at " + SystemHelper.reportEmail + ".");
        t.setTextSize(16);
        t.setTextColor(Color.BLACK);
        t.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = layoutParams.bottomMargin = DDMCommon.dip2px(activity, 20);
        mainLayout.addView(t, layoutParams);

        LinearLayout buttonsLayout = new LinearLayout(activity);
        buttonsLayout.setGravity(Gravity.NO_GRAVITY);
        mainLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int btnHeight = DDMCommon.dip2px(activity, 40);
        int horMargin = DDMCommon.dip2px(activity, 20);

        TextView btn = SystemHelper.createBtn("Google Play Store", activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DDMCommon.dip2px(activity, 160), btnHeight);
        params.rightMargin = horMargin;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button passes false to OpenAppInStore and the next one passes true; that
                // flag is the only difference between their handlers.
                activity.OpenAppInStore(false);
            }
        });
        buttonsLayout.addView(btn, params);

        btn = SystemHelper.createBtn("Amazon Appstore", activity);
        params = new LinearLayout.LayoutParams(DDMCommon.dip2px(activity, 160), btnHeight);
        params.rightMargin = horMargin;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.OpenAppInStore(true);
            }
        });
        buttonsLayout.addView(btn, params);

        btn = SystemHelper.createBtn("Contact us", activity);
        // The last button gets no right margin, so the row ends without a trailing gap.
        buttonsLayout.addView(btn, new LinearLayout.LayoutParams(DDMCommon.dip2px(activity, 160), btnHeight));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers device details, CPU ABIs and the version name at click time. The error
                // text is appended only when one was given, so a null error adds no error line.
                String strInfo = "\n\n\n" + "Following are the device information:\n" + DeviceInfo.getAllInfo() + "\n" + "ABIs:" + DeviceInfo.getCpuInfo() + "\n" + "Version:" + DeviceInfo.getVersionName();
                if (error != null) {
                    strInfo += "\n\nerror:" + error;
                }
                activity.SendEmail("Bright Steps failed to load", strInfo, SystemHelper.reportEmail);
            }
        });
    }
}
