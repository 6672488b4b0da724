/*
 * Screen where the user types speech balloon text and picks its color; Done returns both as extras
 * on a RESULT_OK intent and closes the screen. The color starts from a stored preference and can
 * be changed through a color picker dialog whose result comes back through onDialogResult. It is
 * written back to the default SharedPreferences whenever the activity pauses.
 */
package org.torravia.scene;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.poppytoons.demo.R;

import org.torravia.FileUtils;
import org.torravia.dialogs.ColorPickerDialog;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.dialogs.DialogResultListener;

public class SpeechBalloonActivity extends AppCompatActivity implements DialogResultListener {

    private EditText balloonText;
    private Button doneButton;
    private Button changeColorButton;
    private DialogLauncher dialogLauncher;
    /**
     * Stays white until onCreate loads the preference.
     */
    private int textColor = Color.WHITE;

    private void loadColorPreference() {
        this.textColor = FileUtils.getPreferenceInt(this,
                R.string.pref_speech_color_key, R.color.pref_speech_color_default);
    }

    private void showColorPicker() {
        Bundle args = new Bundle();
        // The ID travels back in the result bundle so onDialogResult can tell which dialog
        // answered; CURRENT_COLOR seeds the picker with the current color.
        args.putString("ID", "DIALOG_PICK_COLOR");
        args.putString("POSITIVE_BUTTON_TEXT",getString(R.string.dialog_ok_button));
        args.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
        args.putInt("CURRENT_COLOR", textColor);
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.setArguments(args);

        dialogLauncher.showDialog(colorPickerDialog, ColorPickerDialog.TAG2);
    }


    private void saveColorPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.pref_speech_color_key),
                this.textColor);
        // commit writes synchronously; the key is the same string resource that
        // loadColorPreference reads.
        editor.commit();
    }

    protected void readBalloonText() {
        String text = balloonText.getText().toString();
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, Bundle bundle) {
        // Switching on a String throws NullPointerException if the bundle lacks an ID. Only the
        // positive button applies the color; cancel leaves the text and stored color untouched.
        switch (bundle.getString("ID")) {
            case "DIALOG_PICK_COLOR":
                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                    int newColor = bundle.getInt("CURRENT_COLOR");
                    balloonText.setTextColor(newColor);
                    this.textColor = newColor;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balloon);

        this.dialogLauncher = new DialogLauncher(getSupportFragmentManager());
        getLifecycle().addObserver(this.dialogLauncher);

        balloonText = (EditText) findViewById(R.id.balloon_text);
        balloonText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                readBalloonText();
            }
        });

        doneButton = (Button) findViewById(R.id.balloon_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readBalloonText();
                Intent i = new Intent();
                i.putExtra("SPEECHBALLOON_TEXT", balloonText.getText().toString());
                // The color extra is whatever the picker last accepted, or else the loaded
                // preference.
                i.putExtra("SPEECHBALLOON_TEXT_COLOR", textColor);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        changeColorButton = (Button) findViewById(R.id.balloon_change_color_button);
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });

        // Runs after the views are found so the EditText exists to be colored.
        loadColorPreference();
        balloonText.setTextColor(this.textColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the last chosen color even if the user leaves without
        // pressing Done.
        saveColorPreference();
    }
}
