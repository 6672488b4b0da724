package org.torravia.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.torravia.ImageAdapter;

/**
 * Retained Fragment to hold an ImageAdapter. 
 */
public class RetainedAdapterFragment extends Fragment {

	/**
	 * The default tag.
	 */
	public static final String TAG = RetainedAdapterFragment.class.getName();
	/**
	 * Null until setAdapter is called; callers check for null before creating one.
	 */
	private ImageAdapter adapter;

	public static RetainedAdapterFragment getInstance(FragmentManager fragmentManager) {
		return getOrCreate(fragmentManager, TAG);
	}

	/**
	 * Get or create a RetainedAdapterFragment.
	 * @param fragmentManager the manager to look up or add the fragment
	 * @param tag the tag of the fragment
	 * @return the existing or newly added fragment
	 */
	public static RetainedAdapterFragment getOrCreate(FragmentManager fragmentManager, String tag) {
		RetainedAdapterFragment result = (RetainedAdapterFragment) fragmentManager.findFragmentByTag(tag);
		// commit is asynchronous, so findFragmentByTag cannot see a newly added fragment until the
		// transaction runs; callers use the returned instance.
		if(result == null) {
			result = new RetainedAdapterFragment();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(result, tag);
			fragmentTransaction.commit();
		}
		return result;
	}


	public ImageAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ImageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter across configuration changes instead of
		// rebuilding it.
		setRetainInstance(true);
	}
}
