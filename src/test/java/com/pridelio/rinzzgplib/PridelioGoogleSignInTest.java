/*
 * Robolectric tests that drive PridelioGoogleSignIn through the example GameActivity. Building the
 * activity runs onCreate, which starts the sign-in screen. Results are fed back with the shadow's
 * callOnActivityResult, which reaches the library through GameActivity.onActivityResult. Play
 * services answers some calls on other threads, so those tests pump the main looper until a log
 * line or callback shows up. The publisher test needs the local OAuthTokenEndpoint server running
 * for the whole test.
 */
package com.pridelio.rinzzgplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.pridelio.rinzzgplib.example.GameActivity;
import com.pridelio.rinzzgplib.stubs.OAuthTokenEndpoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PridelioGoogleSignInTest {
    /**
     * JUnit builds a new instance for each test, and setup() runs onCreate, so every test starts
     * with the sign-in request already issued.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final ShadowActivity host = shadowOf(activity);
    /**
     * Holds only the games-lite scope, the scope the silent sign-in test expects an account to
     * carry before it is connected.
     */
    private final GoogleSignInAccount account = GoogleSignInAccount.zaa("42", "id-token", "player@example.com",
            "Player One", null, null, null, Long.MAX_VALUE, "42", Collections.singleton(Games.SCOPE_GAMES_LITE));

    /**
     * Matches on a substring, so "Player One" is found inside "onConnected account=Player One".
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    // Runs the main looper until done holds: Play services answers from its own threads.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing; the caller's
        // own assertion then reports the timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Work posted from other threads waits in the main looper's queue until idle runs it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * resultCode is always RESULT_OK, so only the packed Status decides whether the library treats
     * the result as success.
     */
    private void signInResult(int requestCode, Status status, GoogleSignInAccount signedIn) {
        host.callOnActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInStatus", status).putExtra("googleSignInAccount", signedIn));
    }

    @Test
    public void signInStartsGoogleSignInScreenForResult() {
        // This is the request onCreate made during setup, not one started by the test.
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        assertEquals(PridelioGoogleSignIn.RC_SIGN_IN, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // The options travel as a parcelable keyed "config" inside a bundle also keyed "config";
        // the check proves the client id given to signIn reached them.
        SignInConfiguration config = started.intent.getBundleExtra("config").getParcelable("config");
        assertEquals(GameActivity.SERVER_CLIENT_ID, config.zba().getServerClientId());
    }

    @Test
    public void signInResultReachesCallbackAndFlag() {
        signInResult(PridelioGoogleSignIn.RC_SIGN_IN, Status.RESULT_SUCCESS, account);
        assertTrue(logged("GameActivity", "signed in"));
        assertTrue(PridelioGoogleSignIn.getIsSignInSuccessful());

        // A request code one past RC_SIGN_IN must be ignored: the flag keeps its true value from
        // the step above and no toast appears.
        Status failed = new Status(CommonStatusCodes.NETWORK_ERROR);
        signInResult(PridelioGoogleSignIn.RC_SIGN_IN + 1, failed, null);
        assertTrue(PridelioGoogleSignIn.getIsSignInSuccessful());
        assertNull(ShadowToast.getLatestToast());

        signInResult(PridelioGoogleSignIn.RC_SIGN_IN, failed, null);
        assertFalse(PridelioGoogleSignIn.getIsSignInSuccessful());
        // NETWORK_ERROR is 7, so the toast text must end in ":7".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(":" + CommonStatusCodes.NETWORK_ERROR));
    }

    @Test
    public void failureWithResolutionStartsItForSignIn() {
        // FLAG_IMMUTABLE is needed because newer Android versions refuse a PendingIntent that
        // names no mutability flag.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        signInResult(PridelioGoogleSignIn.RC_SIGN_IN, new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution), null);
        // The resolution is launched with RC_SIGN_IN, so its result comes back through the same
        // sign-in handler.
        assertEquals(PridelioGoogleSignIn.RC_SIGN_IN, host.getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void signInSilentlyConnectsOnlyAnAccountHoldingTheGamesScope() throws InterruptedException {
        // After zbd the silent attempt is expected to fail, and the failure is only logged later,
        // hence the await.
        zbn.zbc(activity).zbd();
        PridelioGoogleSignIn.signInSilently(activity);
        await(() -> logged("PridelioGoogleSignIn", "signInSilently failed"));
        assertTrue(logged("PridelioGoogleSignIn", "signInSilently failed"));
        // An empty PridelioGPlaySDK log proves onConnected was never called.
        assertTrue(ShadowLog.getLogsForTag("PridelioGPlaySDK").isEmpty());

        // After zbe with the games options and the games-scoped account, onConnected must log
        // before signInSilently returns, since no await comes before the assertion.
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
        PridelioGoogleSignIn.signInSilently(activity);
        assertTrue(logged("PridelioGPlaySDK", "Player One"));
    }

    @Test
    public void initGoogleApiClientReportsTheFailedConnection() throws InterruptedException {
        // A one-element array lets the lambda store the result; null means no answer yet.
        Boolean[] success = new Boolean[1];
        PridelioGoogleSignIn.initGoogleApiClient(activity, result -> success[0] = result);
        await(() -> success[0] != null);
        assertEquals(Boolean.FALSE, success[0]);
        // The log line must end with the numeric SERVICE_INVALID code.
        assertTrue(logged("PridelioGoogleSignIn", "链接失败了：" + ConnectionResult.SERVICE_INVALID));
    }

    @Test
    public void publisherAndAuthorizationUseTheServiceAccountAsset() throws Exception {
        // The asset's token_uri points at this local server, so every token must come from it.
        HttpServer tokenEndpoint = OAuthTokenEndpoint.start();
        try {
            String token = PridelioGoogleSignIn.authorization();
            assertEquals(OAuthTokenEndpoint.lastIssuedToken, token);
            AndroidPublisher publisher = PridelioGoogleSignIn.getPublisher();
            assertEquals("P.Muse", publisher.getApplicationName());
            // getPublisher must return the same cached instance each time.
            assertSame(publisher, PridelioGoogleSignIn.getPublisher());
            token = PridelioGoogleSignIn.authorization();
            // The token still matches the one issued last, so no other token was issued in
            // between.
            assertEquals(OAuthTokenEndpoint.lastIssuedToken, token);
        } finally {
            // stop(0) frees the fixed port at once for any later test.
            tokenEndpoint.stop(0);
        }
    }
}
