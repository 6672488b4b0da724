/*
 * Lets the user manage images through a grid adapter built over the images directory. New images
 * come from a gallery pick, a hand-drawing screen or the camera. The selection can be deleted,
 * sent to the cutter, or returned to the hosting activity whole or as one background file. Menus
 * and the delete confirmation are shown as child dialogs through a DialogLauncher, and their
 * answers return as fragment results keyed by each dialog's ID, read under "WHICH" and routed to
 * the handle methods. Gallery picks and cutter returns arrive in onActivityResult under request
 * codes 2 and 3, and gallery images are copied off the main thread by LoadImageTask.
 */
package org.torravia.add;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.poppytoons.demo.R;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.torravia.FileUtils;
import org.torravia.ImageStore;
import org.torravia.cutter.BitmapCutterActivity;
import org.torravia.dialogs.ButtonDialog;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.dialogs.ListDialog;
import org.torravia.fragments.RetainedAdapterFragment;
import org.torravia.handdraw.BitmapHandDrawActivity;
import org.torravia.util.MimeTypes;

public class AddUserFragment extends Fragment
{
    private ImageGridAdapter adapter;
    private Button cutButton;
    private Button moreButton;
    private TextView noImagesLabel;
    Handler handler = new Handler();
    private RetainedAdapterFragment fragmentHolder;
    private DialogLauncher dialogLauncher;

    public static AddUserFragment newInstance()
    {
        return new AddUserFragment();
    }

    /**
     * Only activities matching the default category count, the category startActivity adds to
     * implicit intents; an empty result lets callers show a toast instead of launching an intent
     * no app can take.
     */
    private boolean canHandleIntent(Intent intent)
    {
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    private boolean hasCamera()
    {
        // Any camera, front or back, counts; without one the new-image menu has no third item, so
        // choice 2 never reaches handleNewImageChoice.
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void handleMoreChoice(int choice)
    {
        // Choices are indices into showMoreDialog's item list: 0 is the delete entry, 1 the
        // background entry.
        switch (choice)
        {
            case 0: // Delete
                showDeleteDialog();
                break;
            case 1: // Use as background
            {
                Intent intent = new Intent();
                ArrayList<String> selected = ((ImageGridAdapter) fragmentHolder.getAdapter()).getSelectedFiles();
                // The last selected path is returned, so a selection [a, b, c] sends back c; the
                // more button is enabled only for a non-empty selection, which this read needs.
                intent.putExtra("BACKGROUND_FILE", selected.get(selected.size() - 1));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            }
        }
    }

    private void refreshState()
    {
        // Runs as the adapter's listener, so button states and the empty label are both recomputed
        // after each data change.
        updateButtonsEnabled();

        if (fragmentHolder.getAdapter().getCount() > 0)
        {
            noImagesLabel.setVisibility(View.INVISIBLE);
        } else
        {
            noImagesLabel.setVisibility(View.VISIBLE);
            noImagesLabel.setText(R.string.no_image_files);
        }
    }

    private void updateButtonsEnabled()
    {
        int selectedCount
                = ((ImageGridAdapter) fragmentHolder.getAdapter()).getSelectedFiles().size();
        // Cut and more act on the selection, so both are disabled while it is empty; done is not
        // tied to this state.
        if (selectedCount == 0)
        {
            cutButton.setEnabled(false);
            moreButton.setEnabled(false);
        } else
        {
            cutButton.setEnabled(true);
            moreButton.setEnabled(true);
        }
    }

    private void onCutClicked(View view)
    {
        ImageGridAdapter adapter = (ImageGridAdapter) fragmentHolder.getAdapter();

        Intent intent = new Intent(getContext(), BitmapCutterActivity.class);
        // The adapter's live selection list is sent; request code 3 makes onActivityResult clear
        // the selection when the cutter returns, whatever its result code.
        intent.putExtra("IMAGE_FILES", adapter.getSelectedFiles());

        startActivityForResult(intent, 3);
    }

    private void onDoneClicked(View view)
    {
        Intent intent = new Intent();
        ArrayList<String> selected = ((ImageGridAdapter) fragmentHolder.getAdapter()).getSelectedFiles();
        // Unlike cut and more, done is never disabled, so an empty list can be returned here.
        intent.putExtra("IMAGE_FILES", selected);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void onNewClicked(View view)
    {
        showNewImageDialog();
    }

    private void onMoreClicked(View v)
    {
        showMoreDialog();
    }

    private void handleNewImageChoice(int choice)
    {
        // Choices are indices into showNewImageDialog's items in insertion order: 0 gallery, 1
        // hand draw, 2 camera when present.
        switch (choice)
        {
            case 0: // From gallery
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                if (canHandleIntent(intent))
                {
                    // Being offline only triggers a warning; the picker still opens with request
                    // code 2.
                    if (!FileUtils.isNetworkConnected())
                        Toast.makeText(getContext(), R.string.add_from_gallery_warning, Toast.LENGTH_LONG).show();

                    startActivityForResult(intent, 2);
                } else
                    Toast.makeText(getContext(), R.string.no_application_found, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: // Hand draw
            {
                Intent intent = new Intent(getContext(), BitmapHandDrawActivity.class);
                // No result is awaited; the grid picks up changes through the deferred refresh
                // onResume posts when this fragment resumes.
                startActivity(intent);
                break;
            }
            case 2: // From camera
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String defName = getString(R.string.default_sprite_filename);

                // Storage is checked before an output name is picked, and returning here skips the
                // launch altogether.
                if (!FileUtils.ensureStorage(getContext()))
                    return;

                // The capture is named in the images directory, the same one this fragment builds
                // a new adapter over, with a .jpg suffix.
                File output =
                        FileUtils.nextFileName(FileUtils.getImagesDir(), defName, ".jpg");

                // The camera app receives a content URI from FileProvider rather than the raw file
                // path.
                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        "com.example.animator.fileprovider",
                        output);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // This launch carries no request code, so onActivityResult never sees the capture;
                // the grid refresh comes from onResume.
                if (canHandleIntent(intent))
                    startActivity(intent);
                else
                    Toast.makeText(getContext(), R.string.no_application_found, Toast.LENGTH_SHORT).show();

                break;
            }
        }
    }

    private void onDeleteConfirmed(int which)
    {
        // Only the positive button deletes; the neutral cancel button leaves the selection alone.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            if (!FileUtils.ensureStorage(getContext()))
                return;

            ImageGridAdapter adapter = (ImageGridAdapter) fragmentHolder.getAdapter();

            try
            {
                // deleteSelected unselects each file as it goes, so on an IOException the files
                // handled before it are already out of the selection.
                adapter.deleteSelected();
                Toast.makeText(getContext(), getString(R.string.images_deleted), Toast.LENGTH_SHORT).show();
            } catch (IOException e)
            {
                Toast.makeText(getContext(), getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onNewImageResult(String requestKey, Bundle result)
    {
        // A missing "WHICH" key yields 0, which handleNewImageChoice takes as the gallery entry.
        int choice = result.getInt("WHICH");
        handleNewImageChoice(choice);
    }

    private void onMoreResult(String requestKey, Bundle result)
    {
        int choice = result.getInt("WHICH");
        handleMoreChoice(choice);
    }

    private void onDeleteResult(String requestKey, Bundle result)
    {
        onDeleteConfirmed(result.getInt("WHICH"));
    }

    private void showDeleteDialog()
    {
        ImageGridAdapter adapter = (ImageGridAdapter) fragmentHolder.getAdapter();
        ArrayList<String> selected = adapter.getSelectedFiles();
        // An empty selection shows nothing, which also keeps the count in the message above zero.
        if (selected.size() == 0)
            return;

        // Locale.US fixes how the count is formatted, e.g. 3 prints as "3" whatever the device
        // locale.
        String message = String.format(Locale.US, getString(R.string.delete_selected_images), selected.size());

        Bundle bundle = new Bundle();
        // This ID must equal a key registered in onCreate so the result reaches onDeleteResult.
        bundle.putString("ID", "DIALOG_CONFIRM_DELETE");
        bundle.putString("TITLE", getString(R.string.warning));
        bundle.putString("MESSAGE", message);
        bundle.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_ok_button));
        bundle.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));

        ButtonDialog dialog = new ButtonDialog();
        dialog.setArguments(bundle);
        dialogLauncher.showDialog(dialog, ButtonDialog.TAG);
    }

    private void showMoreDialog()
    {
        Bundle bundle = new Bundle();
        // "DIALOG_MORE" is the key onCreate routes to onMoreResult.
        bundle.putString("ID", "DIALOG_MORE");
        bundle.putString("TITLE", getString(R.string.add_menu_more_title));

        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.add_menu_more_delete));
        items.add(getString(R.string.add_menu_more_set_background));
        bundle.putStringArrayList("ITEMS", items);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(bundle);
        dialogLauncher.showDialog(dialog, ListDialog.TAG);
    }

    private void showNewImageDialog()
    {
        Bundle bundle = new Bundle();
        bundle.putString("ID", "DIALOG_NEW_IMAGE");
        bundle.putString("TITLE", getString(R.string.new_image));

        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.menu_new_from_gallery));
        items.add(getString(R.string.menu_new_hand_draw_it));
        // The camera entry goes last, so gallery and hand draw keep indices 0 and 1 on devices
        // with or without a camera.
        if (hasCamera())
            items.add(getString(R.string.menu_new_from_camera));
        bundle.putStringArrayList("ITEMS", items);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(bundle);
        dialogLauncher.showDialog(dialog, ListDialog.TAG);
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
        // Posting defers the refresh to a later main-loop pass, and onPause removes it if the
        // fragment pauses first.
        handler.post(adapter::notifyDataSetChanged);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The selection is saved under "IMAGE_FILES", the same key onCreate reads back.
        ImageGridAdapter adapter = (ImageGridAdapter) fragmentHolder.getAdapter();
        ArrayList<String> selected = adapter.getSelectedFiles();
        outState.putStringArrayList("IMAGE_FILES", selected);
    }

    /**
     * Copies a picked image into the images directory.
     */
    private class LoadImageTask extends AsyncTask<Uri, Void, Boolean>
    {

        // This method is run on a background thread, so don't update the UI here!
        @Override
        protected Boolean doInBackground(Uri... uris)
        {
            // Only the first URI is used; onActivityResult passes exactly one.
            Uri uri = uris[0];

            // Guess the extension for the file we're going to create
            String mimeType = MimeTypes.getMimeType(uri);
            // When the MIME type is unknown, the copy is named with .jpg.
            String extension = mimeType != null
                    ? MimeTypes.getExtension(mimeType) : ".jpg";

            // Compute the destination file name
            String defName = getString(R.string.default_sprite_filename);
            File file = FileUtils.nextFileName(FileUtils.getImagesDir(), defName, extension);

            // Try to copy the image to it
            if (FileUtils.copyUriToFile(uri, file))
                return true;

            // Something went wrong so clean up after ourselves
            //noinspection ResultOfMethodCallIgnored
            file.delete();

            // false makes onPostExecute show an error toast instead of refreshing.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            // onPostExecute runs on the main thread, so the adapter can be notified here to show
            // the new file.
            if (success)
            {
                fragmentHolder.getAdapter().notifyDataSetChanged();
            } else
            {
                Toast.makeText(getContext(), R.string.error_adding_images, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 2: // From gallery
                // Cancelled picks are ignored; for an OK result the picked URI is copied in the
                // background once storage is confirmed.
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = data.getData();
                    Timber.d("selected image: " + uri);

                    if (!FileUtils.ensureStorage(getContext()))
                        return;

                    AsyncTask<Uri, Void, Boolean> task = new LoadImageTask();
                    task.execute(uri);
                }
                break;
            case 3: // Cut activity
                ((ImageGridAdapter) fragmentHolder.getAdapter()).deselectAll();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fragmentHolder = RetainedAdapterFragment.getInstance(getParentFragmentManager());
        adapter = (ImageGridAdapter) fragmentHolder.getAdapter();

        // If there is no existing adapter, start anew
        if (adapter == null)
        {
            File imagesDir = FileUtils.getImagesDir();
            adapter = new ImageGridAdapter(getActivity(),
                    new ImageStore(imagesDir, FileUtils.getMemoryClassMb()));
            fragmentHolder.setAdapter(adapter);
        }
        // Items are inflated with the current activity, not a destroyed one the adapter was made
        // with.
        adapter.setActivity(getActivity());

        if (savedInstanceState != null)
        {
            ArrayList<String> files = savedInstanceState.getStringArrayList("IMAGE_FILES");
            if (files != null)
                adapter.setSelectedFiles(files);
        }

        // Listeners are registered in onCreate with this fragment as lifecycle owner, so dialog
        // results are delivered only while it is at least started, and a recreated fragment
        // registers them again.
        getChildFragmentManager().setFragmentResultListener("DIALOG_NEW_IMAGE", this, this::onNewImageResult);
        getChildFragmentManager().setFragmentResultListener("DIALOG_MORE", this, this::onMoreResult);
        getChildFragmentManager().setFragmentResultListener("DIALOG_CONFIRM_DELETE", this, this::onDeleteResult);

        // The launcher is added as a lifecycle observer of this fragment and shows dialogs through
        // the child fragment manager, the same one the result listeners sit on.
        dialogLauncher = new DialogLauncher(getChildFragmentManager());
        getLifecycle().addObserver(dialogLauncher);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.add_user_content, container, false);

        GridView gridView = view.findViewById(R.id.add_grid);
        gridView.setAdapter(adapter);

        noImagesLabel = view.findViewById(R.id.add_no_images_label);
        moreButton = view.findViewById(R.id.add_more_button);
        moreButton.setOnClickListener(this::onMoreClicked);
        cutButton = view.findViewById(R.id.add_cut_button);
        cutButton.setOnClickListener(this::onCutClicked);
        view.findViewById(R.id.add_new_button).setOnClickListener(this::onNewClicked);
        view.findViewById(R.id.add_done_button).setOnClickListener(this::onDoneClicked);

        // The adapter may be kept from an earlier instance, so its listeners are pointed at this
        // view's buttons and label each time.
        adapter.setListener(this::refreshState);
        adapter.setSelectionListener(this::updateButtonsEnabled);

        return view;
    }

}
