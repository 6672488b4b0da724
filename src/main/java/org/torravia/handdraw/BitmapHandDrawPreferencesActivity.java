/*
 * Shows the hand-drawing settings screen by placing a preference fragment, built from the handdraw
 * preference XML, into the pref_container view when the activity is created.
 */
package org.torravia.handdraw;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.poppytoons.demo.R;

import org.torravia.BasePreferenceActivity;

public class BitmapHandDrawPreferencesActivity extends BasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.pref_container, createPreferenceFragment(R.xml.pref_handdraw));
        transaction.commit();
    }
}
