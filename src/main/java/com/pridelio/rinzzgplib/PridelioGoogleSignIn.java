/*
 * Wraps Google sign-in and the Play Games connection for an Android activity, and builds Google
 * Play Developer API access from a service-account credential bundled in the app's assets. signIn
 * launches the interactive sign-in screen and remembers the activity. The host must forward its
 * onActivityResult here, where the account's ID token is stored and the success callback runs; on
 * failure a resolution is started or a toast is shown. authorization and getPublisher read assets
 * through the activity that only signIn stores, so signIn must run first, and both share one
 * cached credential. signInSilently and initGoogleApiClient are separate paths for the games scope
 * that report through PridelioGPlaySDK.onConnected or an onApiClientBack.
 */
package com.pridelio.rinzzgplib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.AndroidPublisherScopes;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

public class PridelioGoogleSignIn {
    /**
     * The same request code launches the sign-in intent and any failure resolution, so a
     * resolution's result also comes back through onActivityResult and is handled as another
     * sign-in attempt.
     */
    public static int RC_SIGN_IN = 7;
    /**
     * False until the first result arrives; afterwards it reflects only the latest result handled
     * in handleSignInResult.
     */
    private static boolean mIsSignInSuccessful;
    public interface LogInSuccessCallBack{
        void onLogInSuccess();
    }
    public interface onApiClientBack{
        void onComplete(Boolean success);
    }
    /**
     * Replaced on each signIn call, so handleSignInResult notifies only the most recently supplied
     * callback.
     */
    private static LogInSuccessCallBack mLogInSuccessCallBack;

    private static AndroidPublisher mAndroidPublisher;
    /**
     * Shared by authorization and getPublisher: authorization builds it only when it is null and
     * otherwise just refreshes it, while getPublisher replaces it each time it builds a new
     * publisher.
     */
    private static GoogleCredential mGoogleCredential;

    private static final Collection<String> SCOPES =
            Collections.singleton(AndroidPublisherScopes.ANDROIDPUBLISHER);

    /**
     * Holds the ID token of the latest successful sign-in, which is returned because signIn
     * requests a token for the given server client id.
     */
    private static String mSignInToken;
    /**
     * Assigned only in signIn; handleSignInResult, authorization and getPublisher all read it, so
     * calling them before signIn throws a NullPointerException.
     */
    private static Activity mActivity;
    private static GoogleApiClient mGoogleApiClient;

    public static void signIn(Activity activity, String serverClientId, LogInSuccessCallBack logInSuccessCallBack) {
        mLogInSuccessCallBack = logInSuccessCallBack;
        // Adds an ID token for the server client id, the games-lite scope and the email address to
        // the default sign-in profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);

        // The cached account is only logged here; the interactive sign-in screen is launched
        // whether or not one exists.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account!=null){
            Log.w("PridelioGoogleSignIn", "account="+account.getDisplayName());
        }else{
            Log.w("PridelioGoogleSignIn", "account是空的");
        }
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        // The result arrives asynchronously after this method returns, so the activity is already
        // stored when handleSignInResult needs it.
        mActivity = activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, so the host can forward every activity
        // result here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which sends control to the
            // catch block.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully.
            mSignInToken = account.getIdToken();
            Log.w("PridelioGoogleSignIn", "account="+account.toString());

            //回调确认
            mLogInSuccessCallBack.onLogInSuccess();

            // The flag is set after the callback returns, so getIsSignInSuccessful still reports
            // the previous result while onLogInSuccess runs.
            mIsSignInSuccessful = true;
            
        } catch (ApiException e) {
            mIsSignInSuccessful = false;

            Log.w("PridelioGoogleSignIn", "signInResult:failed code=" + e.getStatusCode());
            //重连
            Status stat = e.getStatus();
            // A status with a resolution carries an intent the user can act on; it is started with
            // RC_SIGN_IN so its outcome loops back into this method, and without one only a toast
            // with the status code is shown.
            if( stat.hasResolution() ){
                try{
                    stat.startResolutionForResult(mActivity,RC_SIGN_IN);
                    Log.i("PridelioGoogleSignIn","startResolutionForResult");
                }catch(IntentSender.SendIntentException ex ){
                    Log.i("PridelioGoogleSignIn","SendIntentException"+ex.getMessage());
                }

            }else{
                Toast.makeText(mActivity, "鸡儿！登录失败了！错误码:"+e.getStatusCode(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Refreshes the cached credential and returns its access token, or "" on failure.
    public static  String authorization(){
        AssetManager assetMgr= mActivity.getAssets();

        try {
            // The first asset is only opened and closed; if that fails, "" is returned before the
            // credential is touched.
            assetMgr.open("FirebaseTest-ba2bddccf8df.p12").close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {
            // The first successful call builds the credential from the JSON asset, scoped to the
            // Android publisher scope, and every call then refreshes it, so each call requests a
            // new token.
            if (mGoogleCredential == null) {
                NetHttpTransport netHttpTransport = new NetHttpTransport();
                JacksonFactory jacksonFactory = new JacksonFactory();
                mGoogleCredential = GoogleCredential.fromStream(assetMgr.open("FirebaseTest-23c74a49d62c.json"), netHttpTransport, jacksonFactory).createScoped(SCOPES);
                mGoogleCredential.refreshToken();
            } else {
                mGoogleCredential.refreshToken();
            }
            return mGoogleCredential.getAccessToken();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static AndroidPublisher getPublisher(){
        AssetManager assetMgr= mActivity.getAssets();

        // The asset manager is read before this cache check, so even cached calls need mActivity
        // to be set.
        if(mAndroidPublisher!=null){
            return mAndroidPublisher;
        }
        //通过，json文件，获取证书。
        InputStream jsonStream = null;
        try {
            jsonStream = assetMgr.open("FirebaseTest-23c74a49d62c.json");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            final NetHttpTransport httpTransport = new NetHttpTransport();
            final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // fromStream is given no transport or JSON factory here, unlike in authorization, so
            // the library's defaults are used.
            mGoogleCredential = GoogleCredential.fromStream(jsonStream)
                    .createScoped(SCOPES);
            mAndroidPublisher =
                    new AndroidPublisher.Builder(httpTransport, jsonFactory, mGoogleCredential)
                            .setApplicationName("P.Muse")
                            .build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // On either failure null is returned and the cache stays empty, so the next call tries to
        // build the publisher again.
        return mAndroidPublisher;
    }

    public static boolean getIsSignInSuccessful(){
        return mIsSignInSuccessful;
    }

    public static void signInSilently(final Activity act) {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(act);
        // The last account may be null; silent sign-in runs unless that account already grants
        // every scope of the default games options.
        if (!GoogleSignIn.hasPermissions(
                signedInAccount,
                signInOption.getScopeArray())) {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(act, signInOption);
            // The listener is tied to the activity, and each outcome, success or failure, arrives
            // asynchronously.
            signInClient.silentSignIn().addOnCompleteListener(
                act,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            PridelioGPlaySDK.onConnected(act, task.getResult());
                        } else {
                            Log.w("PridelioGoogleSignIn", "signInSilently failed", task.getException());
                        }
                    }
                });
        } else {
            // The cached account already has the needed scopes, so it is reported straight away
            // without a network call.
            PridelioGPlaySDK.onConnected(act, signedInAccount);
        }
    }

    public static void initGoogleApiClient(Activity mainActivity, onApiClientBack apiClientBack) {
        Log.i("PridelioGoogleSignIn", "initGoogleApiClient");
        // Each call builds a new client and replaces the stored reference.
        mGoogleApiClient = new GoogleApiClient.Builder(mainActivity)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES_LITE)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i("PridelioGoogleSignIn","onConnected");
                        // The callback receives true when the connection succeeds and false when
                        // it fails; a suspended connection is only logged and does not call it.
                        apiClientBack.onComplete(true);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.i("PridelioGoogleSignIn","onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.i("PridelioGoogleSignIn","链接失败了："+connectionResult.getErrorCode());
                        apiClientBack.onComplete(false);
                    }
                })
                .build();
        if(mGoogleApiClient!=null){
            // Connecting is asynchronous; its outcome is delivered only through the listeners
            // registered above.
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }
}
