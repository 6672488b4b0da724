package org.torravia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.poppytoons.demo.R;

/**
 * Opened by MainActivity now and then after the editor (see its shouldShowRateDialog): asks the
 * user to rate the app. The button opens the app's store page, the one the share text links to;
 * back closes it.
 */
public class RateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.rate_message);
        layout.addView(text);
        Button rateButton = new Button(this);
        rateButton.setText(R.string.rate_button);
        rateButton.setOnClickListener((v) -> {
            FileUtils.startAnyActivity(this, new Intent[]{new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=org.example.animator"))});
            finish();
        });
        layout.addView(rateButton);
        setContentView(layout);
    }
}
