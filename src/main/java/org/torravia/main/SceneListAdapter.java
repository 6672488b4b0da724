/*
 * Builds each row of the scene list from a new or recycled view: a menu button, a label and a
 * preview image, all tied to the scene file at that position. The label and preview come from the
 * store's caches when present. Otherwise the row shows the plain file name or a placeholder, and a
 * background task fills it in later. The store must be a SceneInfoCache, since labels are read and
 * loaded through that class.
 */
package org.torravia.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.poppytoons.demo.R;

import java.io.File;

import util.log.Logger;
import org.torravia.FileUtils;
import org.torravia.ImageAdapter;
import org.torravia.ImageStore;
import org.torravia.ViewLoadTask;

/**
 * List adapter for the scene list.
 */
public class SceneListAdapter extends ImageAdapter {
    /**
     * Shared by every row's menu button. Each button's tag holds its row's File, so one listener
     * serves all rows.
     */
    private View.OnClickListener clickListener;

    public SceneListAdapter(Activity activity, ImageStore store) {
        super(activity, store);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflate a new view
            convertView = activity.getLayoutInflater().inflate(R.layout.scene_list_item,
                    parent, false);
            Logger.debug("loader: got new view at " + position);
        } else {
            Logger.debug("loader: recycling view at " + position);
        }
        ImageButton button = (ImageButton) convertView.findViewById(R.id.scene_list_item_button);
        TextView textView = (TextView) convertView.findViewById(R.id.scene_list_item_label);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.scene_list_item_image);
        boolean reloadImage = needsReload(position, imageView);
        boolean reloadInfo = needsReload(position, textView);

        File srcFile = new File(store.pathAt(position));
        // The File tags let click handlers find the scene behind a row or its button.
        convertView.setTag(srcFile);
        button.setVisibility(View.VISIBLE);
        // Kept non-focusable so the row itself can still receive list item clicks.
        button.setFocusable(false);
        button.setTag(srcFile);
        if (clickListener != null) {
            button.setOnClickListener(clickListener);
        }
        String description = ((SceneInfoCache) store).getSceneInfo(position);
        if (description != null) {
            textView.setText(description);
        } else {
            if (reloadInfo) {
                // need to load the scene info
                textView.setText(FileUtils.removeSuffix(srcFile.getName(), ".scene"));
                startTask(new LabelLoadTask(position, textView), textView);
                Logger.debug("loader: started " + position);
            }

        }
        Bitmap bm = store.getCached(position);
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            if (reloadImage) {
                imageView.setImageBitmap(store.getPlaceholder(90));
                startTask(new LoadTask(position, imageView, 90, false),
                        imageView);
            }
        }
        return convertView;
    }

    /**
     * Loads one label off the UI thread. loadSceneInfo also caches the label in the store, so
     * later getView calls find it through getSceneInfo.
     */
    protected class LabelLoadTask extends ViewLoadTask {
        public LabelLoadTask(int position, View textView) {
            super(position, textView);
        }

        @Override
        protected String doInBackground(Void... obj) {
            return ((SceneInfoCache) SceneListAdapter.this.store).loadSceneInfo(position);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                // don't update the label once the task has been cancelled
                return;
            }
            ((TextView) viewRef.get()).setText((String) result);
        }
    }


}
