/*
 * Shows the cutter settings screen by putting a preference fragment built from pref_cutter into
 * pref_container; BitmapCutterActivity reloads its hold delay when this screen returns.
 */
package org.torravia.cutter;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.poppytoons.demo.R;

import org.torravia.BasePreferenceActivity;

public class BitmapCutterPreferencesActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.pref_container, createPreferenceFragment(R.xml.pref_cutter));
		ft.commit();
	}
}
