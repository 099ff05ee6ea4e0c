package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the camera QR code scanner (a device this project does not have). It shows the
 * caller's prompt and, in place of the camera, two fields for the light's MAC address and
 * controller type. It answers as the scanner does: Scan returns RESULT_OK with MANUAL false,
 * MAC_ADDRESS and CONTROLLER_TYPE; Manual entry returns RESULT_OK with MANUAL true; Cancel
 * returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    private EditText mMacAddress;
    private EditText mControllerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra("PROMPT_MESSAGE"));
        layout.addView(prompt);

        mMacAddress = new EditText(this);
        mMacAddress.setHint("MAC address");
        layout.addView(mMacAddress);
        mControllerType = new EditText(this);
        mControllerType.setHint("Controller type");
        layout.addView(mControllerType);

        layout.addView(button("Scan", new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("MANUAL", false);
                result.putExtra("MAC_ADDRESS", mMacAddress.getText().toString());
                result.putExtra("CONTROLLER_TYPE", mControllerType.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        }));
        layout.addView(button("Manual entry", new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("MANUAL", true));
                finish();
            }
        }));
        layout.addView(button("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        setContentView(layout);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
