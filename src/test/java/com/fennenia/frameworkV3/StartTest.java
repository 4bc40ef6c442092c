/*
 * Robolectric tests of app start-up on a landscape 1920x1080 mdpi screen. Each test starts the
 * main activity through Running, then checks one of four things: the root views and scale factors,
 * the first engine call, the library-load failure screen, or the path from an alert button to the
 * engine. The results reach the tests through DDMActivity's static fields and the calls that
 * EngineLog records.
 */
package com.fennenia.frameworkV3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import engine.EngineLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartTest {

    @Test
    public void startBuildsTheRootsScalesAndStartsTheEngine() {
        MainActivity activity = Running.start();

        assertSame(activity, DDMActivity.sInstance);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view chain is content, then sRootRelative, then sRootView, and the engine's views go
        // into sRootView.
        assertSame(DDMActivity.sRootRelative, content.getChildAt(0));
        assertSame(DDMActivity.sRootRelative, DDMActivity.sRootView.getParent());
        // At mdpi one dp is one pixel, so the qualifier's 1920dp width gives a root 1920 pixels
        // wide.
        assertEquals(1920, DDMActivity.sRootView.getWidth());
        // This is the scale expected for the 1920x1080 qualifier; the 1024x768 test below expects
        // exactly 1.
        assertEquals(1.6875f, DDMActivity.sAppScale, 0.0001f);
        assertEquals(DDMActivity.sAppScale, DDMActivity.sFontScale, 0f);
        // nativeStart must be the first engine call in the log.
        assertEquals("nativeStart", EngineLog.calls().get(0).name);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void fourByThreeScreenHasScaleOne() {
        Running.start();
        assertEquals(1.0f, DDMActivity.sAppScale, 0.0001f);
    }

    @Test
    public void loadFailureScreenOffersStoresAndSupport() {
        MainActivity activity = Running.start();
        // Acts as if the engine library failed to load with the message "no engine", which must
        // reach the report mail's body as "error:no engine".
        SystemHelper.OnFailedToLoadLibrary("no engine");
        Running.idle();

        List<TextView> texts = new ArrayList<>();
        collectTexts(DDMActivity.sRootRelative, texts);
        // At least one text on the failure screen shows the support address.
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().contains(SystemHelper.reportEmail)));
        ShadowActivity shadow = shadowOf(activity);

        click(texts, "Google Play Store");
        // Each store label starts an intent whose data is that store's page for this package.
        assertEquals("market://details?id=org.evlaren.android", shadow.getNextStartedActivity().getDataString());
        click(texts, "Amazon Appstore");
        assertEquals("amzn://apps/android?p=org.evlaren.android", shadow.getNextStartedActivity().getDataString());
        click(texts, "Contact us");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(SystemHelper.reportEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must carry the full device info as well as the error text.
        assertTrue(body.contains(DeviceInfo.getAllInfo()) && body.contains("error:no engine"));
    }

    @Test
    public void engineCallbackRoundTrip() {
        Running.start();
        // The last two arguments are the callbacks: 11 for the positive button, 12 for the
        // negative side.
        DDMCommon.ConfirmAlert("Title", "Body", "", "Cancel", 11, 12);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Running.idle();
        assertEquals("[nativeDoCallback(11)]", EngineLog.calls("nativeDoCallback").toString());

        DDMCommon.ConfirmAlert("Title", "Body", "", "Cancel", 11, 12);
        // Cancelling the dialog without pressing a button still reports the negative callback, 12.
        ShadowDialog.getLatestDialog().cancel();
        Running.idle();
        assertEquals("[nativeDoCallback(11), nativeDoCallback(12)]", EngineLog.calls("nativeDoCallback").toString());
    }

    /**
     * Walks the tree depth first, parent before children, adding every TextView to out.
     */
    static void collectTexts(View view, List<TextView> out) {
        if (view instanceof TextView)
            out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void click(List<TextView> texts, String title) {
        // Clicks the first text whose whole string equals title; when nothing matches, get()
        // throws NoSuchElementException and the test fails.
        texts.stream().filter(t -> t.getText().toString().equals(title)).findFirst().get().performClick();
    }
}
