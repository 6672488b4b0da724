package org.torravia;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.poppytoons.demo.R;

/**
 * Base of the settings screens. Its content is one container, R.id.pref_container, into which a
 * subclass puts the fragment made by createPreferenceFragment for its preference XML. Values are
 * stored in the default shared preferences, where FileUtils.getPreference* reads them.
 */
public class BasePreferenceActivity extends AppCompatActivity {

    private static final String ARG_PREFERENCES = "PREFERENCES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.pref_container);
        setContentView(container);
        // The scene editor reapplies its preferences only on RESULT_OK.
        setResult(RESULT_OK);
    }

    /**
     * @param preferencesResId R.xml resource of the preference screen
     * @return a fragment that shows that screen
     */
    protected Fragment createPreferenceFragment(int preferencesResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_PREFERENCES, preferencesResId);
        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(getArguments().getInt(ARG_PREFERENCES), rootKey);
        }
    }
}
