/* Stand-in for the Facebook SDK's login button (a sign-in service, not rebuilt): a Button whose click runs the
 * app's own click listener first, then a login with its read permissions through LoginManager. */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                Context context = getContext();
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // Always starts a login, even when already signed in, unlike the SDK's button,
                // which offers to log out while an access token is present.
                LoginManager.getInstance().logInWithReadPermissions((Activity) context, readPermissions);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
