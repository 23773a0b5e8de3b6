/*
 * Collects a first name, last name and email, validates them and saves them through
 * PrivatePreferences, then starts PanacastActivity and finishes. The sign-in button does this
 * plainly. An NFC tag scan, handled in handleIntent from onCreate or onNewIntent, runs the same
 * checks and also passes a pod id taken from the tag's URI, the email and an NFC flag. When the
 * device has an NFC adapter, foreground dispatch is switched on in onResume and off in onPause, so
 * scans made while the form is in front reach onNewIntent. Both paths check in order: all fields
 * empty, a name missing, email missing, email format, name format.
 */
package com.seltedor.panacast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private PrivatePreferences settings;
    private EditText txtFName;
    private EditText txtLName;
    private EditText txtEmail;
    private Button btnSignin;
    private NfcAdapter nfcAdapter;
    /**
     * Keeps repeated tag scans from stacking login dialogs; set when one is shown and cleared by
     * its OK button or by cancelling it.
     */
    boolean isDialogShown = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);

        settings = new PrivatePreferences(getApplicationContext());

        txtFName = (EditText) findViewById(R.id.txtName);
        txtLName = (EditText) findViewById(R.id.txtLastName);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        btnSignin = (Button) findViewById(R.id.btnSignin);

        btnSignin.setOnClickListener(this);
        String displaySize = Utilities.getDeviceDisplaySize(this);

        // For ICS disable rotation
        if (displaySize == Consts.DEFAULT_DISPLAY) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Log.d(TAG, "NFC is not available");
        } else {
            if (!nfcAdapter.isEnabled()) {
                Log.d(TAG, "NFC is disabled");
            } else {
                // NFC is available and enabled
                Log.d(TAG, "NFC is enabled");
            }

            // Both this and the first handleIntent call run only on devices with an NFC adapter,
            // while onDestroy clears the saved activity name on every device.
            settings.saveCurrentActivity(Consts.LOGIN_ACTIVITY);
            handleIntent(getIntent());
        }

    }

    /**
     * Acts only on NDEF-discovered intents; any other action, including a normal launch, leaves
     * the form alone. The user details come from the on-screen fields, and only the pod id comes
     * from the intent.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String mTxtFName = txtFName.getText().toString().trim();
        String mTxtLName = txtLName.getText().toString().trim();
        String mTxtEmail = txtEmail.getText().toString().trim();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ) {

            if (mTxtFName.trim().equals("") && mTxtLName.trim().equals("") && mTxtEmail.trim().equals("")) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Login");
                alertDialog.setMessage("Please login with your own User Id to start a conference.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShown = false;
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        isDialogShown = false;
                    }
                });

                if (!isDialogShown) {
                    isDialogShown = true;
                    alertDialog.show();
                }
            } else {
                if (mTxtFName.trim().equals("") || mTxtLName.trim().equals("")) {
                    Toast.makeText(this, "Please enter Complete Name.", Toast.LENGTH_LONG).show();
                } else {
                    if (mTxtEmail.trim().equals("")) {
                        Toast.makeText(this, "Please enter email.", Toast.LENGTH_LONG).show();
                    } else {
                        if (!isEmailValid(mTxtEmail)) {
                            Toast.makeText(this, "Please enter correct email.", Toast.LENGTH_LONG).show();
                        } else if (!isNameValid(mTxtFName) || !isNameValid(mTxtLName)) {
                            Toast.makeText(this, "Please enter correct name (no spaces or special characters).", Toast.LENGTH_LONG).show();
                        } else {
                            settings.saveUserInformation(mTxtFName, mTxtLName, mTxtEmail);
                            Uri uri = intent.getData();
                            // The pod id is the last slash-separated piece of the tag URI: one
                            // ending in /pods/ABC gives ABC, and a trailing slash is ignored
                            // because split drops trailing empty strings. A URI with no slash
                            // yields a single piece and no pod id, so nothing is started, though
                            // the user details were already saved above.
                            String[] segments = uri.toString().split("/");

                            String podId = null;
                            if (segments.length > 1)
                                podId = segments[segments.length - 1];

                            if (podId != null) {
                                Intent panacastIntent = new Intent(this, PanacastActivity.class);
                                panacastIntent.putExtra(Consts.POD_ID_EXTRA, podId);
                                // Use this field to store the user's e-mail for conferencing
                                panacastIntent.putExtra(Consts.USER_ID_KEY, mTxtEmail);
                                panacastIntent.putExtra(Consts.IS_NFC, true);
                                startActivity(panacastIntent);
                                finish();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            GLListener.setupForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            GLListener.stopForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.saveCurrentActivity(null);
    }

    /**
     * Button path: it runs the same checks as the tag path, but shows a toast rather than a dialog
     * when all fields are empty. It starts PanacastActivity without a pod id, email extra or NFC
     * flag.
     */
    @Override
    public void onClick(View v) {
        String mTxtFName = txtFName.getText().toString().trim();
        String mTxtLName = txtLName.getText().toString().trim();
        String mTxtEmail = txtEmail.getText().toString().trim();

        if (mTxtFName.equals("") && mTxtLName.equals("") && mTxtEmail.equals("")) {
            Toast.makeText(this, "Please provide a First Name, Last Name\nand valid Email address to continue.", Toast.LENGTH_LONG).show();
        } else {
            if (mTxtFName.equals("") || mTxtLName.equals("")) {
                Toast.makeText(this, "Please enter Complete Name.", Toast.LENGTH_LONG).show();
            } else {
                if (mTxtEmail.equals("")) {
                    Toast.makeText(this, "Please enter email.", Toast.LENGTH_LONG).show();
                } else {
                    if (!isEmailValid(mTxtEmail)) {
                        Toast.makeText(this, "Please enter correct email.", Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNameValid(mTxtFName) || !isNameValid(mTxtLName)) {
                            Toast.makeText(this, "Please enter correct name (no spaces or special characters).", Toast.LENGTH_LONG).show();
                        } else {
                            settings.saveUserInformation(mTxtFName, mTxtLName, mTxtEmail);
                            Intent panacastIntent = new Intent(this, PanacastActivity.class);
                            startActivity(panacastIntent);
                            finish();
                        }
                    }
                }
            }
        }

    }

    public static boolean isEmailValid(String str) {
        boolean valid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            valid = true;
        }
        return valid;
    }

    /**
     * Accepts 1 to 10 ASCII letters in either case. Anne passes, while Mary-Jo (hyphen),
     * Christopher (11 letters) and names with accented letters fail, since the case-insensitive
     * flag alone does not widen [a-z] beyond ASCII.
     */
    public static boolean isNameValid(String str) {
    	boolean valid = false;
    	String expression = "^[a-z]{1,10}$";
    	Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(str);
    	if (matcher.matches()) {
    		valid = true;
    	}
    	return valid;
    }

}
