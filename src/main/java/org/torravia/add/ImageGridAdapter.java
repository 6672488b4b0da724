/*
 * Extends the shared image adapter with a multi-selection of file paths, drawn as a checkbox on
 * each grid cell. Tapping a cell's image toggles its path in the selection, flips the checkbox and
 * starts a LoadTask carrying the new state. Each change made through the private add and remove
 * helpers calls the optional SelectionListener. Fragments read, restore, clear or delete the
 * selection through the public methods, and deleted files go through the image store.
 */
package org.torravia.add;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.poppytoons.demo.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.torravia.ImageAdapter;
import org.torravia.ImageStore;

public class ImageGridAdapter extends ImageAdapter
{
    /**
     * Holds paths as returned by store.pathAt; callers of getSelectedFiles and setSelectedFiles
     * share this very list object.
     */
    private ArrayList<String> selectedFiles = new ArrayList<>();
    private SelectionListener selectionListener;

    public ImageGridAdapter(Activity activity, ImageStore store)
    {
        super(activity, store);
    }

    private void addSelected(String newItem)
    {
        selectedFiles.add(newItem);

        if (selectionListener != null)
            selectionListener.onSelectionChanged();
    }

    private void removeSelected(String item)
    {
        selectedFiles.remove(item);

        if (selectionListener != null)
            selectionListener.onSelectionChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);

        int size = view.getLayoutParams().height;

        String path = store.pathAt(position);
        Boolean selected = selectedFiles.contains(path);

        CheckBox checkBox = view.findViewById(R.id.grid_item_checkbox);
        // The path rides on the checkbox tag, so the click listener reads it back without looking
        // up the store again.
        checkBox.setTag(path);
        checkBox.setChecked(selected);

        ImageView imageView = view.findViewById(R.id.grid_item_image);
        // A fresh listener is set on every bind, so a recycled cell always carries its current
        // position.
        imageView.setOnClickListener(new ItemClickListener(position, view));

        boolean reloadImage = needsReload(position, imageView);
        Bitmap image = store.getCached(position);

        // Show cached image or placeholder
        if (image != null)
            imageView.setImageBitmap(image);
        else
            imageView.setImageBitmap(store.getPlaceholder(size));

        // Start a new task if the image is not cached, or it is selected and needs reloading
        if (image == null || (image != null && selected && reloadImage))
        {
            LoadTask task = new LoadTask(position, imageView, size, selected);
            startTask(task, imageView);
        }

        return view;
    }

    public void deleteSelected() throws IOException
    {
        // removeSelected edits selectedFiles, so the loop walks a copy; iterating the live list
        // would throw ConcurrentModificationException.
        ArrayList<String> selected = new ArrayList<>(selectedFiles);
        for (String filePath : selected)
        {
            File file = new File(filePath);
            store.deleteFile(file);
            removeSelected(filePath);
        }

        notifyDataSetChanged();
    }

    public void deselectAll()
    {
        // Every store path is passed to removeSelected, firing the selection listener once per
        // path even when nothing was selected; paths not in the store stay selected.
        for (int i = 0; i < store.size(); i++)
            removeSelected(store.pathAt(i));

        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedFiles()
    {
        return selectedFiles;
    }

    public void setSelectionListener(SelectionListener listener)
    {
        this.selectionListener = listener;
    }

    public void setSelectedFiles(ArrayList<String> items)
    {
        // The list is adopted as is, and the selection listener is not called.
        selectedFiles = items;
    }

    private class ItemClickListener implements View.OnClickListener
    {
        final int position;
        final View itemView;

        public ItemClickListener(int position, View view)
        {
            this.position = position;
            this.itemView = view;
        }

        @Override
        public void onClick(View v)
        {
            CheckBox checkBox = itemView.findViewById(R.id.grid_item_checkbox);
            ImageView imageViewImage = itemView.findViewById(R.id.grid_item_image);

            int size = itemView.getLayoutParams().height;
            LoadTask task;

            // The checkbox state decides the direction; after the toggle the task gets the new
            // state, true when just selected and false when just cleared.
            if (!checkBox.isChecked())
            {
                addSelected((String) checkBox.getTag());
                checkBox.toggle();
                task = new LoadTask(position, imageViewImage, size, checkBox.isChecked());
            } else
            {
                removeSelected((String) checkBox.getTag());
                checkBox.toggle();
                task = new LoadTask(position, imageViewImage, size, checkBox.isChecked());
            }

            startTask(task, imageViewImage);
        }
    }

    public interface SelectionListener
    {
        void onSelectionChanged();
    }
}
