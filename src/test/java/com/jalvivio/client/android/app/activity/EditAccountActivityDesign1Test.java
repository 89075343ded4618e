/*
 * Tests the account-editing screen against accounts and stores kept by the stub server. Before
 * each test, signIn adds two stores placed in VT and a fresh account, signs in through
 * AppUtil.sPxAPI and writes a full profile, so every screen opens on known values. open builds the
 * screen from an intent and idles the main looper so loaded values reach the fields, and pick
 * drives one ListBottomSheet the way a user would. After a save the tests read the server's
 * Account object directly to see what was stored.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The account screen, signed in through the API against the server stand-in: one test a job, then the save's refusals. */
@RunWith(RobolectricTestRunner.class)
public class EditAccountActivityDesign1Test {

    /**
     * JUnit makes a new instance for each test, so these initialisers, including StubServer.start,
     * run once per test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final LoyaltyRoutes server = StubServer.start().loyalty;
    LoyaltyRoutes.Account guest;

    @Before
    public void signIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.addStore("E1", "Montpelier", 44.2601, -72.5754, 0, "JALV");
        server.addStore("E2", "Burlington", 44.4759, -73.2121, 0, "JALV");
        server.placeStore("E1", "VT");
        server.placeStore("E2", "VT");
        // nanoTime makes the address unique, so each test edits its own account on the server.
        guest = server.addAccount("edit" + System.nanoTime() + "@test.local", "secret");
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
        AppUtil.sPxAPI.signIn(app, "1", fields);
        // org.json accepts the unquoted keys and single quotes used here. favoriteStore holds the
        // store id E2, which the screen shows as its name Burlington, and dateOfBirth holds only a
        // month.
        AppUtil.sPxAPI.editUserProfile(app, new JSONObject("{firstName:'Ann',lastName:'Lee',email:'" + guest.email
                + "',mobilePhone:'12345678',salutation:'Ms.',dateOfBirth:'March',country:'Canada',stateProvince:'VT',"
                + "favoriteStore:'E2',customField:'Other'}"));
    }

    EditAccountActivityDesign1 open(Intent intent) {
        EditAccountActivityDesign1 activity = Robolectric.buildActivity(EditAccountActivityDesign1.class, intent).setup().get();
        // Idled here so the results of the screen's loads are in the fields before any assert.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View field) {
        return ((android.widget.TextView) field).getText().toString();
    }

    /** Opens the field's sheet, turns its wheel to the label and presses Done. */
    static void pick(View field, String label) {
        field.performClick();
        ListBottomSheet sheet = (ListBottomSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The wheel is set by index: the label's position in its displayed values, or -1 if the
        // label is not one of them.
        sheet.wheelView.setValue(Arrays.asList(sheet.wheelView.getDisplayedValues()).indexOf(label));
        sheet.findViewById(R.id.listSheetDone).performClick();
        idle();
    }

    @Test
    public void accountValuesShowAndEachPickerFillsItsField() {
        EditAccountActivityDesign1 activity = open(new Intent());
        assertEquals(Arrays.asList("Ms.", "Ann", "Lee", guest.email, "12345678", "March", "Canada", "VT", "Burlington", "Other"),
                Arrays.asList(text(activity.salutationField), text(activity.firstNameField), text(activity.lastNameField),
                        text(activity.emailField), text(activity.phoneField), text(activity.dateOfBirthField),
                        text(activity.countryField), text(activity.stateProvinceField), text(activity.favoriteStoreField),
                        text(activity.customSpinnerField)));
        // Index 2 is where Ms. sits among the salutation values.
        assertEquals(2, activity.salutationSheet.wheelView.getValue()); // the sheet opens at the account's value

        pick(activity.salutationField, "Dr.");
        pick(activity.countryField, "United States");
        pick(activity.dateOfBirthField, "July");
        pick(activity.customSpinnerField, "A friend");
        pick(activity.favoriteStoreField, "Montpelier");
        assertEquals(Arrays.asList("Dr.", "United States", "July", "A friend", "Montpelier"),
                Arrays.asList(text(activity.salutationField), text(activity.countryField), text(activity.dateOfBirthField),
                        text(activity.customSpinnerField), text(activity.favoriteStoreField)));
        // storeNames lists Burlington then Montpelier, so picking Montpelier leaves selectedIndex
        // at 1.
        assertEquals(1, activity.selectedIndex);

        // With the month-only picker off, the field opens a DatePickerDialog instead of a sheet.
        activity.birthMonthEnabled = false; // a full date of birth
        activity.dateOfBirthField.performClick();
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the field reads 05/17/1990.
        dates.updateDate(1990, 4, 17);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/17/1990", text(activity.dateOfBirthField));
    }

    @Test
    public void stateListsItsStoresAndNoStateTheStoresNearby() {
        EditAccountActivityDesign1 activity = open(new Intent());
        // Both VT stores are listed, Burlington first, although E1 Montpelier was added first.
        assertEquals(Arrays.asList("Burlington", "Montpelier"), activity.storeNames);

        pick(activity.stateProvinceField, "WY");
        assertEquals("WY", text(activity.stateProvinceField));
        // WY has no stores, so no sheet is made; the hint and the toast from a tap both give
        // favorite_store_empty.
        assertNull(activity.favoriteStoreSheet);
        assertEquals(app.getString(R.string.favorite_store_empty), activity.favoriteStoreField.getHint().toString());
        activity.favoriteStoreField.performClick();
        assertEquals(app.getString(R.string.favorite_store_empty), ShadowToast.getTextOfLatestToast());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.48);
        here.setLongitude(-73.20);
        here.setAccuracy(50);
        // The fix at 44.48, -73.20 is about 1 km from Burlington and about 55 km from Montpelier,
        // so with the blank state chosen only Burlington counts as nearby.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        pick(activity.stateProvinceField, "");
        assertEquals(Arrays.asList("Burlington"), activity.storeNames);
        pick(activity.favoriteStoreField, "Burlington");
        assertEquals("Burlington", text(activity.favoriteStoreField));

        Location better = new Location(here);
        better.setAccuracy(5);
        // An update of the same place at an accuracy of 5 m, against 50 m for the last known fix.
        shadowOf(locations).simulateLocation(better);
        idle();
        assertEquals(5, activity.lastLocation.getAccuracy(), 0); // the more accurate fix is kept
    }

    @Test
    public void saveKeepsTheFormOnTheServerAndShowsItAgain() {
        // The ENF extra shows the email alert when the screen opens; a successful save hides it.
        EditAccountActivityDesign1 activity = open(new Intent().putExtra("ENF", "nf"));
        assertEquals(View.VISIBLE, activity.emailAlert.getVisibility());
        // The mixed case checks that the stored address and the field after the save are both the
        // lower-cased form.
        String email = "Ann" + System.nanoTime() + "@Test.Local";
        activity.emailField.setText(email);
        activity.firstNameField.setText("Annie");
        // Kept with its hyphen on the server; its eight digits pass, where the seven of 1234567
        // below are refused.
        activity.phoneField.setText("8765-4321");
        pick(activity.stateProvinceField, "WY");
        activity.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(View.GONE, activity.emailAlert.getVisibility());
        assertEquals(email.toLowerCase(), guest.email);
        assertEquals("Annie", guest.firstName);
        assertEquals("8765-4321", guest.mobilePhone);
        assertEquals(email.toLowerCase(), text(activity.emailField));
        assertEquals("", text(activity.favoriteStoreField)); // the state has no stores, so no favourite
        // The drawer joins the saved first name with the unchanged last name.
        assertEquals("Annie Lee", activity.drawerUserName.getText().toString());
        assertEquals(app.getString(R.string.account_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeButtonOpensHome() {
        EditAccountActivityDesign1 activity = open(new Intent());
        DrawerActivity.currentPosition = DrawerActivity.MESSAGES_POSITION;
        activity.homeButton.performClick();
        assertEquals(app.getPackageName() + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
        // The home button sets currentPosition to -1, not to HOME_POSITION.
        assertEquals(-1, DrawerActivity.currentPosition);
    }

    @Test
    public void saveRefusesEmptyRequiredFieldsABadPhoneAndAnotherGuestsEmail() {
        EditAccountActivityDesign1 activity = open(new Intent());
        activity.lastNameField.setText("");
        activity.findViewById(R.id.saveButton).performClick();
        idle();
        // The empty last name stops the save and marks only that field.
        assertEquals(View.VISIBLE, activity.lastNameAlert.getVisibility());
        assertEquals(View.GONE, activity.firstNameAlert.getVisibility());

        activity.lastNameField.setText("Smith");
        activity.phoneField.setText("1234567");
        activity.findViewById(R.id.saveButton).performClick();
        idle();
        // The seven-digit number is refused with phone_invalid formatted with 8.
        assertEquals(app.getString(R.string.phone_invalid, 8), text(activity.phoneAlert));
        assertEquals(View.VISIBLE, activity.lastNameAlert.getVisibility()); // the check stopped the save before the alerts

        // An empty phone passes the check, but the address belongs to another account, so the save
        // is refused, the message goes to errorText and the account keeps Lee and 12345678.
        activity.phoneField.setText("");
        activity.emailField.setText("guest@jalvivio.local");
        activity.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(View.GONE, activity.phoneAlert.getVisibility());
        assertEquals(View.GONE, activity.lastNameAlert.getVisibility());
        assertEquals("Another guest has the email address guest@jalvivio.local", text(activity.errorText));
        assertEquals("Lee", guest.lastName);
        assertEquals("12345678", guest.mobilePhone);
        // No saved toast is shown when the save is refused.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
