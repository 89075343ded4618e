package com.jalvivio.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvivio.client.android.api.TokenInfo;

/**
 * The loyalty data kept on the device: the saved card with its tokens, SSO and third-party refresh
 * tokens by card, short check-in codes by location, and the fingerprint record. Each call closes the
 * database it opened.
 */
public class PxDatabase extends SQLiteOpenHelper {

    private static final String SSO = "sso", THIRD_PARTY = "third_party", FINGER = "finger";

    public PxDatabase(Context context) {
        super(context.getApplicationContext(), "px.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE saved_card (card TEXT PRIMARY KEY, username TEXT, access_token TEXT, refresh_token TEXT)");
        db.execSQL("CREATE TABLE card_token (kind TEXT, card TEXT, token TEXT, PRIMARY KEY (kind, card))");
        db.execSQL("CREATE TABLE checkin (location TEXT, card TEXT, code TEXT, expires INTEGER, PRIMARY KEY (location, card))");
        db.execSQL("CREATE TABLE fingerprint (android_id TEXT, card TEXT, refresh_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved card and its tokens, or null when no card is saved. */
    public TokenInfo getSavedToken() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT card, username, access_token, refresh_token FROM saved_card", null)) {
            return c.moveToFirst() ? new TokenInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) : null;
        } finally {
            close();
        }
    }

    /** Makes this card the saved one, in place of any other. */
    public void saveToken(TokenInfo token) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("saved_card", null, null);
        ContentValues values = new ContentValues();
        values.put("card", token.cardNum);
        values.put("username", token.username);
        values.put("access_token", token.accessToken);
        values.put("refresh_token", token.refreshToken);
        db.insert("saved_card", null, values);
        close();
    }

    public void forgetSavedCard() {
        getWritableDatabase().delete("saved_card", null, null);
        close();
    }

    public String getSingleSsoRefreshToken(String cardNumber) {
        return getCardToken(SSO, cardNumber);
    }

    public void setSingleSsoRefreshToken(String cardNumber, String token) {
        setCardToken(SSO, cardNumber, token);
    }

    public String getThirdPartyRefreshToken(String cardNumber) {
        return getCardToken(THIRD_PARTY, cardNumber);
    }

    public void setThirdPartyRefreshToken(String cardNumber, String token) {
        setCardToken(THIRD_PARTY, cardNumber, token);
    }

    /** Keeps the card's third-party token for signing in by fingerprint. */
    public void setThirdPartyRefreshTokenForFinger(String cardNumber, String token) {
        setCardToken(FINGER, cardNumber, token);
    }

    private String getCardToken(String kind, String cardNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT token FROM card_token WHERE kind = ? AND card = ?",
                new String[] {kind, String.valueOf(cardNumber)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            close();
        }
    }

    private void setCardToken(String kind, String cardNumber, String token) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("card", cardNumber);
        values.put("token", token);
        getWritableDatabase().insertWithOnConflict("card_token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /** Keeps the card's short check-in code at a location (a store code, or "corp") until it expires. */
    public void saveShortCardNumber(String location, String cardNumber, String code, long expiresMillis) {
        ContentValues values = new ContentValues();
        values.put("location", location);
        values.put("card", cardNumber);
        values.put("code", code);
        values.put("expires", expiresMillis);
        getWritableDatabase().insertWithOnConflict("checkin", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /** The card's code at the location, or null when there is none or it has expired. */
    public String getShortCardNumber(String location, String cardNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT code FROM checkin WHERE location = ? AND card = ? AND expires > ?",
                new String[] {String.valueOf(location), String.valueOf(cardNumber), String.valueOf(System.currentTimeMillis())})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            close();
        }
    }

    /** Records fingerprint sign-in on this device for the card, in place of any earlier record. */
    public void saveFingerPrint(String androidId, String cardNumber, String refreshToken) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("fingerprint", null, null);
        ContentValues values = new ContentValues();
        values.put("android_id", androidId);
        values.put("card", cardNumber);
        values.put("refresh_token", refreshToken);
        db.insert("fingerprint", null, values);
        close();
    }

    public FingerPrintAuthetication getFingerPrint() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT card FROM fingerprint", null)) {
            return c.moveToFirst() ? new FingerPrintAuthetication(c.getString(0)) : null;
        } finally {
            close();
        }
    }
}
