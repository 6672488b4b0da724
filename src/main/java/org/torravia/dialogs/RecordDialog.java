/*
 * Recording-settings dialog that lets the user pick a tool mode from a row of toggle buttons and a
 * speed from a five-step seek bar. onCreate reads the starting TOOLMODE and SPEED from the
 * arguments. onCreateDialog inflates the layout, wires the buttons, clicks the button for the
 * starting mode and positions the seek bar. Each later choice is written back into the arguments
 * under the same keys, so when an inherited ButtonDialog button closes the dialog, the caller gets
 * the current selection in that bundle.
 */
package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import com.poppytoons.demo.R;

import org.torravia.FileUtils;
import org.torravia.scene.SceneEditor.ToolMode;
import org.torravia.scene.SceneEditorActivity;

public class RecordDialog extends ButtonDialog {

    /**
     * Starting mode; TOOLMODE must be present, since onCreateDialog switches on it.
     */
    protected ToolMode toolMode;
    /**
     * Starting speed as a value of FileUtils.qualityLevels, not a seek-bar position;
     * onCreateDialog maps it to a position by searching that array.
     */
    protected int speed;

    private class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user and programmatic changes alike, keeping the label and SPEED in step
            // with the bar.
            setSpeed(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The position picks the label and indexes qualityLevels for the stored SPEED value; positions
     * outside 0 to 4 leave the label as it was.
     */
    private void setSpeed(int seekBarProgress) {
        // Add a tooltip based on the seekbar value
        TextView speedText = contentView.findViewById(R.id.record_speed_label);
        switch (seekBarProgress) {
            case 0:
                speedText.setText(getString(R.string.speed_tooltip_slowest));
                break;
            case 1:
                speedText.setText(getString(R.string.speed_tooltip_slow));
                break;
            case 2:
                speedText.setText(getString(R.string.speed_tooltip_normal));
                break;
            case 3:
                speedText.setText(getString(R.string.speed_tooltip_fast));
                break;
            case 4:
                speedText.setText(getString(R.string.speed_tooltip_fastest));
                break;
        }

        // And store it
        getArguments().putInt("SPEED", FileUtils.qualityLevels[seekBarProgress]);
    }

    /**
     * Unchecks each ToggleButton directly inside the group, so that only the one
     * ToolButtonListener checks next stays on, like a radio group.
     */
    private void clearToolButtons() {
        ViewGroup group = contentView.findViewById(R.id.record_tool_buttons);
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof ToggleButton) {
                ((ToggleButton) child).setChecked(false);
            }
        }
    }

    private class ToolButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ToggleButton btn = (ToggleButton) v;

            TextView toolLabel = contentView.findViewById(R.id.record_tool_label);
            // Clearing must come before checking, or the clicked button would be unchecked too;
            // re-checking also undoes the click's own toggle when the button was already on.
            clearToolButtons();
            btn.setChecked(true);

            // Defaults to MULTI, so an unrecognised button id selects MULTI.
            ToolMode selectedMode = ToolMode.MULTI;
            int id = v.getId();
            if (id == R.id.record_multi_button) {
                selectedMode = ToolMode.MULTI;
            } else if (id == R.id.record_move_button) {
                selectedMode = ToolMode.MOVE;
            } else if (id == R.id.record_resize_button) {
                selectedMode = ToolMode.RESIZE;
            } else if (id == R.id.record_opacity_button) {
                selectedMode = ToolMode.OPACITY;
            } else if (id == R.id.record_feature_rotate_button) {
                selectedMode = ToolMode.FEATURE_ROTATE;
            }

            androidx.fragment.app.FragmentActivity activity = getActivity();
            // The label text comes from SceneEditorActivity, so it is only set under that host;
            // TOOLMODE is stored either way.
            if (activity instanceof SceneEditorActivity) {
                toolLabel.setText(((SceneEditorActivity) activity).toolModeLabel(selectedMode));
            }

            // We use this as a data container to return results
            getArguments().putSerializable("TOOLMODE", selectedMode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        contentView = getActivity().getLayoutInflater().inflate(R.layout.record, null);

        ToggleButton btn = contentView.findViewById(R.id.record_multi_button);
        btn.setOnClickListener(new ToolButtonListener());

        btn = contentView.findViewById(R.id.record_move_button);
        btn.setOnClickListener(new ToolButtonListener());

        btn = contentView.findViewById(R.id.record_resize_button);
        btn.setOnClickListener(new ToolButtonListener());

        btn = contentView.findViewById(R.id.record_opacity_button);
        btn.setOnClickListener(new ToolButtonListener());

        btn = contentView.findViewById(R.id.record_feature_rotate_button);
        btn.setOnClickListener(new ToolButtonListener());

        // The starting mode is applied by clicking its button, which reuses ToolButtonListener to
        // check it, set the label and store TOOLMODE.
        switch(toolMode) {
            case MULTI:
                btn = contentView.findViewById(R.id.record_multi_button);
                break;
            case MOVE:
                btn = contentView.findViewById(R.id.record_move_button);
                break;
            case RESIZE:
                btn = contentView.findViewById(R.id.record_resize_button);
                break;
            case OPACITY:
                btn = contentView.findViewById(R.id.record_opacity_button);
                break;
            case FEATURE_ROTATE:
                btn = contentView.findViewById(R.id.record_feature_rotate_button);
                break;
            default:
                btn = null;
                break;
        }
        if (btn != null)
            btn.performClick();

        // indexOf gives the seek-bar position whose qualityLevels entry equals speed, for example
        // 2 if speed matches the third entry, or -1 if no entry matches.
        int val = new ArrayList<>(Arrays.asList(FileUtils.qualityLevels)).indexOf(speed);
        // A value that is not found or lies beyond the five steps falls back to position 2, the
        // middle step, labelled as normal speed.
        if (val < 0 || val > 4)
            val = 2;

        SeekBar seekBar = contentView.findViewById(R.id.record_speed_seekbar);
        // Called directly because the change listener is attached only afterwards, so setProgress
        // does not trigger it; this also stores SPEED for the starting position.
        setSpeed(val);
        seekBar.setProgress(val);
        seekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener());

        dialog.setView(contentView);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        toolMode = (ToolMode) bundle.getSerializable("TOOLMODE");
        // Defaults to 30; if 30 is not in qualityLevels, the seek bar falls back to position 2.
        speed = bundle.getInt("SPEED", 30);
    }

}
