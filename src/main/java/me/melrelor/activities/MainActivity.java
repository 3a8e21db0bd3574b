/*
 * Lets the user pick an origin and a destination city from two spinners, looks up a fare in a
 * price table read from a spreadsheet asset chosen by the stored language, and passes the choice
 * on to an order screen. onCreate loads the city lists and price matrix first, then wires the
 * buttons and spinners, then restores an earlier selection from intent extras. Both city lists and
 * both spinners start with a placeholder entry at index 0 that is removed once a real city is
 * chosen, so positions are shifted by one in several places. The destination spinner is blocked by
 * a touch listener until an origin is picked, and its contents are rebuilt from the origin each
 * time it changes.
 */
package me.melrelor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import me.melrelor.R;
import me.melrelor.dialogs.CustomDialogs;

public class MainActivity extends Activity {

    private Button changeLanguageButton;
    private static final String MY_PREFS_NAME = "MelreLorPrefs";
    private static final String LANGUAGE_FIELD = "language";
    private SharedPreferences pref;
    private CustomDialogs customDialogs;
    private Context context;
    private DecimalFormat df;
    /**
     * True until the origin spinner's first selection callback, which is skipped so the initial
     * automatic selection does not rebuild lists or compute a price.
     */
    private boolean initialization = true;
    private DisplayMetrics displaymetrics;
    /**
     * Placeholder label shown at index 0 of both city lists until a real city is chosen; every
     * placeholder check compares against this string.
     */
    String chooseLocationString = "";
    /**
     * Fare for the current pair, set only by calculatePrice; it stays 0 until both cities are
     * real, and is what gets sent to the order screen.
     */
    private double price = 0;
    private TextView priceTextView;
    /**
     * Destination cities from the sheet's first column, with the placeholder at index 0, so city k
     * of the sheet sits at index k.
     */
    List<String> allCities;
    /**
     * Origin cities from the sheet's first row, also with the placeholder at index 0.
     */
    List<String> fromCities;
    /**
     * Indexed as prices[destination][origin], each index one less than the city's position in
     * allCities and fromCities.
     */
    double[][] prices;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    /**
     * Index 1 and 2 select the English and Russian button backgrounds; any other stored value
     * keeps the layout's default background.
     */
    private String[] languages = {"sr", "en-us", "ru"};
    private Button typeOfCallButton;
    private Button infoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Portrait only, so the activity is not recreated by rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get Preferences
        pref = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        customDialogs = new CustomDialogs(this, displaymetrics);
        context = this;
        // Forces two decimals, so 12.5 shows as 12.50; a value below one has no leading digit, so
        // 0.5 shows as .50.
        df = new DecimalFormat("#.00");
        chooseLocationString = getString(R.string.choose_location);

        //Set price TextView initially hidden
        priceTextView = findViewById(R.id.priceTextView);
        // Stays hidden until calculatePrice has a real pair of cities.
        priceTextView.setVisibility(View.INVISIBLE);

        // Init allCities, fromCities, prices arrays
        initCitiesAndPrices();

        // Event Handlers
        initChangeLanguageButton();
        initInfoButton();
        initTypeOfCallButton();
        // Must run after initCitiesAndPrices because it builds its adapter from fromCities, and
        // before initOnBack, which reads both spinners.
        initFromSpinner();
        initToSpinner();
        initOnBack();
    }

    private void initOnBack() {
        // Both extras are needed; with either missing the screen opens in its initial, placeholder
        // state.
        String onBackFrom = getIntent().getStringExtra("from");
        String onBackTo = getIntent().getStringExtra("to");
        if (onBackFrom != null && onBackTo != null) {
            // Set item for from spinner
            List<String> fromSpinnerList = getSpinnerAdapterList(fromSpinner);
            // Drops the placeholder so the restored origin shows as a real choice; positions after
            // this refer to the list without it.
            fromSpinnerList.remove(chooseLocationString); // delete item choose location
            ArrayAdapter<String> citiesFromSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, fromSpinnerList.toArray(new String[fromSpinnerList.size()]));
            citiesFromSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            fromSpinner.setAdapter(citiesFromSpinnerAdapter); // set new adapter to spinner
            // returnItemPositionFromList gives -1 if the restored city is not in the list.
            fromSpinner.setSelection(returnItemPositionFromList(fromSpinnerList, onBackFrom)); // set position of city

            // Set item for to spinner
            setToSpinner(fromSpinner.getSelectedItem().toString()); // filter cities to spinner

            List<String> toSpinnerList = getSpinnerAdapterList(toSpinner);
            toSpinnerList.remove(chooseLocationString); // delete item choose location
            ArrayAdapter<String> citiesToSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, toSpinnerList.toArray(new String[toSpinnerList.size()]));
            citiesToSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            toSpinner.setAdapter(citiesToSpinnerAdapter); // set new adapter to spinner
            toSpinner.setSelection(returnItemPositionFromList(toSpinnerList, onBackTo)); // set position of city

            // Both spinners now hold real cities, so this shows the restored fare.
            calculatePrice();
        }
    }

    /**
     * Linear search returning the first matching index, or -1 when the city is absent; with
     * duplicates only the first counts.
     */
    private int returnItemPositionFromList(List<String> citiesList, String city) {
        for (int i = 0; i < citiesList.size(); i++) {
            if (citiesList.get(i).equals(city)) {
                return i;
            }
        }
        return -1;
    }

    private void initInfoButton() {
        infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogs.showInfoDialog();
            }
        });
    }

    private void initChangeLanguageButton() {
        changeLanguageButton = findViewById(R.id.changeLanguageButton);
        // Set initial state of changeLanguageButton
        if (pref.getString(LANGUAGE_FIELD, "").equals(languages[1])) {
            changeLanguageButton.setBackgroundResource(R.drawable.eng_cl_button_resource_selector);
        } else if (pref.getString(LANGUAGE_FIELD, "").equals(languages[2])) {
            changeLanguageButton.setBackgroundResource(R.drawable.ru_cl_button_resource_selector);
        }
        changeLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent langChooserActivity = new Intent(MainActivity.this, LanguageChooserActivity.class);
                langChooserActivity.putExtra("mainActivity", true);
                // The current screen is finished right after starting the language chooser, which
                // is told through the mainActivity extra where it was opened from.
                startActivityForResult(langChooserActivity, 0);
                finish();
            }
        });
    }

    private void initTypeOfCallButton() {
        typeOfCallButton = findViewById(R.id.typeOfCallButton);
        typeOfCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedItem = fromSpinner.getSelectedItem().toString();
                // Shakes whichever spinner still shows the placeholder, checking the origin first,
                // so the order screen opens only with two real cities.
                if (selectedItem.equals(chooseLocationString)) {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(fromSpinner);
                } else {
                    String selectedItemTo = toSpinner.getSelectedItem().toString();
                    if (selectedItemTo.equals(chooseLocationString)) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(toSpinner);
                    } else {
                        Intent i = new Intent(MainActivity.this, OrderActivity.class);
                        i.putExtra("from", selectedItem);
                        i.putExtra("to", selectedItemTo);
                        // Sends the last fare computed by calculatePrice.
                        i.putExtra("price", price);
                        startActivityForResult(i, 0);
                        finish();
                    }
                }
            }
        });

    }

    private void initFromSpinner() {
        fromSpinner = findViewById(R.id.fromSpinner);
        ArrayAdapter<String> citiesFromAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, fromCities.toArray(new String[fromCities.size()]));
        citiesFromAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        fromSpinner.setAdapter(citiesFromAdapter);
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The first callback only clears the flag, as its last line shows.
                if (!initialization) {
                    String fromSelectedItem = fromSpinner.getSelectedItem().toString();
                    List<String> fromList = getSpinnerAdapterList(fromSpinner);
                    // Runs only on the first real pick, while the adapter still holds the
                    // placeholder; later picks skip straight to setToSpinner.
                    if (fromList.contains(chooseLocationString) && !fromSelectedItem.equals(chooseLocationString)) {
                        List<String> tempList = new ArrayList<String>();
                        // Copies fromCities so removing the placeholder does not change the master
                        // list.
                        createTempList(fromCities, tempList);
                        if (tempList.remove(chooseLocationString)) {
                            ArrayAdapter<String> citiesFromAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, tempList.toArray(new String[tempList.size()]));
                            citiesFromAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                            fromSpinner.setAdapter(citiesFromAdapter);
                            // Removing index 0 shifts every city down by one: with [placeholder,
                            // A, B] and B picked at position 2, the new list is [A, B] and
                            // position 1 is B.
                            fromSpinner.setSelection(position - 1);
                        }
                    }
                    setToSpinner(fromSelectedItem);
                    // No price is shown while the destination still holds the placeholder.
                    if (!fromSelectedItem.equals(chooseLocationString) && !toSpinner.getSelectedItem().toString().equals(chooseLocationString)) {
                        calculatePrice();
                    }
                }
                initialization = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Copies the adapter's items as strings into a new list, so callers can remove entries without
     * touching the adapter.
     */
    private List<String> getSpinnerAdapterList(Spinner spinner) {
        SpinnerAdapter spinnerAdapter = spinner.getAdapter();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            list.add(spinnerAdapter.getItem(i).toString());
        }
        return list;
    }

    /**
     * Appends every element of cities to tempList; callers pass a fresh list so later removals
     * leave allCities and fromCities intact.
     */
    private void createTempList(List<String> cities, List<String> tempList) {
        for (String tempString : cities) {
            tempList.add(tempString);
        }
    }

    private void setToSpinner(String fromItem) {
        // Clears the touch listener installed in initToSpinner, so the destination spinner can be
        // opened once this has run.
        toSpinner.setOnTouchListener(null);
        // The -1 check comes first so getSelectedItem is not called with nothing selected.
        // Rebuilding with the placeholder happens when no destination is set yet or when it equals
        // the new origin: with allCities [placeholder, A, B, C] and origin A the list becomes
        // [placeholder, B, C].
        if (toSpinner.getSelectedItemPosition() == -1 || toSpinner.getSelectedItem().toString().equals(chooseLocationString) || fromItem.equals(toSpinner.getSelectedItem().toString())) {
            List<String> tempList = new ArrayList<String>();
            createTempList(allCities, tempList);
            // A placeholder origin leaves every city available.
            if (!fromItem.equals(chooseLocationString)) {
                tempList.remove(fromItem);
            }
            ArrayAdapter<String> citiesToAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, tempList.toArray(new String[tempList.size()]));
            citiesToAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            toSpinner.setAdapter(citiesToAdapter);
        } else {
            String toSelectedItem = toSpinner.getSelectedItem().toString();
            List<String> toList = new ArrayList<String>();
            // Keeps the chosen destination and rebuilds the list from all cities minus the new
            // origin, so the previous origin comes back and no trip goes from a city to itself.
            createTempList(allCities, toList);
            toList.remove(chooseLocationString);
            toList.remove(fromItem);
            ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, toList.toArray(new String[toList.size()]));
            toAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            toSpinner.setAdapter(toAdapter);
            // Restores the kept destination at its new index: changing the origin to B while C is
            // chosen gives [A, C] and selects index 1.
            toSpinner.setSelection(returnItemPositionFromList(toList,toSelectedItem));
        }
    }

    private void calculatePrice() {
        String fromItem = fromSpinner.getSelectedItem().toString();
        String toItem = toSpinner.getSelectedItem().toString();

        // The destination is looked up in allCities and the origin in fromCities, matching the
        // table's row and column order.
        int toItemPosition = returnItemPositionFromList(allCities, toItem);
        int fromItemPosition = returnItemPositionFromList(fromCities, fromItem);
        if (!fromItem.equals(chooseLocationString) && !toItem.equals(chooseLocationString)) {
            // Subtracting one skips the placeholder: destination B at index 2 and origin A at
            // index 1 read prices[1][0], which came from sheet cell column 1, row 2.
            price = prices[toItemPosition - 1][fromItemPosition - 1];
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(getString(R.string.price) + " " + df.format(price) + "\u20ac");
        } else {
            priceTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void initToSpinner() {
        toSpinner = findViewById(R.id.toSpinner);
        // Consumes every touch and shakes the origin spinner instead, so no destination can be
        // chosen before an origin; setToSpinner removes this listener.
        toSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(fromSpinner);
                return true;
            }
        });
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String toItem = toSpinner.getSelectedItem().toString();
                List<String> toList = getSpinnerAdapterList(toSpinner);
                // Same placeholder removal as the origin listener; toList is already a copy, so it
                // can be trimmed directly.
                if (toList.contains(chooseLocationString) && !toItem.equals(chooseLocationString)) {
                    if (toList.remove(chooseLocationString)) {
                        ArrayAdapter<String> citiesToAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, toList.toArray(new String[toList.size()]));
                        citiesToAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                        toSpinner.setAdapter(citiesToAdapter);
                        // Keeps the same city selected after the placeholder at index 0 is
                        // removed.
                        toSpinner.setSelection(position - 1);
                    }
                }
                // Called on every selection; calculatePrice hides the price while either side is
                // the placeholder.
                calculatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void initCitiesAndPrices() {
        allCities = new ArrayList<String>();
        // The placeholder goes first so sheet row i and column i line up with list index i.
        allCities.add(chooseLocationString);
        fromCities = new ArrayList<String>();
        fromCities.add(chooseLocationString);
        try {
            // Initialize all cities List and from cites List
            String file_name = "MelreLorCjenovnik_" + pref.getString(LANGUAGE_FIELD, "en-us") + ".xls";
            InputStream in = getAssets().open(file_name);
            Workbook workbook = Workbook.getWorkbook(in);
            Sheet sheet = workbook.getSheet(0);
            // Row 0 is the header row, so destinations start at row 1 of column 0; origins
            // likewise start at column 1 of row 0.
            for (int i = 1; i < sheet.getRows(); i++) {
                allCities.add(sheet.getCell(0, i).getContents());
            }
            for (int i = 1; i < sheet.getColumns(); i++) {
                fromCities.add(sheet.getCell(i, 0).getContents());
            }
            // Initialize prices
            prices = new double[allCities.size()][fromCities.size()];
            for (int row = 1; row < sheet.getRows(); row++) {
                for (int column = 1; column < sheet.getColumns(); column++) {
                    // Commas are turned into dots so decimal-comma cells parse with
                    // Double.parseDouble; row is the destination and column the origin.
                    prices[row - 1][column - 1] = Double.parseDouble(sheet.getCell(column, row).getContents().replace(',', '.'));
                }
            }
            workbook.close();
            in.close();

        } catch (BiffException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
