package org.torravia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.poppytoons.demo.R;

/**
 * Opened by FileUtils.ensureStorage when the app's storage is missing, so the user learns why the
 * step was not done. Back closes it.
 */
public class SdcardWarningActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.warning);
        TextView text = new TextView(this);
        text.setText(R.string.sdcard_warning_message);
        setContentView(text);
    }
}
