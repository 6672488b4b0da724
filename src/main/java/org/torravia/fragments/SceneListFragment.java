package org.torravia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.poppytoons.demo.R;

import java.io.File;

import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.ImageAdapter;
import org.torravia.main.SceneInfoCache;
import org.torravia.main.SceneListAdapter;

public class SceneListFragment extends Fragment {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface SceneListFragmentListener {
		/**
		 * Callback for when an item is opened for edit.
		 */
		public void onSceneOpened(File scene);

		/**
		 * Callback for when an item's menu button is clicked.
		 */
		public void onSceneMenuClicked(File scene);
	}
	
	private RetainedAdapterFragment adapterFragment;
	private SceneListFragmentListener listener;
	private View rootView;

	@Override
	public void onStart() {
		super.onStart();
		refreshScenes();
	}

	/**
	 * Called from onStart, so it runs only after onCreateView has set adapterFragment; calling it
	 * before the view exists would dereference null.
	 */
	public void refreshScenes() {
		adapterFragment.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement SceneListFragmentListener; any other host fails
			// here with a message naming the activity.
			listener = (SceneListFragmentListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement SceneListFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.scene_list, container, false);
		adapterFragment = RetainedAdapterFragment.getInstance(getFragmentManager());
		SceneListAdapter adapter = (SceneListAdapter) adapterFragment.getAdapter();
		// The adapter lives in the retained fragment, so it is null only the first time; after an
		// activity is recreated the existing adapter and its scene cache are reused.
		if(adapter == null) {
			adapter = new SceneListAdapter(getActivity(), new SceneInfoCache(FileUtils.getSavedDir(), FileUtils.getMemoryClassMb()));
			adapterFragment.setAdapter(adapter);
		}
		// Rows are inflated with the current activity, not a destroyed one the adapter was made
		// with.
		adapter.setActivity(getActivity());

		ListView sceneList = (ListView) rootView.findViewById(R.id.scene_list);
		sceneList.setAdapter(adapter);
		sceneList.setOnItemClickListener(new SceneItemClickListener());
		// These listeners are set again on every view creation so they refer to this fragment's
		// current rootView rather than one from a destroyed view.
		adapter.setClickListener(new FileClickListener());
		adapter.setListener(new EmptyLabelUpdater());

		return rootView;
	}

	private class EmptyLabelUpdater implements ImageAdapter.Listener {
		@Override
		public void onChanged() {
			final TextView emptyLabel = (TextView) rootView.findViewById(R.id.scene_list_no_files_label);
			// INVISIBLE hides the label but keeps its layout space.
			if (adapterFragment.getAdapter().getCount() > 0) {
				emptyLabel.setVisibility(View.INVISIBLE);
			} else {
				emptyLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	private class FileClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The menu button's tag must hold the scene File; any other tag fails the cast.
			File file = (File) v.getTag();
			listener.onSceneMenuClicked(file);
		}
	}

	private class SceneItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row view's tag must hold the scene File, as with the menu button.
			final File fileClicked = (File) view.getTag();
			Animator.getInstance().getScenePaths().remove(fileClicked.getAbsolutePath());
			((SceneInfoCache)(adapterFragment.getAdapter().getStore())).evictSceneInfo(fileClicked.getAbsolutePath()); // Force reload of sceneInfo
			// Notify the main activity an item has been selected.
			listener.onSceneOpened(fileClicked);
		}
	}
}
