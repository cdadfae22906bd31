/*
 * Shows the terms-of-service text from the intent extra under UserRegister.TOS_TEXT_TAG as plain
 * UTF-8 in a WebView. It returns RESULT_OK when the agree button is pressed and RESULT_CANCELED
 * for any other button.
 */
package us.norsanix.microtutor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class TermsOfServiceDialogActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tos);

        WebView termsOfServiceWebView = findViewById(R.id.termsOfServiceWebView);
        termsOfServiceWebView.loadDataWithBaseURL(null, getIntent().getStringExtra(UserRegister.TOS_TEXT_TAG),
                "text/plain", "UTF-8", null);
    }

    public void termsOfServiceButtonPressed(View view) {
        if (view.getId() == R.id.tosAgreeButton) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

}
