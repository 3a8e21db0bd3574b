/*
 * Builds and shows the app's popup dialogs for an Android activity: a form that composes a trip
 * message and hands it to SMS, email or a messenger app, plain message boxes, a contact info box,
 * and prompts that save the stored phone number and email as a phone contact. Every show method
 * creates a new translucent Dialog, stores it in the shared dialog field, wires button listeners
 * that dismiss that field, then sizes the window to nine tenths of the screen width before showing
 * it. Shared preferences supply the recipient number and email and persist the name and address
 * suggestions, which the constructor loads into memory and the send form appends to. The context
 * passed in is cast to Activity to start intents, so it must be an Activity.
 */
package me.melrelor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.IOException;
import java.util.ArrayList;

import me.melrelor.R;
import me.melrelor.Serializer.ObjectSerializer;
import me.melrelor.activities.MainActivity;

public class CustomDialogs {

    private static final String EMAIL_FIELD = "email";
    private static final String NAMES_FIELD = "names";
    private static final String ADDRESSES_FIELD = "addresses";
    private static final String MY_PREFS_NAME = "MelreLorPrefs";
    private static final String CONTACT_FORM_FIELD = "contactForm";
    private static final String PHONE_NUMBER_IM_FIELD = "phoneNumberIm";
    /**
     * One editor is created once and reused by every method; each commit writes all changes queued
     * on it so far, synchronously.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    /**
     * Replaced by every show method, and listeners read this field when clicked rather than the
     * dialog they were built with, so a click dismisses whichever dialog was shown last; handlers
     * that open a second dialog therefore dismiss before showing it.
     */
    public Dialog dialog;
    Context context;
    DisplayMetrics displaymetrics;

    /**
     * Suggestion lists for the send form, kept in memory and written back whole as one serialized
     * string whenever a new entry is added.
     */
    private ArrayList<String> namesList;
    private ArrayList<String> addressesList;

    /**
     * displaymetrics is used only for dialog widths; the send form's vertical offset comes from
     * the context's own display metrics instead.
     */
    public CustomDialogs(Context context, DisplayMetrics displaymetrics) {
        this.context = context;
        this.displaymetrics = displaymetrics;
        this.pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();

        // Each list is stored as a single serialized string; a missing key means nothing was saved
        // yet, so an empty list is started.
        String names = pref.getString(NAMES_FIELD, null);
        if (names != null) {
            try {
                namesList = (ArrayList<String>) ObjectSerializer.deserialize(names);
            } catch (IOException e) {
            }
        } else {
            this.namesList = new ArrayList<String>();
        }

        String addresses = pref.getString(ADDRESSES_FIELD, null);
        if (addresses != null) {
            try {
                addressesList = (ArrayList<String>) ObjectSerializer.deserialize(addresses);
            } catch (IOException e) {
            }
        } else {
            this.addressesList = new ArrayList<String>();
        }


    }

    /**
     * type selects the channel (SMS, EMAIL, VIBER or WHATSAPP) and from and to are the route
     * endpoints printed in the message; any other type still validates and saves suggestions but
     * sends nothing and leaves the form open.
     */
    public void showSendDialog(final String type, final String from, final String to) {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.send_view);
        dialog.setCanceledOnTouchOutside(true);

        final AutoCompleteTextView nameACTextView = dialog.findViewById(R.id.nameACTextView);
        // The adapter gets a snapshot array of the names, so entries added later appear only when
        // the form is next built.
        ArrayAdapter<String> adapterNames = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, namesList.toArray(new String[namesList.size()]));
        nameACTextView.setAdapter(adapterNames);

        final AutoCompleteTextView addressACTextView = dialog.findViewById(R.id.addressACTextView);
        // Either airport spelling as the origin needs no pickup address, so the address field and
        // its label are hidden and the address stays empty through the whole send path.
        if (from.equals("Airport Podgorica") || from.equals("Aerodrom Podgorica")) {
            addressACTextView.setVisibility(View.GONE);
            dialog.findViewById(R.id.addressTextView).setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapterAddress = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, addressesList.toArray(new String[addressesList.size()]));
            addressACTextView.setAdapter(adapterAddress);
        }

        // Both messenger types show which stored contact the message goes to. The lookup gives
        // null when the number matches no contact on the phone, and the number is shown instead.
        if (type.equals("VIBER") || type.equals("WHATSAPP")) {
            String numberIm = pref.getString(PHONE_NUMBER_IM_FIELD, null);
            String contactName = getContactName(numberIm);
            if (contactName == null) contactName = numberIm;

            TextView contactTextView = dialog.findViewById(R.id.contactSendViewTextView);
            contactTextView.setText(context.getString(R.string.viber_contact) + " " + contactName + "\n" + context.getString(R.string.contact_tip));
            // For WHATSAPP this second setText replaces the label set just above, so only the
            // label text differs between the two messenger types.
            if (type.equals("WHATSAPP")) {
                contactTextView.setText(context.getString(R.string.whatsapp_contact) + " " + contactName + "\n" + context.getString(R.string.contact_tip));
            }
            contactTextView.setVisibility(View.VISIBLE);

        }

        final Button okButton = dialog.findViewById(R.id.sendButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = nameACTextView.getText().toString();
                String address = "";
                if (!from.equals("Airport Podgorica") && !from.equals("Aerodrom Podgorica")) {
                    address = addressACTextView.getText().toString();
                }

                // Only the first missing field shakes: an empty name is reported before an empty
                // address, and nothing is saved or sent until both checks pass.
                if (name.equals("")) {
                    YoYo.with(Techniques.Shake).duration(500).playOn(nameACTextView);
                } else if (address.equals("") && !from.equals("Airport Podgorica") && !from.equals("Aerodrom Podgorica")) {
                    YoYo.with(Techniques.Shake).duration(500).playOn(addressACTextView);
                } else {

                    // contains keeps exact duplicates out, so "X" and "x" are stored as separate
                    // entries; commit finishes writing before any intent leaves the app.
                    if (!namesList.contains(name)) {
                        namesList.add(name);
                        try {
                            editor.putString(NAMES_FIELD, ObjectSerializer.serialize(namesList));
                            editor.commit();
                        } catch (IOException e) {
                        }
                    }

                    if (!addressesList.contains(address)) {
                        addressesList.add(address);
                        try {
                            editor.putString(ADDRESSES_FIELD, ObjectSerializer.serialize(addressesList));
                            editor.commit();
                        } catch (IOException e) {
                        }
                    }

                    // With from A, to B, name C and address D the text is four lines, "<from> A",
                    // "<to> B", "<name> C", "<address> D", each label a string resource followed
                    // by a space; the address line has no trailing newline and is dropped for an
                    // airport origin.
                    String fromLine = context.getString(R.string.from) + " " + from + "\n";
                    String toLine = context.getString(R.string.to) + " " + to + "\n";
                    String nameLine = context.getString(R.string.name) + " " + name + "\n";
                    String addressLine = context.getString(R.string.address) + " " + address;
                    String textToSend = fromLine + toLine + nameLine;
                    if (!from.equals("Airport Podgorica") && !from.equals("Aerodrom Podgorica")) {
                        textToSend = fromLine + toLine + nameLine + addressLine;
                    }

                    // The type checks are separate ifs, but one type string equals at most one of
                    // them, so at most one intent starts; each branch dismisses the form first so
                    // it is gone when the other app takes over.
                    if (type.equals("SMS")) {
                        dialog.dismiss();
                        // The recipient comes from the stored number; with none stored the sms:
                        // URI carries no recipient and the user picks one in the messaging app.
                        // The body travels in the sms_body extra.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + pref.getString(PHONE_NUMBER_IM_FIELD, "")));
                        intent.putExtra("sms_body", textToSend);
                        ((Activity) context).startActivity(intent);
                    }

                    if (type.equals("EMAIL")) {
                        dialog.dismiss();

                        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; a
                        // missing stored email leaves the address empty, and the subject ends with
                        // the entered name.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", pref.getString(EMAIL_FIELD, ""), null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MelreLor aplikacija - " + name);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        ((Activity) context).startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_via)));
                    }

                    if (type.equals("VIBER")) {
                        dialog.dismiss();

                        // Fixing the package opens that messenger directly without a chooser; if
                        // the package is not installed, startActivity finds no match and throws
                        // ActivityNotFoundException.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setPackage("com.viber.voip");
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, textToSend);
                        ((Activity) context).startActivity(i);
                    }

                    // Unlike the branch above, this intent is wrapped in a chooser titled "Share
                    // with", which with the package fixed can offer only that app.
                    if (type.equals("WHATSAPP")) {
                        dialog.dismiss();
                        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                        whatsappIntent.setType("text/plain");
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        ((Activity) context).startActivity(Intent.createChooser(whatsappIntent,
                                "Share with"));
                    }

                }
            }
        });


        // The form sits at the top, pushed down one eighth of the screen height: a 1920 px tall
        // screen gives y = 240. ADJUST_PAN shifts the window instead of resizing it when the
        // keyboard opens.
        int height = context.getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // copyFrom starts from the window's current attributes so only the fields set below
        // change.
        lp.copyFrom(window.getAttributes());
        lp.gravity = Gravity.TOP;
        lp.y = height / 8;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Integer math divides first: widthPixels 1080 gives 108 * 9 = 972, and 1085 also gives
        // 972, so the result is at most 90% with the remainder dropped.
        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * gravity aligns the message text inside its view (for example Gravity.LEFT), not the dialog
     * on screen; the box closes on OK or a touch outside it.
     */
    public void showOkDialog(String message, int gravity) {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        dialog.setContentView(R.layout.ok_view);
        dialog.setCanceledOnTouchOutside(true);
        Button okButton = dialog.findViewById(R.id.okButtonViewOk);
        TextView messageTextView = dialog.findViewById(R.id.messageTextViewOkView);

        messageTextView.setGravity(gravity);
        messageTextView.setText(message);
        // ScrollingMovementMethod lets a message longer than the view scroll inside it instead of
        // being cut off.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Contact box whose call and email buttons use the stored number and email; each button closes
     * the box before acting.
     */
    public void showInfoDialog() {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.info_view);
        dialog.setCanceledOnTouchOutside(true);

        Button callButton = dialog.findViewById(R.id.callButtonInfoView);
        Button emailButton = dialog.findViewById(R.id.emailButtonInfoView);
        TextView messageTextView = dialog.findViewById(R.id.messageTextViewInfoView);
        messageTextView.setMovementMethod(new ScrollingMovementMethod());

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first matters: showOkDialog below replaces the dialog field, and the
                // fallback box must not be the one closed.
                dialog.dismiss();
                // Dialing is offered only when the SIM is ready; otherwise the no-telephone
                // message is shown left-aligned in a plain box.
                if (isTelephonyEnabled()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + pref.getString(PHONE_NUMBER_IM_FIELD, "")));
                    ((Activity) context).startActivity(intent);
                } else {
                    showOkDialog(context.getString(R.string.no_telephone), Gravity.LEFT);
                }

            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens a blank email to the stored address through a chooser; with no stored
                // email the mailto address is empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", pref.getString(EMAIL_FIELD, ""), null));
                ((Activity) context).startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_via)));
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * setCancelable(false) blocks both the back key and outside touches, so OK is the only exit,
     * and it always leaves this activity.
     */
    public void showContactExistsDialog(String message, final Activity activity) {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        dialog.setContentView(R.layout.ok_view);
        dialog.setCancelable(false);
        Button okButton = dialog.findViewById(R.id.okButtonViewOk);
        TextView messageTextView = dialog.findViewById(R.id.messageTextViewOkView);
        messageTextView.setText(message);
        messageTextView.setMovementMethod(new ScrollingMovementMethod());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flag is committed synchronously, so it is saved before MainActivity starts;
                // finishing the current activity afterwards keeps back from returning to it.
                editor.putInt(CONTACT_FORM_FIELD, 1);
                editor.commit();
                Intent mainActivity = new Intent(activity, MainActivity.class);
                ((Activity) context).startActivity(mainActivity);
                ((Activity) context).finish();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Both buttons end the same way (flag set to 1, MainActivity started, this activity finished);
     * only yes first saves the contact under the name as edited in the field.
     */
    public void showAddContactDialog(String contactName, final Activity activity) {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.add_contact_view);
        // The back key or an outside touch closes the dialog without setting the flag or leaving
        // the activity.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Button yesButton = dialog.findViewById(R.id.yesButtonYesNoView);
        Button noButton = dialog.findViewById(R.id.noButtonYesNoView);
        final EditText contactNameEditText = dialog.findViewById(R.id.contactNameEditText);
        contactNameEditText.setText(contactName);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addContact(contactNameEditText.getText().toString());
                editor.putInt(CONTACT_FORM_FIELD, 1);
                editor.commit();
                Intent mainActivity = new Intent(activity, MainActivity.class);
                ((Activity) context).startActivity(mainActivity);
                ((Activity) context).finish();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.putInt(CONTACT_FORM_FIELD, 1);
                editor.commit();
                Intent mainActivity = new Intent(activity, MainActivity.class);
                ((Activity) context).startActivity(mainActivity);
                ((Activity) context).finish();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        // No height is set here, so the height copied from the window's attributes stays as it
        // was.
        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * yes saves the contact and then opens the send form as VIBER for the same route, where
     * getContactName can now find the saved name for the label; no only closes the prompt.
     */
    public void showAddContactDialogFromOrder(String contactName, final String from, final String to) {
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.add_contact_view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Button yesButton = dialog.findViewById(R.id.yesButtonYesNoView);
        Button noButton = dialog.findViewById(R.id.noButtonYesNoView);
        final EditText contactNameEditText = dialog.findViewById(R.id.contactNameEditText);
        contactNameEditText.setText(contactName);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before showSendDialog, which replaces the dialog field with the send
                // form.
                dialog.dismiss();
                addContact(contactNameEditText.getText().toString());
                showSendDialog("VIBER", from, to);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = displaymetrics.widthPixels / 10 * 9;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Builds one batch: a raw contact insert followed by data rows for the name, the stored mobile
     * number and the stored work email, each row only when its value is not null.
     */
    private void addContact(String name) {
        String mobileNumberIm = pref.getString(PHONE_NUMBER_IM_FIELD, null);
        String email = pref.getString(EMAIL_FIELD, null);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Null account type and name create a raw contact not tied to any sync account. This
        // insert must stay first, because every row below takes its new id through back reference
        // index 0.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            name).build());
        }
        if (mobileNumberIm != null) {
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumberIm)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        // Any exception from the batch is caught here and not reported, so the calling dialogs go
        // on the same way whether or not the contact was written.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {

        }
    }

    /**
     * Looks the number up in the contacts phone lookup table and returns the display name of the
     * first matching row, or null when nothing matches or the query returns no cursor.
     */
    public String getContactName(String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        // Uri.encode escapes characters such as "+" and spaces so the whole number forms one path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        String contactName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            // The cursor is closed whether or not a row was found.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactName;
    }

    /**
     * Telephony counts as usable only when the SIM reports SIM_STATE_READY; an absent, locked or
     * still loading SIM, or no telephony service, gives false.
     */
    private boolean isTelephonyEnabled() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        return false;
    }
}
