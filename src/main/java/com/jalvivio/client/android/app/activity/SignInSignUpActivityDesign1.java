package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * The Design1 face of the sign-in screen: SocialLogin with a carousel of titles above it, and a Facebook login
 * that hands its account on to the sign-in.
 */
public class SignInSignUpActivityDesign1 extends SocialLogin {

    /** Pages of the endless carousel; it opens in the middle ($4: page 3000). */
    static final int CAROUSEL_PAGES = 6000;

    ViewPager viewPager;
    PageIndicator pageIndicator;
    TypedArray pageTitles;
    TextView pageTitleText;
    boolean facebookLogin;
    ProfileTracker facebookProfileTracker;
    /** Moves the carousel on to its next page every R.integer.sign_in_carousel_interval_millis while shown. */
    final Runnable carouselAdvance = new Runnable() {
        @Override
        public void run() {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            viewPager.postDelayed(this, getResources().getInteger(R.integer.sign_in_carousel_interval_millis));
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) findViewById(R.id.social_login);
        root.addView(getLayoutInflater().inflate(R.layout.sign_in_sign_up_design1, root, false), 0);
        pageTitleText = (TextView) findViewById(R.id.page_title);
        pageTitles = getResources().obtainTypedArray(R.array.sign_in_page_titles);
        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setPageCount(pageTitles.length());
        viewPager = (ViewPager) findViewById(R.id.view_pager);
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
        viewPager.addOnPageChangeListener(pageIndicator);
        viewPager.addOnPageChangeListener(new SignInSignUpActivityDesign1$6(this));
        viewPager.setOnTouchListener(new SignInSignUpActivityDesign1$5(this));
        viewPager.post(new SignInSignUpActivityDesign1$4(this));

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginButton.setEnabled(false);
                facebookLoginButton.registerCallback(callbackManager, new SignInSignUpActivityDesign1$7(SignInSignUpActivityDesign1.this));
            }
        });
        facebookProfileTracker = new SignInSignUpActivityDesign1$8(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        facebookProfileTracker.stopTracking();
        pageTitles.recycle();
    }

    /** Takes the Facebook profile into the sign-in fields and, once a token is held, keeps it in the preferences. */
    void updateUI() {
        boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        if (enableButtons && profile != null) {
            integrationId = getString(R.string.client_id);
            externalIdentifier = getString(R.string.external_identifier);
            struserName = profile.getName();
            userFirstName = profile.getFirstName();
            userLastname = profile.getLastName();
            if (userAccessToken != null) {
                facebookLoginButton.setVisibility(View.GONE);
                orAboveFB.setVisibility(View.GONE);
                AppUtil.saveStringToPrefs(this, "user_AccessToken", userAccessToken);
                AppUtil.saveStringToPrefs(this, "user_externalIdentifier", externalIdentifier);
                AppUtil.saveStringToPrefs(this, "user_FirstName", userFirstName);
                AppUtil.saveStringToPrefs(this, "user_ID", userID);
                AppUtil.saveStringToPrefs(this, "user_Name", struserName);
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
        if (userName.getText().toString().trim().length() > 0) {
            fields.setUsername(AppUtil.getEditTextValue(this, R.id.username));
            fields.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        }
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
}
