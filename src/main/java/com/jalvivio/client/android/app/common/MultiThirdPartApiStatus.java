package com.jalvivio.client.android.app.common;

/**
 * Where a third-party SSO session stands: its page is loading, or it has loaded and its state is saved.
 */
public enum MultiThirdPartApiStatus {
    PROGRESS,
    SUCCESS
}
