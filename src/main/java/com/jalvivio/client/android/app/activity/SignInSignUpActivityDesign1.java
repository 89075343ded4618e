/*
 * Builds the sign-in screen on top of SocialLogin by adding a carousel that advances on its own,
 * ignores touch, and has dots and a title that follow the current page, and by feeding a Facebook
 * login into the same guest sign-in. The carousel runs from onResume to onPause through
 * carouselAdvance, and PageIndicator turns each of the 6000 pager positions into a title index
 * that PageTitleUpdater reads. A Facebook login goes from the button click to
 * FacebookLoginCallback, then to a Graph "me" request, then to ProfileRequestCallback, which fills
 * the inherited user fields, builds the sign-in fields and starts SignInTask. updateUI copies the
 * current Facebook profile into those shared fields and into preferences, and it runs after each
 * login outcome and each profile change.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;

import org.json.JSONObject;

/**
 * The Design1 face of the sign-in screen: SocialLogin with a carousel of titles above it, and a Facebook login
 * that hands its account on to the sign-in.
 */
public class SignInSignUpActivityDesign1 extends SocialLogin {

    /** Pages of the endless carousel; it opens in the middle (CarouselStart: page 3000). */
    static final int CAROUSEL_PAGES = 6000;

    ViewPager viewPager;
    PageIndicator pageIndicator;
    /**
     * Holds the carousel titles, one per indicator dot; it is recycled in onDestroy, so it must
     * not be read after that.
     */
    TypedArray pageTitles;
    TextView pageTitleText;
    /**
     * Set to true once a Facebook login succeeds, before its profile request has answered.
     */
    boolean facebookLogin;
    /**
     * Built in onCreate and stopped in onDestroy, so profile changes reach updateUI only for the
     * life of this screen.
     */
    ProfileTracker facebookProfileTracker;
    /** Moves the carousel on to its next page every R.integer.sign_in_carousel_interval_millis while shown. */
    final Runnable carouselAdvance = new Runnable() {
        @Override
        public void run() {
            // Steps one page forward with animation and then schedules itself again, so it keeps
            // going until onPause removes it from the queue.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            viewPager.postDelayed(this, getResources().getInteger(R.integer.sign_in_carousel_interval_millis));
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout that super.onCreate sets must contain social_login, because the Design1
        // header is inserted there.
        ViewGroup root = (ViewGroup) findViewById(R.id.social_login);
        // Index 0 places the carousel header before every view that SocialLogin already put in the
        // container.
        root.addView(getLayoutInflater().inflate(R.layout.sign_in_sign_up_design1, root, false), 0);
        pageTitleText = (TextView) findViewById(R.id.page_title);
        pageTitles = getResources().obtainTypedArray(R.array.sign_in_page_titles);
        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        // The dot count sets the modulus that maps pager positions to titles, so it must equal the
        // number of titles and must not be zero.
        pageIndicator.setPageCount(pageTitles.length());
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter reports 6000 identical pages so the carousel can move forward for a long
        // time without reaching an end; the titles repeat through the modulo in PageIndicator.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return CAROUSEL_PAGES;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a bare view with the shared background, and it is returned as its
                // own key, which is why isViewFromObject compares by identity.
                View page = new View(container.getContext());
                page.setBackgroundResource(R.drawable.sign_in_carousel_page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The indicator is registered first; it sets mCurrentPage in onPageSelected, and
        // PageTitleUpdater only reads that value.
        viewPager.addOnPageChangeListener(pageIndicator);
        viewPager.addOnPageChangeListener(new PageTitleUpdater(this));
        // Every touch is consumed, so the pages move only through carouselAdvance and
        // CarouselStart.
        viewPager.setOnTouchListener(new TouchBlocker(this));
        // Posted so the jump to the middle page runs after onCreate returns and the pager has its
        // adapter.
        viewPager.post(new CarouselStart(this));

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the button off stops repeated taps while a login is running; cancel,
                // error and success each turn it back on.
                facebookLoginButton.setEnabled(false);
                facebookLoginButton.registerCallback(callbackManager, new FacebookLoginCallback(SignInSignUpActivityDesign1.this));
            }
        });
        facebookProfileTracker = new ProfileChangeTracker(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is balanced by the removal in onPause, so only one advance is ever queued while the
        // screen is in front.
        viewPager.postDelayed(carouselAdvance, getResources().getInteger(R.integer.sign_in_carousel_interval_millis));
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeCallbacks(carouselAdvance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker so profile changes no longer call updateUI after the screen is gone.
        facebookProfileTracker.stopTracking();
        pageTitles.recycle();
    }

    /** Takes the Facebook profile into the sign-in fields and, once a token is held, keeps it in the preferences. */
    void updateUI() {
        // Both a current Facebook token and a current profile are needed; if either is missing,
        // nothing changes.
        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        if (hasAccessToken && profile != null) {
            integrationId = getString(R.string.client_id);
            externalIdentifier = getString(R.string.external_identifier);
            userFullName = profile.getName();
            userFirstName = profile.getFirstName();
            userLastname = profile.getLastName();
            // userAccessToken is set only in onSuccess, so a profile with no login from this
            // screen fills the fields but hides nothing and saves nothing.
            if (userAccessToken != null) {
                facebookLoginButton.setVisibility(View.GONE);
                orAboveFB.setVisibility(View.GONE);
                AppUtil.saveStringToPrefs(this, "user_AccessToken", userAccessToken);
                AppUtil.saveStringToPrefs(this, "user_externalIdentifier", externalIdentifier);
                AppUtil.saveStringToPrefs(this, "user_FirstName", userFirstName);
                AppUtil.saveStringToPrefs(this, "user_ID", userID);
                AppUtil.saveStringToPrefs(this, "user_Name", userFullName);
                AppUtil.saveStringToPrefs(this, "user_Lastname", userLastname);
                AppUtil.saveStringToPrefs(this, "user_Birthday", userBirthday);
                AppUtil.saveStringToPrefs(this, "user_Location", userLocation);
                AppUtil.saveStringToPrefs(this, "user_Address", userAddress);
            }
        }
    }

    /** The sign-in fields: the entered username and password, and the Facebook account once a token is held. */
    GuestAuthenticationFields buildGuestAuthenticationFields() {
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        // The username and password are sent only when the username field has text after trimming;
        // a blank field leaves both unset.
        if (userName.getText().toString().trim().length() > 0) {
            fields.setUsername(AppUtil.getEditTextValue(this, R.id.username));
            fields.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        }
        // A Facebook login adds the external account; with a username as well, both sets of fields
        // go in the same request, and with neither the fields stay empty.
        if (userAccessToken != null) {
            fields.setExternalAccountCode(userID);
            fields.setExternalIdentifier(getString(R.string.external_identifier));
            fields.setExternalAccessToken(userAccessToken);
        }
        return fields;
    }

    /** One dot per title under the carousel; mCurrentPage is the title page of the pager's current item. */
    public static class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

        int mCurrentPage;

        public PageIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Rebuilds the dots from nothing, so calling it again does not add a second row; a count
         * of zero would make the modulo in onPageSelected divide by zero.
         */
        void setPageCount(int count) {
            removeAllViews();
            int size = getResources().getDimensionPixelSize(R.dimen.sign_in_page_dot_size);
            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                dot.setBackgroundResource(R.drawable.sign_in_page_dot);
                LayoutParams params = new LayoutParams(size, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                addView(dot, params);
            }
            onPageSelected(0);
        }

        @Override
        public void onPageSelected(int position) {
            // Turns the pager position into a title index: with 4 titles, position 3000 gives 0
            // and 3001 gives 1, and this always stays below the number of titles.
            mCurrentPage = position % getChildCount();
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == mCurrentPage);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    static final class CarouselStart implements Runnable {
        final SignInSignUpActivityDesign1 activity;

        CarouselStart(SignInSignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // 3000 is the middle of the 6000 pages; because 3000 divides evenly by 1 through 6
            // titles, the first title shows first for those counts, and the jump has no animation.
            activity.viewPager.setCurrentItem(3000, false);
        }
    }

    static final class TouchBlocker implements View.OnTouchListener {
        final SignInSignUpActivityDesign1 activity;

        TouchBlocker(SignInSignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    }

    static final class PageTitleUpdater implements ViewPager.OnPageChangeListener {
        final SignInSignUpActivityDesign1 activity;

        PageTitleUpdater(SignInSignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This runs on every scroll frame and takes the index from the indicator rather than
            // from the position, so the title always matches the highlighted dot.
            final int currentPage = activity.pageIndicator.mCurrentPage;

            final String title = activity.pageTitles.getString(currentPage);

            // An empty title, or one that contains the text 0x11, clears the title view rather
            // than leaving the previous title in place.
            if (!TextUtils.isEmpty(title) && !title.contains("0x11")) {
                activity.pageTitleText.setText(title);
            } else {
                activity.pageTitleText.setText("");
            }
        }

        @Override
        public final void onPageSelected(int position) {
        }
    }

    static final class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        final SignInSignUpActivityDesign1 activity;

        FacebookLoginCallback(SignInSignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        private void showPermissionDeniedDialog() {
            CustomDialogModal.newInstance(activity,
                    activity.getResources().getString(R.string.cancelled),
                    activity.getResources().getString(R.string.permission_not_granted), "OK",
                    CustomDialogModal.DialogType.ALERTTITLE, new PermissionDeniedDialogListener(this));
        }

        @Override
        public final void onCancel() {
            // The permission dialog appears only when an action was pending; the pending action is
            // then cleared so the dialog does not appear again.
            if (activity.pendingAction != SignInSignUpActivityDesign1.PendingAction.NONE) {
                showPermissionDeniedDialog();
                activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
            }
            activity.updateUI();
            activity.facebookLoginButton.setEnabled(true);
        }

        @Override
        public final void onError(FacebookException error) {
            if (activity.pendingAction != SignInSignUpActivityDesign1.PendingAction.NONE) {
                // Only an authorization failure shows the dialog and clears the pending action;
                // any other error keeps it and just refreshes the UI.
                if (error instanceof FacebookAuthorizationException) {
                    showPermissionDeniedDialog();
                    activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
                }
            }
            activity.updateUI();
            activity.facebookLoginButton.setEnabled(true);
        }

        @Override
        public final void onSuccess(LoginResult result) {
            if (result != null && result.getAccessToken() != null && result.getAccessToken().getToken() != null) {
                activity.userAccessToken = result.getAccessToken().getToken();
            }
            assert result != null;

            // The profile arrives later in ProfileRequestCallback, which is where the sign-in
            // starts.
            GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new ProfileRequestCallback(this));
            activity.facebookLogin = true;

            Bundle bundle = new Bundle();
            // Sets which profile fields the Graph request asks for.
            bundle.putString("fields", "id,name,email,gender,birthday,picture");
            request.setParameters(bundle);
            request.executeAsync();

            // updateUI runs before the Graph response arrives, so it saves the profile fields held
            // at this moment; the response then replaces the id and saves it again.
            activity.updateUI();
            activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
            activity.facebookLoginButton.setEnabled(true);
        }

        /**
         * Handles the Graph "me" response. It stores the profile fields on the activity and in
         * preferences, then starts guest authentication with them; a failed request is told instead.
         */
        static final class ProfileRequestCallback implements GraphRequest.GraphJSONObjectCallback {

            final FacebookLoginCallback owner;

            ProfileRequestCallback(FacebookLoginCallback owner) {this.owner = owner;}

            @Override
            public final void onCompleted(JSONObject object, GraphResponse response) {
                // A failed request, such as on a network error, answers with no object: nothing to sign in with.
                if (object == null) {
                    AppUtil.showToast(owner.activity, owner.activity.getString(R.string.unknown_error), false);
                    return;
                }
                // optString returns an empty string for a missing key, so an absent field is
                // stored as an empty string rather than null.
                String userFacebookEmail = object.optString("email");
                AppUtil.saveStringToPrefs(owner.activity.getApplicationContext(), "user_Email", userFacebookEmail);
                owner.activity.userID = object.optString("id");
                AppUtil.saveStringToPrefs(owner.activity, "user_ID", owner.activity.userID);
                owner.activity.userBirthday = object.optString("birthday");
                owner.activity.userLocation = object.optString("hometown");
                owner.activity.userAddress = object.optString("address");
                // The sign-in fields are built only after the id from the response is stored,
                // because the external account code is taken from userID.
                GuestAuthenticationFields guestAuth = owner.activity.buildGuestAuthenticationFields();
                // The running task is kept in currentTask.
                owner.activity.currentTask = owner.activity.new SignInTask(guestAuth).execute();
            }
        }

        static final class PermissionDeniedDialogListener implements DialogClickListner {
            final FacebookLoginCallback owner;

            PermissionDeniedDialogListener(FacebookLoginCallback owner) {
                this.owner = owner;
            }

            @Override
            public final void onClick(int buttonId, Dialog dialog, String text) {
                // Only the OK button closes the dialog; any other button id leaves it open.
                if (buttonId == R.id.okButton) {
                    dialog.dismiss();
                }
            }
        }
    }

    static final class ProfileChangeTracker extends ProfileTracker {
        final SignInSignUpActivityDesign1 activity;

        ProfileChangeTracker(SignInSignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onCurrentProfileChanged(Profile oldProfile, Profile profile) {
            // A change to the Facebook profile refreshes the sign-in fields and clears any pending
            // action.
            activity.updateUI();
            activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
        }
    }
}
