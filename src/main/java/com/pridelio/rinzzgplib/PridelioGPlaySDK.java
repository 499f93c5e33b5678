/*
 * Receives the connected Google account and, in the code shown, only logs its display name under
 * the PridelioGPlaySDK tag.
 */
package com.pridelio.rinzzgplib;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class PridelioGPlaySDK {
    public static void onConnected(Activity activity, GoogleSignInAccount signedInAccount) {
        Log.i("PridelioGPlaySDK", "onConnected account=" + signedInAccount.getDisplayName());
    }
}
