/*
 * Loads the signed-in user's profile from the server into an editable form and saves the edited
 * form back. onCreate wires the views and listeners, then LoadAccountTask fetches the profile.
 * showProfile fills the fields and rebuilds the list sheets, and then either
 * LoadStoresForStateTask or the location path fills the favourite-store list through setStores.
 * That location path runs requestCurrentLocation, LocationClientCallbacks, startLocationUpdates
 * and LoadNearbyStoresTask. Every server call here runs as a ServerTask, which holds a progress
 * dialog open and routes a thrown exception to failed() and any other result to done(). The static
 * listener classes share state only by reading and writing the activity's fields directly.
 */
package com.jalvivio.client.android.app.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.bottomsheet.WheelView;
import com.jalvivio.client.android.app.util.AppUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The account screen: the signed-in guest's profile, each value typed or picked from a sheet, saved on the server.
 * The favourite store is picked from the stores of the chosen state, or from those near the current location.
 * HomeActivity opens it with extra ENF "nf" when the account has no email address.
 */
public class EditAccountActivityDesign1 extends DrawerActivity {

    /**
     * Each field below is assigned in onCreate from the inflated layout, so none may be used
     * before onCreate has run.
     */
    EditText salutationField;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText phoneField;
    EditText dateOfBirthField;
    EditText countryField;
    EditText stateProvinceField;
    EditText favoriteStoreField;
    EditText customSpinnerField;
    TextView firstNameAlert;
    TextView lastNameAlert;
    TextView emailAlert;
    TextView phoneAlert;
    /** The server's refusal of the last save. */
    TextView errorText;

    /**
     * Built in onCreate from an empty profile, and rebuilt in showProfile each time a profile
     * arrives, so each sheet opens at the current value.
     */
    ListBottomSheet salutationSheet;
    ListBottomSheet countrySheet;
    ListBottomSheet stateSheet;
    ListBottomSheet monthSheet;
    ListBottomSheet customSheet;
    /** Null while there are no stores to pick from. */
    ListBottomSheet favoriteStoreSheet;
    /**
     * Read once from a boolean resource; when true, the date-of-birth field offers a month list
     * instead of a full date.
     */
    boolean birthMonthEnabled;
    /** The digits of a phone number; 8 has the number checked before a save. */
    Integer phoneDigitCount;
    /**
     * Filled in onCreate with first name, last name and email in that order; saveAccount and
     * SaveClickListener walk it to show or hide each field's alert.
     */
    final List<HelperClass> requiredHelpers = new ArrayList<>();

    /** The stores the favourite store is picked from, and their names. */
    List<Store> stores = new ArrayList<>();
    /**
     * Rebuilt by setStores in step with stores, so index i names stores.get(i); StatePickListener
     * sets it to null when the state is cleared.
     */
    List<String> storeNames;
    /** The position of the favourite store in the state's stores. */
    int selectedIndex;
    /** The favourite store that the profile holds. */
    String favoriteStoreCode;
    /**
     * The most recently started server task; each new task overwrites it.
     */
    AsyncTask<Void, Void, Object> currentTask;
    /**
     * Created on the first requestCurrentLocation and reused after that.
     */
    GoogleApiClient apiClient;
    /** The most accurate fix so far. */
    Location lastLocation;

    /** The picker fields take no typing: a tap opens their sheet at once, without the keyboard. */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Clicking only on ACTION_UP gives one click per tap, not one each for the down and up
            // events.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            // Returning true consumes every touch event, so the EditText never takes focus from a
            // tap and the soft keyboard stays closed.
            return true;
        }
    };

    /** Reaching a picker field from the keyboard opens its sheet too. */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only gaining focus opens the sheet; losing focus does nothing.
            if (hasFocus) {
                view.performClick();
            }
        }
    };

    /** The salutation and country fields open their sheets. */
    View.OnClickListener sheetOpener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            (view == salutationField ? salutationSheet : countrySheet).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into frameLayout, the content area inherited from DrawerActivity, so the
        // drawer stays around the form.
        getLayoutInflater().inflate(R.layout.edit_account_design1, frameLayout);
        salutationField = (EditText) findViewById(R.id.salutationField);
        firstNameField = (EditText) findViewById(R.id.firstNameField);
        lastNameField = (EditText) findViewById(R.id.lastNameField);
        emailField = (EditText) findViewById(R.id.emailField);
        phoneField = (EditText) findViewById(R.id.phoneField);
        dateOfBirthField = (EditText) findViewById(R.id.dateOfBirthField);
        countryField = (EditText) findViewById(R.id.countryField);
        stateProvinceField = (EditText) findViewById(R.id.stateProvinceField);
        favoriteStoreField = (EditText) findViewById(R.id.favoriteStoreField);
        customSpinnerField = (EditText) findViewById(R.id.customSpinnerField);
        firstNameAlert = (TextView) findViewById(R.id.firstNameAlert);
        lastNameAlert = (TextView) findViewById(R.id.lastNameAlert);
        emailAlert = (TextView) findViewById(R.id.emailAlert);
        phoneAlert = (TextView) findViewById(R.id.phoneAlert);
        errorText = (TextView) findViewById(R.id.errorText);
        birthMonthEnabled = getResources().getBoolean(R.bool.is_birth_month_enabled);
        phoneDigitCount = getResources().getInteger(R.integer.phone_digit_count);
        // Only these three fields block a save when empty; the phone is checked on its own in
        // SaveClickListener.
        requiredHelpers.add(new HelperClass(firstNameField, firstNameAlert, "firstName"));
        requiredHelpers.add(new HelperClass(lastNameField, lastNameAlert, "lastName"));
        requiredHelpers.add(new HelperClass(emailField, emailAlert, "email"));
        // A missing extra gives null, and "nf".equals(null) is false, so a normal launch shows no
        // alert.
        if ("nf".equals(getIntent().getStringExtra("ENF"))) {
            // HomeActivity found no email address on the account
            emailAlert.setText(R.string.email_not_found);
            emailAlert.setVisibility(View.VISIBLE);
        }

        // homeButton is inherited from DrawerActivity.
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new HomeButtonClickListener(this));
        // The sheets must exist before the profile loads, because a tap can come first; with an
        // empty profile each one opens at its first label.
        buildSheets(new JSONObject());
        salutationField.setOnClickListener(sheetOpener);
        countryField.setOnClickListener(sheetOpener);
        stateProvinceField.setOnClickListener(new StateFieldClickListener(this));
        dateOfBirthField.setOnClickListener(new DateOfBirthClickListener(this));
        favoriteStoreField.setOnClickListener(new FavoriteStoreClickListener(this));
        customSpinnerField.setOnClickListener(new CustomFieldClickListener(this));
        // Only the picker fields get the touch listener; the name, email and phone fields stay
        // normal text inputs.
        for (View field : Arrays.asList(salutationField, dateOfBirthField, countryField, stateProvinceField,
                favoriteStoreField, customSpinnerField)) {
            field.setOnTouchListener(touchListener);
        }
        findViewById(R.id.saveButton).setOnClickListener(new SaveClickListener(this));
        // Loading starts right away; its done() then chains the store lookup.
        currentTask = new LoadAccountTask().execute();
    }

    /** The pickers, each opening at the profile's value. */
    void buildSheets(JSONObject profile) {
        // Each sheet opens at the profile's current value, falling back to the first label when
        // that value is not in the list.
        salutationSheet = sheet(R.array.salutations, text(profile, "salutation"), new SalutationPickListener(this));
        countrySheet = sheet(R.array.countries, text(profile, "country"), new CountryPickListener(this));
        stateSheet = sheet(R.array.states, text(profile, "stateProvince"), new StatePickListener(this));
        // The month sheet matches the whole dateOfBirth text against the month labels, so a stored
        // full date such as "03/05/1990" finds no label and the sheet opens at index 0.
        monthSheet = sheet(R.array.birth_months, text(profile, "dateOfBirth"), new BirthMonthPickListener(this));
        customSheet = sheet(R.array.custom_field_options, text(profile, "customField"), new CustomFieldPickListener(this));
    }

    ListBottomSheet sheet(int labelsId, String value, ListBottomSheet.ListChangeListener listener) {
        // Labels come from a string-array resource.
        List<String> labels = Arrays.asList(getResources().getStringArray(labelsId));
        // indexOf returns -1 for a value not in the list, such as "" or a value from an older
        // list, and Math.max turns that into 0. For example, with labels [Mr, Ms, Dr] and value
        // "Ms" the sheet opens at 1; with value "" it opens at 0.
        return new ListBottomSheet(this, labels, Math.max(0, labels.indexOf(value)), listener);
    }

    /** The profile's value, "" when it has none. */
    static String text(JSONObject profile, String key) {
        // isNull is true both for a missing key and for a JSON null, so {"email":null} gives ""
        // rather than the text "null" that optString would return.
        return profile.isNull(key) ? "" : profile.optString(key);
    }

    void showProfile(JSONObject profile) {
        // Every field is overwritten, including ones the user may have edited, so showing a reply
        // discards any unsaved input.
        salutationField.setText(text(profile, "salutation"));
        firstNameField.setText(text(profile, "firstName"));
        lastNameField.setText(text(profile, "lastName"));
        emailField.setText(text(profile, "email"));
        phoneField.setText(text(profile, "mobilePhone"));
        dateOfBirthField.setText(text(profile, "dateOfBirth"));
        countryField.setText(text(profile, "country"));
        stateProvinceField.setText(text(profile, "stateProvince"));
        // The field shows the store's name while favoriteStoreCode keeps its code; profileFields
        // maps the name back to a code on save.
        favoriteStoreField.setText(text(profile, "favoriteStoreName"));
        customSpinnerField.setText(text(profile, "customField"));
        // Set before buildSheets and before any store list is loaded, so setStores can find this
        // code's position in the new list.
        favoriteStoreCode = text(profile, "favoriteStore");
        buildSheets(profile);
    }

    /** The full date of birth, picked in the platform's date picker, as MM/dd/yyyy. */
    void clickBottomSheetDate() {
        // The picker always opens at today's date, not at the date already in the field.
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are 0-based, hence the month + 1. Picking 5 March 1990 gives
                // month 2 and yields "03/05/1990". Locale.US keeps the digits ASCII whatever the
                // device locale.
                dateOfBirthField.setText(String.format(Locale.US, "%02d/%02d/%04d", month + 1, day, year));
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The favourite store is picked from these stores; with none, the field says so and its sheet is gone. */
    void setStores(List<Store> found, ListBottomSheet.ListChangeListener listener) {
        // stores is replaced, not merged, so profileFields only matches names against the latest
        // list.
        stores = found;
        storeNames = new ArrayList<>();
        // Starts at 0, so the sheet opens at the first store when the profile's store is not in
        // the list.
        selectedIndex = 0;
        for (Store store : found) {
            // size() before the add is the index this store is about to take. With codes [A, B, C]
            // and favourite B, selectedIndex becomes 1. With duplicate codes, the last match wins.
            if (store.getCode().equals(favoriteStoreCode)) {
                selectedIndex = storeNames.size();
            }
            storeNames.add(store.getName());
        }
        // An empty list gives a null sheet, which FavoriteStoreClickListener answers with a toast
        // instead of a sheet.
        favoriteStoreSheet = storeNames.isEmpty() ? null : new ListBottomSheet(this, storeNames, selectedIndex, listener);
        if (favoriteStoreSheet == null) {
            // Clearing the text lets the empty-list hint show and makes profileFields send "" for
            // the favourite store.
            favoriteStoreField.setText("");
            favoriteStoreField.setHint(R.string.favorite_store_empty);
        } else {
            favoriteStoreField.setHint(R.string.favorite_store_hint);
        }
    }

    /** The stores near the current location: the location client connects, then startLocationUpdates asks for a fix. */
    void requestCurrentLocation() {
        // The first call only connects; LocationClientCallbacks.onConnected then calls
        // startLocationUpdates. Later calls reuse the connected client directly.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(new LocationClientCallbacks(this)).build();
            apiClient.connect();
        } else {
            startLocationUpdates();
        }
    }

    /** Asks for fixes (LocationFixListener keeps the most accurate and stops them), and lists the stores near the best one known. */
    private void startLocationUpdates() {
        // The updates arrive later on LocationFixListener, so they only change lastLocation for a
        // later call of this method, not the store lookup made below.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), new LocationFixListener(this));
        // A fix already kept from an earlier call is preferred over the fused provider's last
        // known location.
        if (lastLocation == null) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        if (lastLocation == null) {
            // With no location at all, an empty list clears the field and shows the empty-store
            // hint; a null listener is acceptable because no sheet is built.
            setStores(new ArrayList<Store>(), null);
        } else {
            currentTask = new LoadNearbyStoresTask(lastLocation).execute();
        }
    }

    /** Before a save: the last refusal and the phone alert are cleared. */
    void saveDataClearErrorMsg() {
        // Runs on every Save tap before any check, so old messages never stay next to new ones.
        errorText.setText("");
        errorText.setVisibility(View.GONE);
        phoneAlert.setText("");
        phoneAlert.setVisibility(View.GONE);
    }

    /** A phone number, when one is given, has phoneDigitCount digits; otherwise its alert tells so. */
    private boolean isPhoneValid() {
        String phone = phoneField.getText().toString();
        // Spaces and hyphens are stripped before counting, so with a count of 8, "1234-5678" and
        // "1234 5678" both pass as "12345678", while "123-456" fails. An empty field always passes
        // because the phone is optional.
        if (phone.isEmpty() || phone.replaceAll("[\\s-]", "").matches("\\d{" + phoneDigitCount + "}")) {
            return true;
        }
        // The required count is formatted into the message, so the alert states how many digits
        // are expected.
        phoneAlert.setText(getString(R.string.phone_invalid, phoneDigitCount));
        phoneAlert.setVisibility(View.VISIBLE);
        return false;
    }

    /** Required fields left empty show their alert and stop the save; otherwise the profile is saved on the server. */
    private void saveAccount() {
        boolean complete = true;
        // The loop does not stop at the first gap, so every empty required field shows its alert
        // at once.
        for (HelperClass helper : requiredHelpers) {
            if (helper.getCustomtext().getText().toString().isEmpty()) {
                helper.getAlerttext().setText(R.string.field_required);
                helper.getAlerttext().setVisibility(View.VISIBLE);
                complete = false;
            }
        }
        if (complete) {
            // Nothing is sent unless all three required fields have text.
            currentTask = new SaveAccountTask().execute();
        }
    }

    JSONObject profileFields() {
        // Every value is sent as a string; an empty field is sent as "" rather than being left
        // out.
        Map<String, String> fields = new HashMap<>();
        fields.put("salutation", salutationField.getText().toString());
        fields.put("firstName", firstNameField.getText().toString());
        fields.put("lastName", lastNameField.getText().toString());
        fields.put("email", emailField.getText().toString());
        fields.put("mobilePhone", phoneField.getText().toString());
        fields.put("dateOfBirth", dateOfBirthField.getText().toString());
        fields.put("country", countryField.getText().toString());
        fields.put("stateProvince", stateProvinceField.getText().toString());
        fields.put("customField", customSpinnerField.getText().toString());
        // the listed store of the name in the field; the profile's own when the field still shows it
        String favorite = favoriteStoreField.getText().toString().isEmpty() ? "" : favoriteStoreCode;
        // A name found in the current list replaces the default with that store's code. For
        // example, a field showing "Downtown" with a listed store (Downtown, X) sends "X". With
        // duplicate names, the last match wins.
        for (Store store : stores) {
            if (store.getName().equals(favoriteStoreField.getText().toString())) {
                favorite = store.getCode();
            }
        }
        fields.put("favoriteStore", favorite);
        return new JSONObject(fields);
    }

    /** A call to the server behind the loading dialog; its result goes to done(), a failure to failed(). */
    abstract class ServerTask extends AsyncTask<Void, Void, Object> {

        /**
         * Stays null when onPreExecute cancels for lack of a connection; a task cancelled before
         * it runs does not reach onPostExecute.
         */
        ProgressDialog progressDialog;

        /**
         * Runs on the background thread, so it must not touch views.
         */
        abstract Object call() throws IOException, PxException, PxInvalidTokenException;

        /**
         * Runs on the UI thread with the value call() returned.
         */
        abstract void done(Object result);

        /**
         * By default the error message is mapped to user text and shown as a toast;
         * SaveAccountTask shows it in errorText instead.
         */
        void failed(Exception e) {
            AppUtil.showToast(EditAccountActivityDesign1.this, AppUtil.mapError(EditAccountActivityDesign1.this, e.getMessage()), true);
        }

        @Override
        protected void onPreExecute() {
            // Checked before any dialog appears; cancel(true) keeps doInBackground and
            // onPostExecute from running.
            if (!AppUtil.isConnected(EditAccountActivityDesign1.this)) {
                AppUtil.notConnectedToast(EditAccountActivityDesign1.this);
                cancel(true);
                return;
            }
            progressDialog = AppUtil.showProgressDialog(EditAccountActivityDesign1.this, R.string.loading_title_label,
                    R.string.loading_title_label, this);
            // The dialog cannot be dismissed by the user, so the form stays blocked until the call
            // returns.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Declared exceptions are returned rather than thrown, because onPostExecute on
                // the UI thread is the only place that can show them.
                return call();
            } catch (IOException | PxException | PxInvalidTokenException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed before either branch, so a failure message never appears under the loading
            // dialog.
            progressDialog.dismiss();
            // Any Exception value counts as a failure, so call() must not return an Exception as a
            // normal result.
            if (result instanceof Exception) {
                failed((Exception) result);
            } else {
                done(result);
            }
        }
    }

    /** Shows the profile, then lists the favourite stores: the profile state's, or those near the current location. */
    class LoadAccountTask extends ServerTask {

        @Override
        Object call() throws IOException, PxException, PxInvalidTokenException {
            // The result is expected to be a JSONObject; done casts it without checking.
            return AppUtil.sPxAPI.getUserProfile(EditAccountActivityDesign1.this);
        }

        @Override
        void done(Object result) {
            showProfile((JSONObject) result);
            // Read from the field that showProfile has just filled, i.e. the profile's saved
            // state.
            String state = stateProvinceField.getText().toString();
            // The state path is used only when the resource flag is on and the profile has a
            // state; otherwise the store list comes from the current location.
            if (getResources().getBoolean(R.bool.is_favoritestore_based_state_enabled) && !state.isEmpty()) {
                currentTask = new LoadStoresForStateTask(state).execute();
            } else {
                requestCurrentLocation();
            }
        }
    }

    class LoadStoresForStateTask extends ServerTask {

        /**
         * Captured at construction, so a later change to the field does not affect a running
         * lookup.
         */
        final String state;

        LoadStoresForStateTask(String state) {
            this.state = state;
        }

        @Override
        Object call() throws IOException, PxException, PxInvalidTokenException {
            // The store group code comes from a string resource and limits the lookup to that
            // group.
            return AppUtil.sPxAPI.storesInState(EditAccountActivityDesign1.this, state, getString(R.string.favorite_store_group_code));
        }

        @Override
        @SuppressWarnings("unchecked")
        void done(Object result) {
            // The state list's picker also records the picked position.
            setStores((List<Store>) result, new StateStorePickListener(EditAccountActivityDesign1.this));
        }
    }

    class LoadNearbyStoresTask extends ServerTask {

        /**
         * Kept by the task so the coordinates are read from the fix that was current when the task
         * was created.
         */
        final Location location;

        LoadNearbyStoresTask(Location location) {
            this.location = location;
        }

        @Override
        Object call() throws IOException, PxException, PxInvalidTokenException {
            // The search radius is stored as a string resource and parsed here, so that resource
            // must hold a decimal number or parseDouble throws.
            return AppUtil.sPxAPI.nearbyLocations(EditAccountActivityDesign1.this, location.getLatitude(), location.getLongitude(),
                    Double.parseDouble(getString(R.string.favorite_store_distance)), null, getString(R.string.favorite_store_group_code));
        }

        @Override
        @SuppressWarnings("unchecked")
        void done(Object result) {
            // The nearby list's picker sets only the field text.
            setStores((List<Store>) result, new NearbyStorePickListener(EditAccountActivityDesign1.this));
        }
    }

    /** Saves the form; the profile as saved is shown again, a refusal above the form. */
    class SaveAccountTask extends ServerTask {

        /**
         * Built when the task object is created on the UI thread in saveAccount, so the background
         * call never reads the views.
         */
        final JSONObject fields = profileFields();

        @Override
        Object call() throws IOException, PxException, PxInvalidTokenException {
            return AppUtil.sPxAPI.editUserProfile(EditAccountActivityDesign1.this, fields);
        }

        @Override
        void done(Object result) {
            // The server's reply replaces the form, so the user sees the profile as stored rather
            // than as typed.
            showProfile((JSONObject) result);
            // The names are stored after showProfile, so the prefs hold the server's values;
            // updateUserNameUI runs only after both names are stored.
            AppUtil.saveStringToPrefs(EditAccountActivityDesign1.this, "userFirstName", firstNameField.getText().toString());
            AppUtil.saveStringToPrefs(EditAccountActivityDesign1.this, "userLastName", lastNameField.getText().toString());
            updateUserNameUI();
            AppUtil.showToast(EditAccountActivityDesign1.this, getString(R.string.account_saved), true);
        }

        @Override
        void failed(Exception e) {
            // A refusal stays above the form instead of disappearing with a toast, and the next
            // Save tap clears it.
            errorText.setText(AppUtil.mapError(EditAccountActivityDesign1.this, e.getMessage()));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    static final class StateFieldClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // Sets the same touch listener that onCreate already attached.
            activity.stateProvinceField.setOnTouchListener(activity.touchListener);
            activity.stateSheet.show();
        }

        StateFieldClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class DateOfBirthClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // The resource flag read in onCreate decides between a month list and a full-date
            // picker.
            if (activity.birthMonthEnabled)
            {
                activity.monthSheet.show();
            } else
            {
                activity.clickBottomSheetDate();
            }
        }

        DateOfBirthClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class HomeButtonClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // Resets the drawer position to HOME_POSITION before leaving.
            DrawerActivity.currentPosition = DrawerActivity.HOME_POSITION;
            // The home screen is started through an implicit intent whose action is the package
            // name plus ".HomeActivity".
            Intent intent = new Intent(activity.getPackageName() + ".HomeActivity");
            activity.startActivity(intent);
        }

        HomeButtonClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;
        }
    }

    static final class LocationClientCallbacks
        implements GoogleApiClient.ConnectionCallbacks
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onConnected(Bundle bundle)
        {

            // Only now is the client connected, so the fix request is made here rather than right
            // after connect().
            activity.startLocationUpdates();
        }

        @Override
        public final void onConnectionSuspended(int cause)
        {
            // A suspended connection is reconnected, and onConnected then requests fixes again.
            activity.apiClient.connect();
        }

        LocationClientCallbacks(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class LocationFixListener
        implements LocationListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onLocationChanged(Location location)
        {
            // A smaller getAccuracy() value is a tighter radius. With a kept fix at 40 m, a new
            // one at 15 m replaces it and a new one at 60 m is dropped. The first fix is always
            // kept.
            if (activity.lastLocation == null || location.getAccuracy() < activity.lastLocation.getAccuracy())
                activity.lastLocation = location;
            // Updates stop after the first callback, so each startLocationUpdates yields at most
            // one new fix.
            LocationServices.FusedLocationApi.removeLocationUpdates(activity.apiClient, this);
        }

        LocationFixListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    /**
     * Favorite store picker callback. Unlike NearbyStorePickListener, it also records position newPosition in selectedIndex.
     */
    static final class StateStorePickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            // Only the name goes into the field; profileFields maps it back to a code on save.
            activity.favoriteStoreField.setText(label);
            activity.selectedIndex = newPosition;
        }

        StateStorePickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class NearbyStorePickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            activity.favoriteStoreField.setText(label);
        }

        NearbyStorePickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;
        }
    }

    static final class FavoriteStoreClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // The sheet is null when setStores last got an empty list or before any list has
            // loaded.
            if (activity.favoriteStoreSheet != null)
            {
                activity.favoriteStoreSheet.show();
            } else
            {
                AppUtil.showToast(activity, activity.getResources().getString(R.string.favorite_store_empty), true);
            }
            // The focus listener is attached here, so focus only opens the store sheet after the
            // field has been tapped once.
            activity.favoriteStoreField.setOnTouchListener(activity.touchListener);
            activity.favoriteStoreField.setOnFocusChangeListener(activity.focusListener);
        }

        FavoriteStoreClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;
        }
    }

    static final class CustomFieldPickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            activity.customSpinnerField.setText(label);
        }

        CustomFieldPickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;
        }
    }

    static final class CustomFieldClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // customSheet is built in onCreate and rebuilt by showProfile, so it is never null
            // here.
            activity.customSheet.show();
        }

        CustomFieldClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class SaveClickListener
        implements View.OnClickListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onClick(View view)
        {
            // Old messages are cleared first, so each tap shows only the results of this attempt.
            activity.saveDataClearErrorMsg();
            // When phoneDigitCount is 8, saving stops if isPhoneValid returns false.
            if (activity.phoneDigitCount != null && activity.phoneDigitCount == 8 && !activity.isPhoneValid())
            {
                return;
            }
            // Only fields with input get their alert cleared and hidden. Empty fields
            // keep their alert.
            Iterator<HelperClass> iterator = activity.requiredHelpers.iterator();
            // Equivalent to a while (iterator.hasNext()) loop over every required helper.
            do
            {
                if (!iterator.hasNext())
                    break;
                HelperClass helper = iterator.next();
                if (!helper.getCustomtext().getText().toString().isEmpty())
                {
                    helper.getAlerttext().setText("");
                    helper.getAlerttext().setVisibility(View.GONE);
                }
            } while (true);
            // saveAccount sets alerts again for any field still empty, then starts the save only
            // if all are filled.
            activity.saveAccount();
        }

        SaveClickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class SalutationPickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            activity.salutationField.setText(label);
        }

        SalutationPickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class StatePickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;

        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String state)
        {
            // When the flag is off, picking a state only updates the field and the store list is
            // left as it is.
            if (activity.getResources().getBoolean(R.bool.is_favoritestore_based_state_enabled))
            {
                // An empty pick falls back to stores near the current location.
                if (state == null || state.equals(""))
                {
                    activity.storeNames = null;
                    activity.requestCurrentLocation();
                } else
                {
                    // The task starts before the field text is updated below; it uses the picked
                    // label, not the field.
                    activity.currentTask = activity.new LoadStoresForStateTask(state).execute();
                }
            }
            // The field takes the label in either case, including "".
            activity.stateProvinceField.setText(state);
        }

        StatePickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;
        }
    }

    static final class CountryPickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            // Only the text changes; the state list and the store list stay as they are.
            activity.countryField.setText(label);
        }

        CountryPickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }

    static final class BirthMonthPickListener
        implements ListBottomSheet.ListChangeListener
    {

        final EditAccountActivityDesign1 activity;


        @Override
        public final void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label)
        {
            // The chosen month label replaces any full date in the field.
            activity.dateOfBirthField.setText(label);
        }

        BirthMonthPickListener(EditAccountActivityDesign1 activity) {
            this.activity = activity;

        }
    }
}
