/*
 * Lets the user pick one of three interface languages, saves the choice in private shared
 * preferences and applies it as the process locale. On creation, a stored language skips the
 * chooser and opens MainActivity, unless the launch intent marks this screen as opened from
 * MainActivity. After a pick, a contactForm value of 0 makes the activity look up both stored
 * phone numbers in the device contacts. It then either shows an add-contact dialog, or writes a
 * new contact and reports the one that exists. Any other contactForm value goes straight to
 * MainActivity. All three buttons run the same flow and differ only in the language code.
 */
package me.melrelor.activities;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

import me.melrelor.R;
import me.melrelor.dialogs.CustomDialogs;

public class LanguageChooserActivity extends Activity
{	
	private Button mneLanguageButton,enLanguageButton,ruLanguageButton;
	
	private static final String MY_PREFS_NAME = "MelreLorPrefs";
	
	/**
	 * Index 0, 1 and 2 belong to the mne, en and ru buttons in that order; each code goes
	 * unchanged to setLocale and is stored under the language key.
	 */
	private String[] languages = {"sr","en-us","ru"};
	/**
	 * One editor serves every write in this class, and each write is followed by commit(), so
	 * values are on disk before the next step reads them.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences pref;
	
	private CustomDialogs customDialogs;
	private DisplayMetrics displaymetrics;
	
	private static final String CONTACT_FORM_FIELD = "contactForm";
	private static final String PHONE_NUMBER_IM_FIELD = "phoneNumberIm";
	private static final String PHONE_NUMBER_FIELD = "phoneNumber";
	private static final String LANGUAGE_FIELD = "language";
	private static final String EMAIL_FIELD = "email";
	
	/**
	 * Both defaults are written only while the stored value is empty or missing, so values stored
	 * later are kept across launches.
	 */
	private static final String PHONE_NUMBER_IM = "+15550100000";
	private static final String EMAIL = "contact@company.example";
	
	/**
	 * Read from the "mainActivity" boolean extra. It decides whether a stored language forwards
	 * straight to MainActivity and whether back returns there.
	 */
	private boolean fromMainActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.langauage_chooser_activity);
        
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		pref = getApplicationContext().getSharedPreferences
				(MY_PREFS_NAME, MODE_PRIVATE);
		
		editor = pref.edit();
		
		displaymetrics = new DisplayMetrics();
		// The metrics must be filled before CustomDialogs is built, because the dialogs receive
		// this object.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		customDialogs = new CustomDialogs(this, displaymetrics);
		
		try
		{
			// Getting extras with no extras present throws, and the catch leaves fromMainActivity
			// false. A plain launch therefore counts as not coming from MainActivity.
			fromMainActivity = this.getIntent().getExtras().getBoolean("mainActivity");
		}
		catch(Exception e)
		{
			fromMainActivity = false;
		}
		
		// The empty-string default marks that no language has been chosen yet.
		String language = pref.getString(LANGUAGE_FIELD, "");
		
		// Example: "ru" is stored and the launch is plain, so the locale is set and MainActivity
		// starts. With mainActivity=true the chooser stays visible so the language can be changed.
		if(!language.equals("") && !fromMainActivity)
		{
			setLocale(language);
			
			Intent mainActivity = new Intent(LanguageChooserActivity.this, MainActivity.class);
			startActivity(mainActivity);
			// finish() does not end onCreate, so the defaults and button setup below still run
			// before the activity closes.
			finish();
		}
		
		if(pref.getString(PHONE_NUMBER_IM_FIELD, "").equals(""))
		{
			editor.putString(PHONE_NUMBER_IM_FIELD, PHONE_NUMBER_IM);
			editor.commit();
		}
		
		if(pref.getString(EMAIL_FIELD, "").equals(""))
		{
			editor.putString(EMAIL_FIELD, EMAIL);
			editor.commit();
		}
		
        initMneLanguageButton();
        initEnLanguageButton();
        initRuLanguageButton();
	}
	
	private void initMneLanguageButton()
	{
        mneLanguageButton = findViewById(R.id.mneLanguageButton);
        
        mneLanguageButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	setLocale(languages[0]);
                
                // A value of 0, which is also the default when the key is absent, selects the
                // contact-check path.
                if(pref.getInt(CONTACT_FORM_FIELD, 0) == 0)
                {
                	// PHONE_NUMBER has no default here and may be null; getContactName receives it
                	// as is.
                	String mobileNumber = pref.getString(PHONE_NUMBER_FIELD, null);
                	String mobileNumberIm = pref.getString(PHONE_NUMBER_IM_FIELD, null);
                	
                	String name = getContactName(mobileNumber);
                	String nameIm = getContactName(mobileNumberIm);
                	
                	// Neither stored number matches a device contact.
                	if(name == null && nameIm == null)
                	{
                		customDialogs.showAddContactDialog("MelreLor", LanguageChooserActivity.this);
                	}
                	else
                	{
                		String contactName = "";
                		
                		// Trace: name found and nameIm null creates a contact with name and the Im
                		// number, shown as name. Name null and nameIm found creates one with
                		// nameIm and the user's number. When both are found, nothing is written;
                		// contactName stays "" and is replaced by nameIm below.
                		if(nameIm == null)
                		{
                			addContact(name, mobileNumberIm);
                			contactName = name;
                		}
                		
                		if(name == null)
                		{
                			addContact(nameIm, mobileNumber);
                			contactName = nameIm;
                		}
                		
                		if(contactName.equals(""))
                		{
                			contactName = nameIm;
                		}
                		
                		// The message always shows the stored Im number, whichever contact name
                		// was chosen.
                		customDialogs.showContactExistsDialog(getString(R.string.contact_exists_message) + " " 
                				+ contactName + "\n" + getString(R.string.contact_number) + " " 
                				+ pref.getString(PHONE_NUMBER_IM_FIELD, ""),
                				LanguageChooserActivity.this);
                	}
                }
                else
                {
                    Intent mainActivity = new Intent(LanguageChooserActivity.this, MainActivity.class);
                    startActivity(mainActivity);
                    finish();
                }
            }
        });
		
	}
	
	private void initEnLanguageButton()
	{
        enLanguageButton = findViewById(R.id.enLanguageButton);
        
        enLanguageButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Same flow as the first button, using languages[1].
            	setLocale(languages[1]);
            	
                if(pref.getInt(CONTACT_FORM_FIELD, 0) == 0)
                {
                	String mobileNumber = pref.getString(PHONE_NUMBER_FIELD, null);
                	String mobileNumberIm = pref.getString(PHONE_NUMBER_IM_FIELD, null);
                	
                	String name = getContactName(mobileNumber);
                	String nameIm = getContactName(mobileNumberIm);
                	
                	if(name == null && nameIm == null)
                	{
                		customDialogs.showAddContactDialog("MelreLor", LanguageChooserActivity.this);
                	}
                	else
                	{
                		String contactName = "";
                		
                		if(nameIm == null)
                		{
                			addContact(name, mobileNumberIm);
                			contactName = name;
                		}
                		
                		if(name == null)
                		{
                			addContact(nameIm, mobileNumber);
                			contactName = nameIm;
                		}
                		
                		if(contactName.equals(""))
                		{
                			contactName = nameIm;
                		}
                		
                		customDialogs.showContactExistsDialog(getString(R.string.contact_exists_message) + " " 
                				+ contactName + "\n" + getString(R.string.contact_number) + " " 
                				+ pref.getString(PHONE_NUMBER_IM_FIELD, ""),
                				LanguageChooserActivity.this);
                	}

                }
                else
                {
                    Intent mainActivity = new Intent(LanguageChooserActivity.this, MainActivity.class);
                    startActivity(mainActivity);
                    finish();
                }
            }
        });
		
	}
	
	private void initRuLanguageButton()
	{
        ruLanguageButton = findViewById(R.id.ruLanguageButton);
        
        ruLanguageButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Same flow as the first button, using languages[2].
            	setLocale(languages[2]);
                
                if(pref.getInt(CONTACT_FORM_FIELD, 0) == 0)
                {
                	String mobileNumber = pref.getString(PHONE_NUMBER_FIELD, null);
                	String mobileNumberIm = pref.getString(PHONE_NUMBER_IM_FIELD, null);
                	
                	String name = getContactName(mobileNumber);
                	String nameIm = getContactName(mobileNumberIm);
                	
                	if(name == null && nameIm == null)
                	{
                		customDialogs.showAddContactDialog("MelreLor", LanguageChooserActivity.this);
                	}
                	else
                	{
                		String contactName = "";
                		
                		if(nameIm == null)
                		{
                			addContact(name, mobileNumberIm);
                			contactName = name;
                		}
                		
                		if(name == null)
                		{
                			addContact(nameIm, mobileNumber);
                			contactName = nameIm;
                		}
                		
                		if(contactName.equals(""))
                		{
                			contactName = nameIm;
                		}
                		
                		customDialogs.showContactExistsDialog(getString(R.string.contact_exists_message) + " " 
                				+ contactName + "\n" + getString(R.string.contact_number) + " " 
                				+ pref.getString(PHONE_NUMBER_IM_FIELD, ""),
                				LanguageChooserActivity.this);
                	}
                }
                else
                {
                    Intent mainActivity = new Intent(LanguageChooserActivity.this, MainActivity.class);
                    startActivity(mainActivity);
                    finish();
                }
            }
        });
	}
	
	/**
	 * The warning is suppressed because Configuration.locale and Resources.updateConfiguration are
	 * deprecated APIs.
	 */
	@SuppressWarnings("deprecation")
	private void setLocale(String lang)
	{
		Locale myLocale = new Locale(lang);
		
		// Setting the JVM default as well makes Locale-dependent formatting in the process follow
		// the chosen language, not only resource lookup.
		Locale.setDefault(myLocale);
		// The fresh Configuration carries only the locale. Passing null metrics to
		// updateConfiguration leaves the current display metrics in place.
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config, null);

		// The saved code is what onCreate reads on later launches to skip the chooser.
		editor.putString(LANGUAGE_FIELD, lang);
		editor.commit();
	}
	
	/**
	 * Builds one batch: the raw contact insert sits at index 0, and each data row points back to
	 * it. Because of this order, the name, phone and email all attach to the newly created
	 * contact.
	 */
	private void addContact(String name, String phone) 
	{     
		String email = pref.getString(EMAIL_FIELD, null);
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Null account type and name create a local contact that is not bound to any sync account.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// A null name, phone or stored email skips only that data row; the raw contact itself is
		// still inserted.
		if(name != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
			.withValue(StructuredName.DISPLAY_NAME, name).build());
		}

		if(phone != null)
		{
			// The number is stored with the mobile type, whichever of the two stored numbers is
			// passed.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
			.withValue(ContactsContract.Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
			.withValue(Phone.NUMBER, phone)
			.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}

		if(email != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
					.withValue(ContactsContract.Data.MIMETYPE,Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, email)
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		}

		// applyBatch sends the whole list to the contacts provider in one call, with
		// back-references resolved in list order.
		try
		{
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch(Exception e) 
		{
			
		}
	}
	
	/**
	 * Returns the display name of the first contact whose number matches phoneNumber, or null when
	 * the provider returns no cursor or no rows.
	 */
	private String getContactName(String phoneNumber)
	{
		String contactName = null;
		
		ContentResolver cr = getContentResolver();

		// Uri.encode escapes characters such as '+' so that the whole number stays one path
		// segment of the lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(phoneNumber));

		Cursor cursor = cr.query(uri, 
		new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		
		if(cursor!=null)
		{
			// Only the first matching row is used, so a number shared by several contacts yields
			// whichever row the provider lists first.
			if(cursor.moveToFirst()) 
			{
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			
			if (cursor != null && !cursor.isClosed()) 
			{
		        cursor.close();
		    }
		}
		
		return contactName;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		
		// Back reopens MainActivity only when the chooser was opened from it; after a plain
		// launch, back simply closes this screen.
		if(fromMainActivity)
		{
			Intent mainActivity = new Intent(LanguageChooserActivity.this, MainActivity.class);
			startActivity(mainActivity);
		}
		
		finish();
	}
}
