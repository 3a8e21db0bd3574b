/*
 * Robolectric tests for the language chooser. First launch seeds the service number and e-mail. A
 * language button stores its code and then offers to save the service as a contact, reports that
 * it is already saved, or goes straight to MainActivity when contactForm is 1. A stored language
 * skips the chooser unless MainActivity opened it. The static helpers here are reused by
 * MainActivityTest and OrderActivityTest.
 */
package me.melrelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import me.melrelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageChooserActivityTest {

    static final String SERVICE_NUMBER = "+15550100000";

    /**
     * Opens the same file OrderActivity reads, so tests can seed or inspect saved values directly.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MelreLorPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Idling the main looper runs work the click posted, such as showing a dialog or starting an
     * activity, before the test asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric hands out each started intent once, so null means nothing new has started since
     * the previous call.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private LanguageChooserActivity launch(Intent intent) {
        // A null intent becomes an empty one. setup() drives create, start and resume, so any
        // redirect made at launch has already happened.
        return Robolectric.buildActivity(LanguageChooserActivity.class, intent == null ? new Intent() : intent).setup().get();
    }

    @Test
    public void firstLaunchSeedsServiceAndLanguageButtonSetsLanguage() {
        LanguageChooserActivity activity = launch(null);
        assertEquals(SERVICE_NUMBER, prefs().getString("phoneNumberIm", ""));
        assertEquals("contact@company.example", prefs().getString("email", ""));

        // The Russian button stores "ru", and the next assertion shows the activity's resources
        // now resolve in that language.
        click(activity, R.id.ruLanguageButton);
        assertEquals("ru", prefs().getString("language", ""));
        assertEquals("Выберите место", activity.getString(R.string.choose_location));
    }

    @Test
    public void unknownServiceOffersContactAndYesAddsIt() {
        LanguageChooserActivity activity = launch(null);
        click(activity, R.id.enLanguageButton);
        // The English button stores "en-us", not "en".
        assertEquals("en-us", prefs().getString("language", ""));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("MelreLor", ((TextView) dialog.findViewById(R.id.contactNameEditText)).getText().toString());
        click(dialog, R.id.yesButtonYesNoView);

        // With no cursor registered, the phone lookup finds nothing and the add-contact dialog
        // appears. Yes batches four operations: the raw contact first, then three data rows whose
        // text must hold the name, number and e-mail in any order.
        List<ContentProviderOperation> ops = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(4, ops.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        String values = ops.subList(1, 4).toString();
        assertTrue(values, values.contains("MelreLor") && values.contains(SERVICE_NUMBER) && values.contains("contact@company.example"));
        // contactForm 1 marks the contact step as done, and savedContactFormOpensMainAtOnce shows
        // that this value suppresses the dialog.
        assertEquals(1, prefs().getInt("contactForm", 0));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void knownServiceShowsContactExists() {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"Taxi Melre"}});
        // The cursor is keyed by the exact lookup URI, with the number passed through Uri.encode
        // so its leading + is escaped.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(SERVICE_NUMBER)), cursor);
        LanguageChooserActivity activity = launch(null);
        click(activity, R.id.enLanguageButton);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.messageTextViewOkView)).getText().toString();
        // The message joins the found display name and the stored number on two lines.
        assertEquals("The service is already in your contacts as Taxi Melre\nNumber: " + SERVICE_NUMBER, message);
        click(dialog, R.id.okButtonViewOk);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void savedContactFormOpensMainAtOnce() {
        // commit() writes synchronously, so the value is in place before the activity reads it at
        // launch.
        prefs().edit().putInt("contactForm", 1).commit();
        LanguageChooserActivity activity = launch(null);
        click(activity, R.id.mneLanguageButton);
        // No dialog was created at all during this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedLanguageSkipsChooser() {
        prefs().edit().putString("language", "sr").commit();
        // No click is needed, because launching alone forwards to MainActivity and finishes the
        // chooser.
        LanguageChooserActivity activity = launch(null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromChooserOpenedByMainReturnsToMain() {
        prefs().edit().putString("language", "en-us").commit();
        // With the mainActivity flag, the chooser stays open despite the stored language, and back
        // returns to MainActivity.
        LanguageChooserActivity activity = launch(new Intent().putExtra("mainActivity", true));
        assertNull(nextStarted(activity));
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
