/*
 * Builds the start screen's button panel and sends each button click to the hosting activity
 * through StartFragmentListener, which onAttach requires the activity to implement. onCreateView
 * inflates the layout, wires the buttons and then reveals an underlined tutorial link only when
 * the stored run count is exactly 1. Clicking that link passes both a YouTube-scheme intent and a
 * web intent to FileUtils.startAnyActivity.
 */
package org.torravia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.poppytoons.demo.R;

import org.torravia.FileUtils;

/**
 * The initial fragment which is shown when the application is started.
 */
public class StartFragment extends Fragment {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface StartFragmentListener {
		public void onShare();

		public void onCreateScene();

		public void onOpen();

		public void onAbout();
	}

	private StartFragmentListener listener;
	private ViewGroup buttonContainer;

	private void onCreateClicked(View v) {
		this.listener.onCreateScene();
	}

	private void onOpenClicked(View v) {
		this.listener.onOpen();
	}

	private void onShareClicked(View v) {
		this.listener.onShare();
	}

	private void onAboutClicked(View v) {
		this.listener.onAbout();
	}

	private void showTutorialLinkIfFirstRun() {
		String keyName = this.getString(R.string.pref_run_count_key);
		int runCount = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getInt(keyName, 0);
		// A missing preference key reads as 0, so the link stays hidden unless the stored count
		// equals exactly 1.
		if (runCount == 1) {
			TextView tutorialLink = (TextView) this.buttonContainer.findViewById(R.id.start_buttons_tutorial_link);
			tutorialLink.setOnClickListener(new TutorialLinkClickListener());
			// OR-ing in the underline flag keeps any paint flags the layout already set.
			tutorialLink.setPaintFlags(tutorialLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tutorialLink.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast uses getActivity() rather than the parameter; a host without the interface
			// fails here with a message naming the activity.
			this.listener = (StartFragmentListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement StartFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.buttonContainer = (ViewGroup) inflater.inflate(R.layout.start_buttons, container, false);
		this.buttonContainer.findViewById(R.id.start_buttons_create).
			setOnClickListener((v) -> onCreateClicked(v));
		View openButton = this.buttonContainer.findViewById(R.id.start_buttons_open);
		// The open button is treated as optional in the layout, while the other three buttons are
		// assumed present, since a null lookup would throw on setOnClickListener.
		if (openButton != null)
			openButton.setOnClickListener((v) -> onOpenClicked(v));
		this.buttonContainer.findViewById(R.id.start_buttons_share).
			setOnClickListener((v) -> onShareClicked(v));
		this.buttonContainer.findViewById(R.id.start_buttons_about).
			setOnClickListener((v) -> onAboutClicked(v));
		// This must come after buttonContainer is assigned, because the tutorial link is looked up
		// inside that view.
		showTutorialLinkIfFirstRun();
		return this.buttonContainer;
	}
	
	private class TutorialLinkClickListener implements View.OnClickListener {
		/**
		 * On clicking the tutorial link, open the tutorial video in the YouTube app or the browser.
		 */
		@Override
		public  void onClick(View v) {
			// The app-scheme intent is listed before the web intent.
			Intent[] possibleIntents = {
                    new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://vFKLpOXa7KU")),
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/vFKLpOXa7KU"))
            };
            FileUtils.startAnyActivity(StartFragment.this.getActivity(), possibleIntents);
		}
	}
}
