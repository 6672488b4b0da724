/*
 * Shows a selectable image grid for one of two tabs, animations when its TAB_INDEX argument is 0
 * and backgrounds otherwise, and hands the selection back to the hosting activity. onCreate
 * fetches or creates an ImageGridAdapter over that directory, kept in a RetainedAdapterFragment
 * holder rather than in this fragment. onCreateView then binds the grid and points the adapter's
 * two listeners at this instance's label and done button. The selection is written to saved state
 * and restored into the adapter on recreation, and a done click ends the activity with an OK
 * result.
 */
package org.torravia.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.poppytoons.demo.R;

import java.io.File;
import java.util.ArrayList;

import org.torravia.FileUtils;
import org.torravia.ImageStore;
import org.torravia.fragments.RetainedAdapterFragment;

public class AddSubscriptionFragment extends Fragment
{

    private ImageGridAdapter adapter;
    private TextView noImagesLabel;
    private Button doneButton;
    Handler handler = new Handler();
    private int tabIndex;
    private RetainedAdapterFragment fragmentHolder;

    /**
     * The tab index travels in the arguments bundle so it survives recreation; onCreate reads it
     * back and expects it to be there.
     */
    public static AddSubscriptionFragment newInstance(int tabNumber)
    {
        AddSubscriptionFragment fragment = new AddSubscriptionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("TAB_INDEX", tabNumber);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Drops every pending post, including the deferred refresh queued in onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The refresh is posted rather than run, so it happens on a later main-loop pass; onPause
        // removes it if the fragment pauses first.
        handler.post(adapter::notifyDataSetChanged);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The selection is saved from the shared adapter under "IMAGE_FILES", the same key onCreate
        // reads back.
        ImageGridAdapter adapter = (ImageGridAdapter) fragmentHolder.getAdapter();
        ArrayList<String> selected = adapter.getSelectedFiles();
        outState.putStringArrayList("IMAGE_FILES", selected);
    }

    public void onDoneClicked(View view)
    {
        Intent intent = new Intent();
        ArrayList<String> selected = ((ImageGridAdapter) fragmentHolder.getAdapter()).getSelectedFiles();
        // For example, a selection of [a, b] returns the whole list on tab 0 but only b as
        // BACKGROUND_FILE on tab 1; reading the last element needs a non-empty selection, which
        // the done button's enabled state enforces.
        if (tabIndex == 0) // Animation
            intent.putExtra("IMAGE_FILES", selected);
        else
            intent.putExtra("BACKGROUND_FILE", selected.get(selected.size() - 1));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public void updateNoImagesLabel()
    {
        // INVISIBLE rather than GONE keeps the label's layout space while images exist.
        if (fragmentHolder.getAdapter().getCount() > 0)
        {
            noImagesLabel.setVisibility(View.INVISIBLE);
        } else
        {
            noImagesLabel.setVisibility(View.VISIBLE);
            noImagesLabel.setText(R.string.no_image_files);
        }
    }

    public void updateDoneButton()
    {
        int count = ((ImageGridAdapter) fragmentHolder.getAdapter()).getSelectedFiles().size();
        doneButton.setEnabled(count != 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        File imagesDir;
        Bundle bundle = getArguments();
        tabIndex = bundle.getInt("TAB_INDEX");
        if (tabIndex == 0)
            imagesDir = FileUtils.getAnimationsDir(); // First tab gets the animations
        else
            imagesDir = FileUtils.getBackgroundsDir(); // Second tab gets the backgrounds

        // The holder is requested with the directory path, so the two tabs, which read different
        // directories, ask for it with different values.
        fragmentHolder = RetainedAdapterFragment.getOrCreate(getParentFragmentManager(), imagesDir.toString());
        adapter = (ImageGridAdapter) fragmentHolder.getAdapter();

        // If there is no existing adapter, start anew
        if (adapter == null)
        {
            adapter = new ImageGridAdapter(getActivity(),
                    new ImageStore(imagesDir, FileUtils.getMemoryClassMb()));
            fragmentHolder.setAdapter(adapter);
        }
        // Items are inflated with the current activity, not a destroyed one the adapter was made
        // with.
        adapter.setActivity(getActivity());

        if (savedInstanceState != null)
        {
            // A saved selection replaces whatever list the adapter held, without calling the
            // selection listener.
            ArrayList<String> files = savedInstanceState.getStringArrayList("IMAGE_FILES");
            if (files != null)
                adapter.setSelectedFiles(files);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.add_subscription_content, container, false);

        // Set up the "done" button
        doneButton = view.findViewById(R.id.add_done_button);
        // Enabled only for a non-empty selection, which a retained or restored adapter may already
        // hold; the selection listener keeps it in step afterwards.
        updateDoneButton();
        doneButton.setOnClickListener(this::onDoneClicked);

        noImagesLabel = view.findViewById(R.id.add_no_images_label);

        GridView gridView = view.findViewById(R.id.add_grid);
        gridView.setAdapter(adapter);

        // Both listeners are reassigned on every view creation, so an adapter kept from an earlier
        // instance calls back into this fragment's current views.
        adapter.setSelectionListener(this::updateDoneButton);
        adapter.setListener(this::updateNoImagesLabel);

        return view;
    }

}
