/*
 * Robolectric tests for OrderActivity. Each test starts it with the route and price extras
 * MainActivity would send, opens a send dialog through a button, fills the dialog and checks the
 * intent that leaves the app. They cover the SMS body and saved name and address suggestions, the
 * hidden address for an airport origin, and refusal of empty fields. They also cover the contact
 * step before Viber and back navigation restoring MainActivity.
 */
package me.melrelor.activities;

import static me.melrelor.activities.LanguageChooserActivityTest.click;
import static me.melrelor.activities.LanguageChooserActivityTest.nextStarted;
import static me.melrelor.activities.MainActivityTest.items;
import static me.melrelor.activities.MainActivityTest.price;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import me.melrelor.R;
import me.melrelor.dialogs.CustomDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * Seeds English and the service contact values first, because the buttons use the stored
     * number and e-mail.
     */
    private OrderActivity order(String from, String to, double price) {
        MainActivityTest.seed("en-us");
        Intent intent = new Intent().putExtra("from", from).putExtra("to", to).putExtra("price", price);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    /**
     * Fills the latest dialog and presses send. Returning the dialog lets a test check that it
     * stayed open.
     */
    private Dialog fill(String name, String address) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nameACTextView)).setText(name);
        ((TextView) dialog.findViewById(R.id.addressACTextView)).setText(address);
        click(dialog, R.id.sendButton);
        return dialog;
    }

    @Test
    public void smsSendsTheOrderAndKeepsSuggestions() {
        OrderActivity activity = order("Podgorica", "Budva", 40);
        assertEquals("From: Podgorica\nTo: Budva", ((TextView) activity.findViewById(R.id.routeTextView)).getText().toString());
        // 40 comes out as 40.00 through the "#.00" pattern.
        assertEquals("Price: 40.00\u20ac", ((TextView) activity.findViewById(R.id.priceTextView)).getText().toString());
        click(activity, R.id.smsButton);
        fill("Ana", "Njegoseva 1");

        Intent sms = nextStarted(activity);
        // SMS goes to the sms: URI of the stored number, with the text in sms_body: the route,
        // then the name and address lines.
        assertEquals("sms:+15550100000", sms.getDataString());
        assertEquals("From: Podgorica\nTo: Budva\nName: Ana\nAddress: Njegoseva 1", sms.getStringExtra("sms_body"));

        // A fresh send dialog offers the values just sent as its first suggestions, so sending
        // stores them for later orders.
        new CustomDialogs(activity, new DisplayMetrics()).showSendDialog("SMS", "Podgorica", "Kotor");
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = dialog.findViewById(R.id.nameACTextView);
        AutoCompleteTextView address = dialog.findViewById(R.id.addressACTextView);
        assertEquals("Ana", name.getAdapter().getItem(0));
        assertEquals("Njegoseva 1", address.getAdapter().getItem(0));
    }

    @Test
    public void airportOriginNeedsNoAddress() {
        OrderActivity activity = order("Airport Podgorica", "Kotor", 52.5);
        click(activity, R.id.emailButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // From the airport, the address field and its label are gone, and an empty address is
        // accepted.
        assertEquals(View.GONE, dialog.findViewById(R.id.addressACTextView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.addressTextView).getVisibility());
        fill("Ana", "");

        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@company.example", mail.getData().getSchemeSpecificPart());
        // The text keeps the newline after the name line but has no address line.
        assertEquals("From: Airport Podgorica\nTo: Kotor\nName: Ana\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyFieldsSendNothing() {
        OrderActivity activity = order("Podgorica", "Budva", 40);
        click(activity, R.id.smsButton);
        // An empty name, or an empty address for a street origin, leaves the dialog open and
        // starts nothing.
        assertTrue(fill("", "Njegoseva 1").isShowing());
        assertTrue(fill("Ana", "").isShowing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void viberOffersServiceContactFirst() {
        OrderActivity activity = order("Podgorica", "Budva", 40);
        // No contact cursor is registered, so the number isn't found and Viber first asks to add
        // it. Yes writes the four contact operations.
        click(activity, R.id.viberButton);
        click(ShadowDialog.getLatestDialog(), R.id.yesButtonYesNoView);
        assertEquals(4, shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The send dialog follows at once, with contactSendViewTextView visible in messenger mode.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.contactSendViewTextView).getVisibility());
        fill("Ana", "Njegoseva 1");
        Intent viber = nextStarted(activity);
        // The Viber intent is bound to its package and carries the same four-line text as the SMS.
        assertEquals("com.viber.voip", viber.getPackage());
        assertEquals("From: Podgorica\nTo: Budva\nName: Ana\nAddress: Njegoseva 1", viber.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backRestoresMainSpinnersAndPrice() {
        OrderActivity activity = order("Airport Podgorica", "Kotor", 52.5);
        activity.onBackPressed();
        Intent back = nextStarted(activity);
        // OrderActivity finishes and hands MainActivity the route through extras.
        assertTrue(activity.isFinishing());

        MainActivity main = MainActivityTest.launch("en-us", back);
        assertEquals("Airport Podgorica", ((Spinner) main.findViewById(R.id.fromSpinner)).getSelectedItem());
        Spinner to = main.findViewById(R.id.toSpinner);
        assertEquals("Kotor", to.getSelectedItem());
        // The restored destinations exclude the origin, and the airport-to-Kotor price shows again
        // without any further selection.
        assertEquals("[Podgorica, Budva, Kotor, Bar, Herceg Novi, Ulcinj]", items(to).toString());
        assertEquals("Price: 52.50\u20ac", price(main));
    }
}
