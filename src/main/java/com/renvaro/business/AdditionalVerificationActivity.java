package com.renvaro.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks the user for the verification code the server sent for additional (multi-factor)
 * verification. OK returns RESULT_OK with the code in the "VerificationCode" extra; "Send again"
 * returns RESULT_SEND_AGAIN so the caller repeats the login, which makes the server send a new
 * code; Back cancels.
 */
public class AdditionalVerificationActivity extends Activity {

    public static final String EXTRA_VERIFICATION_CODE = "VerificationCode";
    public static final int RESULT_SEND_AGAIN = 2;

    private EditText codeEditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_verification);
        setTitle(R.string.activity_additional_verification_title);

        codeEditView = (EditText) findViewById(R.id.additionalVerification_code);

        findViewById(R.id.additionalVerification_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });
        findViewById(R.id.additionalVerification_sendAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_SEND_AGAIN);
                finish();
            }
        });
    }

    private void onOkClicked() {
        String code = codeEditView.getText().toString().trim();
        Intent data = new Intent();
        data.putExtra(EXTRA_VERIFICATION_CODE, code);
        setResult(RESULT_OK, data);
        finish();
    }
}
