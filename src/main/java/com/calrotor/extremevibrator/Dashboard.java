/*
 * Shows the vibe sync screen by putting its fragment into the activity's content view when the
 * activity starts.
 */
package com.calrotor.extremevibrator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: hosts the vibe sync screen.
 */
public class Dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh starts only: on recreation the fragment manager restores the fragment itself, and
        // a second replace would throw away the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentVibesync())
                    .commit();
        }
    }
}
