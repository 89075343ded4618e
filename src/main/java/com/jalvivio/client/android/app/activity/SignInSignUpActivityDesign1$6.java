package com.jalvivio.client.android.app.activity;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;

final class SignInSignUpActivityDesign1$6 implements ViewPager.OnPageChangeListener {
    final SignInSignUpActivityDesign1 activity;

    SignInSignUpActivityDesign1$6(SignInSignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The title follows the indicator's current page rather than the position argument, and it
        // is reset on every scroll callback.
        final int mCurrentPage = activity.pageIndicator.mCurrentPage;

        final String mTitle = activity.pageTitles.getString(mCurrentPage);

        // An empty title, or one containing "0x11", clears the text instead of being shown.
        if (!TextUtils.isEmpty(mTitle) && !mTitle.contains("0x11")) {
            activity.pageTitleText.setText(mTitle);
        } else {
            activity.pageTitleText.setText("");
        }
    }

    @Override
    public final void onPageSelected(int paramInt) {
    }
}
