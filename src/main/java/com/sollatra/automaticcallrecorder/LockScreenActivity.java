package com.sollatra.automaticcallrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for a PIN. In setup mode (action _SETUP_MODE) the PIN entered is returned in the extra
 * _PASSWORD. In lock mode (the PIN in the extra _PASSWORD) the right PIN returns RESULT_OK and a
 * wrong one keeps asking; backing out returns RESULT_CANCELED.
 */
public class LockScreenActivity extends AppCompatActivity {

    public static final String SETUP_MODE = "_SETUP_MODE";
    public static final String PASSWORD = "_PASSWORD";

    private boolean setupMode;
    private String mPassword;
    private EditText mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        setupMode = SETUP_MODE.equals(getIntent().getAction());
        mPassword = getIntent().getStringExtra(PASSWORD);
        ((TextView) findViewById(R.id.lock_title)).setText(setupMode ? R.string.new_pin : R.string.enter_pin);
        mPin = (EditText) findViewById(R.id.pin);
    }

    public void onPinEntered(View view) {
        String pin = mPin.getText().toString();
        if (setupMode) {
            if (pin.isEmpty())
                return;
            setResult(RESULT_OK, new Intent().putExtra(PASSWORD, pin));
            finish();
        } else if (pin.equals(mPassword)) {
            setResult(RESULT_OK);
            finish();
        } else {
            mPin.setText("");
            Toast.makeText(this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
        }
    }
}
