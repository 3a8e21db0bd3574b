/*
 * Order screen that shows the route and price it receives as intent extras and connects four send
 * buttons to the shared CustomDialogs helper. Viber and WhatsApp first look up the stored service
 * number among contacts and offer to add it when no name is found. SMS and e-mail go straight to
 * the send dialog. Back starts MainActivity again with the route extras and finishes this screen.
 */
package me.melrelor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

import me.melrelor.R;
import me.melrelor.dialogs.CustomDialogs;

/**
 * Shows the route and price chosen in MainActivity and sends the order by SMS, e-mail, Viber or
 * WhatsApp through the send dialog.
 */
public class OrderActivity extends Activity {

    /**
     * The same preferences file the tests open through prefs(). The IM key holds the service
     * number that the messenger path looks up.
     */
    private static final String MY_PREFS_NAME = "MelreLorPrefs";
    private static final String PHONE_NUMBER_IM_FIELD = "phoneNumberIm";
    private SharedPreferences pref;
    private CustomDialogs customDialogs;
    private DisplayMetrics displaymetrics;
    private String from;
    private String to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);

        // Fixed to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pref = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // CustomDialogs is given the measured metrics, so the display must be read before the
        // helper is built.
        customDialogs = new CustomDialogs(this, displaymetrics);

        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");
        // Missing from/to extras stay null, and a missing price shows as 0. The "#.00" pattern
        // always prints two decimals, so 40 reads 40.00, 52.5 reads 52.50 and 0 reads .00, using
        // the default locale's separator.
        double price = getIntent().getDoubleExtra("price", 0);

        ((TextView) findViewById(R.id.routeTextView)).setText(getString(R.string.from) + " " + from + "\n" + getString(R.string.to) + " " + to);
        ((TextView) findViewById(R.id.priceTextView)).setText(getString(R.string.price) + " " + new DecimalFormat("#.00").format(price) + "\u20ac");

        // These type strings are passed on as the dialog's send mode and are also compared
        // literally in initSendButton.
        initSendButton(R.id.smsButton, "SMS");
        initSendButton(R.id.emailButton, "EMAIL");
        initSendButton(R.id.viberButton, "VIBER");
        initSendButton(R.id.whatsappButton, "WHATSAPP");
    }

    private void initSendButton(int buttonId, final String type) {
        Button button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The messengers send to a contact, so the service number is offered as one first.
                boolean messenger = type.equals("VIBER") || type.equals("WHATSAPP");
                // A null name means the lookup found no contact. The route goes to the add-contact
                // dialog so the order can continue after the contact step, which OrderActivityTest
                // shows.
                if (messenger && customDialogs.getContactName(pref.getString(PHONE_NUMBER_IM_FIELD, null)) == null) {
                    customDialogs.showAddContactDialogFromOrder("MelreLor", from, to);
                } else {
                    customDialogs.showSendDialog(type, from, to);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainActivity restores both spinners from these extras in initOnBack.
        Intent mainActivity = new Intent(OrderActivity.this, MainActivity.class);
        mainActivity.putExtra("from", from);
        mainActivity.putExtra("to", to);
        // MainActivity finishes when it opens this screen, so it has to be started again with the
        // route rather than reached through the back stack.
        startActivity(mainActivity);
        finish();
    }
}
