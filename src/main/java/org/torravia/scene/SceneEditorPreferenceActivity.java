/*
 * Settings screen for the scene editor. After the base setup it puts a preference fragment built
 * from the editor preference XML into the pref_container view.
 */
package org.torravia.scene;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.poppytoons.demo.R;

import org.torravia.BasePreferenceActivity;

public class SceneEditorPreferenceActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.pref_container, createPreferenceFragment(R.xml.pref_editor));
        transaction.commit();
	}
}
