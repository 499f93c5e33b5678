package com.pridelio.rinzzgplib.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pridelio.rinzzgplib.PridelioGoogleSignIn;

// A game's Activity: signs the player in on start and hands the sign-in result on to the library.
public class GameActivity extends Activity {
    public static final String SERVER_CLIENT_ID = "1234-game.apps.googleusercontent.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PridelioGoogleSignIn.signIn(this, SERVER_CLIENT_ID, () -> Log.i("GameActivity", "signed in"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PridelioGoogleSignIn.onActivityResult(requestCode, resultCode, data);
    }
}
