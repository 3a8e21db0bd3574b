/*
 * Robolectric tests for MainActivity's route picker. Choosing an origin removes it from the
 * destinations, and a price appears only once both ends are set, formatted for the chosen
 * language. Further tests cover the order button, the info dialog's call and e-mail actions, and
 * the change-language button. Preferences are seeded directly so MainActivity starts without the
 * chooser, and the static helpers are reused by OrderActivityTest.
 */
package me.melrelor.activities;

import static me.melrelor.activities.LanguageChooserActivityTest.click;
import static me.melrelor.activities.LanguageChooserActivityTest.nextStarted;
import static me.melrelor.activities.LanguageChooserActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.melrelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes the three values the chooser would have stored: language, service number and e-mail.
     */
    static void seed(String language) {
        prefs().edit().putString("language", language).putString("phoneNumberIm", "+15550100000")
                .putString("email", "contact@company.example").commit();
    }

    static MainActivity launch(String language, Intent intent) {
        seed(language);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A further idle lets work posted during setup, such as spinner selection callbacks, run
        // before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void select(Spinner spinner, String item) {
        // The item must be in the adapter, since indexOf gives -1 otherwise. Idling afterwards
        // delivers the selection callback that updates destinations and price.
        spinner.setSelection(items(spinner).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the adapter's display strings in order, so assertions compare exactly what the
     * spinner shows.
     */
    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * Null stands for a hidden price view, which lets tests tell "no price" apart from any text.
     */
    static String price(MainActivity activity) {
        TextView price = activity.findViewById(R.id.priceTextView);
        return price.getVisibility() == View.VISIBLE ? price.getText().toString() : null;
    }

    @Test
    public void pickedPairShowsItsPrice() {
        MainActivity activity = launch("en-us", new Intent());
        Spinner from = activity.findViewById(R.id.fromSpinner);
        Spinner to = activity.findViewById(R.id.toSpinner);
        select(from, "Airport Podgorica");
        // The chosen origin is gone from the destinations, and with no destination set no price
        // shows yet.
        assertFalse(items(to).contains("Airport Podgorica"));
        assertNull(price(activity));

        // Once a destination is set the price appears: airport to Podgorica is 12.50.
        select(to, "Podgorica");
        assertEquals("Price: 12.50\u20ac", price(activity));
        // The fare depends on the origin, not only the destination: from the airport Kotor costs
        // 52.50, and from Podgorica below it costs 55.00.
        select(to, "Kotor");
        assertEquals("Price: 52.50\u20ac", price(activity));
        // Changing the origin keeps the chosen destination selected while the new origin leaves
        // the destination list.
        select(from, "Podgorica");
        assertEquals("Kotor", to.getSelectedItem());
        assertFalse(items(to).contains("Podgorica"));
        assertEquals("Price: 55.00\u20ac", price(activity));
    }

    @Test
    public void changedOriginSwapsOnlyItselfInDestinations() {
        MainActivity activity = launch("en-us", new Intent());
        activity.fromCities.add("Budva"); // a sheet with a third origin column
        Spinner from = activity.findViewById(R.id.fromSpinner);
        Spinner to = activity.findViewById(R.id.toSpinner);
        select(from, "Podgorica");
        select(to, "Kotor");
        select(from, "Budva");
        assertEquals("Kotor", to.getSelectedItem());
        // Only Budva leaves the list and Podgorica comes back, while Kotor keeps its selection.
        assertEquals("[Podgorica, Airport Podgorica, Kotor, Bar, Herceg Novi, Ulcinj]", items(to).toString());
    }

    @Test
    public void chooserButtonsReloadMainInTheirLanguage() {
        // contactForm 1 lets each language button go straight to MainActivity without the contact
        // dialog.
        prefs().edit().putInt("contactForm", 1).commit();
        // Each row holds a language button, the origin and destination as labelled in that
        // language, and the expected price text. The same 37.50 fare shows with a comma in two
        // rows, and Budva is relabelled in the last.
        Object[][] expected = {{R.id.mneLanguageButton, "Aerodrom Podgorica", "Budva", "Cijena: 37,50\u20ac"},
                {R.id.enLanguageButton, "Airport Podgorica", "Budva", "Price: 37.50\u20ac"},
                {R.id.ruLanguageButton, "Airport Podgorica", "Будва", "Цена: 37,50\u20ac"}};
        for (Object[] language : expected) {
            LanguageChooserActivity chooser = Robolectric.buildActivity(LanguageChooserActivity.class,
                    new Intent().putExtra("mainActivity", true)).setup().get();
            click(chooser, (Integer) language[0]);
            // MainActivity is built from the intent the chooser started, so it receives whatever
            // extras the chooser passed.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, nextStarted(chooser)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Spinner from = activity.findViewById(R.id.fromSpinner);
            // There are three origins in every language.
            assertEquals(3, from.getAdapter().getCount());
            select(from, (String) language[1]);
            select((Spinner) activity.findViewById(R.id.toSpinner), (String) language[2]);
            assertEquals(language[3], price(activity));
        }
    }

    @Test
    public void orderTypeNeedsFullPair() {
        MainActivity activity = launch("en-us", new Intent());
        // With no origin, and then with only an origin, the button starts nothing.
        click(activity, R.id.typeOfCallButton);
        assertNull(nextStarted(activity));
        select((Spinner) activity.findViewById(R.id.fromSpinner), "Podgorica");
        click(activity, R.id.typeOfCallButton);
        assertNull(nextStarted(activity));

        select((Spinner) activity.findViewById(R.id.toSpinner), "Bar");
        click(activity, R.id.typeOfCallButton);
        // A full pair starts OrderActivity with both names and the 40.0 fare as a double, which
        // are the extras OrderActivity reads, and MainActivity finishes.
        Intent order = nextStarted(activity);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("Podgorica", order.getStringExtra("from"));
        assertEquals("Bar", order.getStringExtra("to"));
        assertEquals(40.0, order.getDoubleExtra("price", 0), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoCallsOrMailsTheService() {
        MainActivity activity = launch("en-us", new Intent());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM state decides the call path. READY starts ACTION_DIAL with the stored number, which
        // opens the dialer without placing the call.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        click(activity, R.id.infoButton);
        click(ShadowDialog.getLatestDialog(), R.id.callButtonInfoView);
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100000", dial.getDataString());

        // Without a SIM no intent starts, and an OK dialog shows the reason instead.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        click(activity, R.id.infoButton);
        click(ShadowDialog.getLatestDialog(), R.id.callButtonInfoView);
        assertNull(nextStarted(activity));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.messageTextViewOkView);
        assertEquals("This device cannot make calls.", message.getText().toString());

        click(activity, R.id.infoButton);
        click(ShadowDialog.getLatestDialog(), R.id.emailButtonInfoView);
        // The started intent wraps the SENDTO intent in EXTRA_INTENT. The part of the mailto URI
        // after the scheme is the stored address.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@company.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void changeLanguageOpensChooser() {
        MainActivity activity = launch("ru", new Intent());
        View button = activity.findViewById(R.id.changeLanguageButton);
        // The button background is chosen per language, and "ru" selects the ru_ drawable
        // selector.
        assertEquals(R.drawable.ru_cl_button_resource_selector, shadowOf(button.getBackground()).getCreatedFromResId());
        click(activity, R.id.changeLanguageButton);
        Intent chooser = nextStarted(activity);
        assertEquals(LanguageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The mainActivity flag is what keeps the chooser open on arrival, as
        // backFromChooserOpenedByMainReturnsToMain checks.
        assertTrue(chooser.getBooleanExtra("mainActivity", false));
        assertTrue(activity.isFinishing());
    }
}
