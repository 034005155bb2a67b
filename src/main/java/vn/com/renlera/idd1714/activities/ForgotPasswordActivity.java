/*
 * Runs a two-step password reset. The form is checked locally, and a first HTTPS request asks the
 * server for a verification code. When the server reports that the code was sent, a dialog
 * collects it and a second request performs the reset. Both requests run in AsyncTasks that build
 * a GET query, parse the XML reply with SAX into a result object, show its message as a toast and
 * share one progress dialog. Country and code fields start from the Session and change through
 * CountrySelectDialog; a successful reset brings the login screen forward and closes this
 * activity.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.sax.ForgotPasswordHandler;
import vn.com.renlera.idd1714.sax.GetVerificationHandler;
import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.ForgotPassword;
import vn.com.renlera.idd1714.sax.data.Verification;

public class ForgotPasswordActivity extends Activity
{
    private EditText   mEditMobileNumber;
    private EditText   mEditPassword;
    private EditText   mEditConfirmPassword;
    private EditText   mEditEmail;
    private EditText   mEditVerificationCode;
    private EditText   mEditSelectCountry;

    /**
     * Shows the dialing code with a leading '+', which is stripped again before the code is
     * prefixed to the mobile number in both requests.
     */
    private EditText   mTxtCountryCode;

    private Spinner    mSpinChooseCard;

    private Session    mSession;

    /**
     * Dialog ids passed to showDialog; the country picker uses id 5, which onCreateDialog, the
     * item click handler and forgotPasswordSelectCountry_onClick must agree on.
     */
    private static final int FLAG_DIALOG_CANCEL       = 0;
    private static final int FLAG_DIALOG_VERIFICATION = 1;
    /**
     * Holds whichever dialog onCreateDialog built most recently, for any id.
     */
    private Dialog           mDialog;

    /**
     * One progress dialog shared by both tasks: each shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password);

        mEditMobileNumber = (EditText) findViewById(R.id.editMobileNumber);
        mEditPassword = (EditText) findViewById(R.id.editPassword);
        mEditConfirmPassword = (EditText) findViewById(R.id.editConfirmPassword);
        mEditEmail = (EditText) findViewById(R.id.editEmail);
        mEditSelectCountry = (EditText) findViewById(R.id.editSelectCountry);

        mTxtCountryCode = (EditText) findViewById(R.id.txtCountryCode);

        mSpinChooseCard = (Spinner) findViewById(R.id.editChooseCard);

        progressDialog = new ProgressDialog(this);

        // Get Session from parent app
        App app = (App) getApplication();
        mSession = app.getSession();

        // Cards come from the Session; the selected card's id is sent as cardid in both requests.
        List<Card> cards = mSession.getCardList();
        mSpinChooseCard.setAdapter(new ArrayAdapter<Card>(this, R.layout.spinner_text_view, cards));

        // Display saved mobile number
        Intent intent = getIntent();
        if(intent != null)
        {
            String mobileNumber = intent.getStringExtra("mobilenumber");
            // A passed-in number is used only when it is non-empty, so a blank extra keeps the
            // layout's own text.
            if(mobileNumber != null && !"".equals(mobileNumber))
            {
                mEditMobileNumber.setText(mobileNumber);
            }
        }

        // Set default country
        String countryCode = mSession.getDefaultCountryCode();
        // The stored code may carry a '+': "+65" becomes "65", the country name is looked up by
        // "65", and the code field shows "+65". Without a stored code, Singapore and +65 are used.
        if(countryCode != null && !"".equals(countryCode))
        {
            countryCode = countryCode.replace("+", ""); // Clean code
            mEditSelectCountry.setText(mSession.getCountryByCode(countryCode));
            mTxtCountryCode.setText("+" + countryCode);
        }
        else
        {
            mEditSelectCountry.setText("Singapore");
            mTxtCountryCode.setText("+65");
        }

    }

    /**
     * Checks the form in a fixed order and stops at the first problem, showing a toast and
     * focusing that field; only when every check passes does the verification request start.
     */
    public void btnForgotPassword_onClick(View view)
    {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "^([\\.a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mEditEmail.getText().toString());
        boolean isEmailValid = matcher.matches();

        if(mEditMobileNumber.length() == 0)
        {
            Toast.makeText(this, R.string.please_enter_number, Toast.LENGTH_SHORT).show();
            mEditMobileNumber.requestFocus();
        }
        else if(mEditPassword.length() == 0)
        {
            Toast.makeText(this, R.string.please_enter_password, Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
        }
        else if(mEditPassword.length() < 6)
        {
            // Reached only after the empty check, so this branch catches passwords of 1 to 5
            // characters.
            Toast.makeText(this, R.string.password_length_defind, Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
        }
        else if(mEditConfirmPassword.length() == 0)
        {
            Toast.makeText(this, R.string.please_enter_confirm_password, Toast.LENGTH_SHORT)
                    .show();
            mEditConfirmPassword.requestFocus();
        }
        else if(!mEditPassword.getText().toString().equals(mEditConfirmPassword.getText().toString()))
        {
            // The two password fields must match exactly; focus goes back to the first one.
            Toast.makeText(this, R.string.password_do_not_match, Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
        }
        else if(mEditEmail.getText().length() == 0)
        {
            Toast.makeText(getApplicationContext(), R.string.please_enter_email, Toast.LENGTH_SHORT)
                    .show();
            mEditEmail.requestFocus();
        }
        else if(!isEmailValid)
        {
            Toast.makeText(getApplicationContext(), R.string.please_check_email,
                    Toast.LENGTH_SHORT).show();
            mEditEmail.requestFocus();
        }
        else
        {
            // The parameters go in this order: full number, password, email, selected card id. The
            // full number is the code digits followed by the mobile number, so "+65" and
            // "91234567" give "6591234567". doInBackground reads the parameters by these indexes.
            VerificationAsyncTask verificationAsyncTask = new VerificationAsyncTask();
            verificationAsyncTask
                    .execute(new String[] {
                            mTxtCountryCode.getText().toString()
                                    .replace("+", "")
                                    + mEditMobileNumber.getText().toString(),
                            mEditPassword.getText().toString(), mEditEmail.getText().toString(),
                            ((Card) mSpinChooseCard.getSelectedItem()).getId() });
        }
    }

    /*
     * Create the cancel, verification code and country selection dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog calls this method only the first time an id is used and then reuses that
        // dialog, so each dialog's views and listeners are built once.
        switch(id)
        {
            case FLAG_DIALOG_CANCEL:
                mDialog = createCancelDialog();
                return mDialog;
            case FLAG_DIALOG_VERIFICATION:
                mDialog = createVerificationDialog();
                return mDialog;
            case 5:
                AdapterView.OnItemClickListener countrySelectAction = new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Singapore is the fixed first item, ahead of the session's list
                        if(position == 0)
                        {
                            mEditSelectCountry.setText("Singapore");
                            mTxtCountryCode.setText("+65");
                        }
                        else
                        {
                            // The entry is split at its parentheses, so "Malaysia (+60)" gives the
                            // name "Malaysia " and the code "+60".
                            String country = mSession.getCountryCode().get(position - 1);
                            mEditSelectCountry.setText(country.subSequence(0, country.indexOf("(")));
                            mTxtCountryCode.setText(country.subSequence(country.indexOf("(") + 1,
                                    country.indexOf(")")));
                        }

                        // dismissDialog keeps the dialog cached under id 5, so the same list
                        // appears again on the next selection.
                        dismissDialog(5);
                        mDialog.dismiss();
                    }
                };

                // The dialog lists the same Session list that the click handler indexes, which
                // keeps positions and entries aligned.
                mDialog = new CountrySelectDialog(this, mSession.getCountryCode(), countrySelectAction);
                mDialog.setTitle(R.string.select_country);
                return mDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private Dialog createVerificationDialog()
    {
        View textEntryView = LayoutInflater.from(this)
                .inflate(R.layout.alert_dialog_text_entry, null);

        // Kept in a field so the Done handler can read the code; the dialog is built once, so this
        // view stays the same between showings.
        mEditVerificationCode = (EditText) textEntryView.findViewById(R.id.editVerificationCode);

        return new AlertDialog.Builder(this)
                .setTitle(R.string.verification_code)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(textEntryView)
                .setPositiveButton("Done", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Sends the full number, password, card id and entered code, read from the
                        // form at the moment Done is pressed.
                        ForgotPasswordAsyncTask forgotPasswordAsyncTask = new ForgotPasswordAsyncTask();
                        forgotPasswordAsyncTask.execute(new String[] {
                                mTxtCountryCode.getText().toString()
                                        .replace("+", "")
                                        + mEditMobileNumber.getText().toString(),
                                mEditPassword.getText().toString(),
                                ((Card) mSpinChooseCard.getSelectedItem()).getId(),
                                mEditVerificationCode.getText().toString() });
                        // Cleared because the cached dialog is shown again for a retry and would
                        // otherwise still hold the previous code.
                        mEditVerificationCode.setText("");
                    }
                }).setNegativeButton("Cancel", null).create();
    }

    private Dialog createCancelDialog()
    {
        // Yes closes the activity; No only dismisses the dialog.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to cancel this Forgot Password request?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).setNegativeButton("No", null).create();
        return dialog;
    }

    public void btnCancel_onClick(View v)
    {
        finish();
    }

    public void forgotPasswordSelectCountry_onClick(View v)
    {
        showDialog(5);
    }

    /**
     * Back closes the screen directly, without the cancel confirmation.
     */
    public void onBackPressed()
    {
        finish();
    }

    /**
     * First step: asks the server to send a verification code, and opens the code dialog only on
     * the success result.
     */
    private final class VerificationAsyncTask extends AsyncTask<String, Void, Verification>
    {
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Validation...");
            progressDialog.show();
        }

        @Override
        protected Verification doInBackground(String... params)
        {
            Verification ver = new Verification();
            try
            {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                // The base URL, script and first parameter share one element, so joining with '&'
                // yields base, script, then "u=...&p=...&email=...". The number, password and
                // email are URL-encoded, but the card id is sent as is.
                List<String> listParameters = new ArrayList<String>(6);
                listParameters.add(Constants.URL_BASE + Constants.SCRIPT_GET_VERIFICATION + "u="
                        + URLEncoder.encode(params[0], "UTF-8"));
                listParameters.add("p=" + URLEncoder.encode(params[1], "UTF-8"));
                listParameters.add("email=" + URLEncoder.encode(params[2], "UTF-8"));
                listParameters.add("cardid=" + params[3]);
                listParameters.add("systemid=idd1714-1000");
                // The device id from TelephonyManager is sent as the imei parameter.
                listParameters.add("imei=" + tm.getDeviceId());
                listParameters.add("type=forgotpassword");

                String param = TextUtils.join("&", listParameters);

                // Using SAX for parsing
                URL url = new URL(param);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                // The handler writes parsed values into ver, which is returned whichever branch
                // below runs.
                GetVerificationHandler handler = new GetVerificationHandler(ver);
                xr.setContentHandler(handler);

                // try-with-resources closes the response stream once parsing finishes or fails.
                try(InputStream in = ((HttpsURLConnection) url.openConnection()).getInputStream())
                {
                    xr.parse(new InputSource(in));
                }

            }
            catch(MalformedURLException e)
            {
                // This catch has to stay ahead of the IOException one, because
                // MalformedURLException is a subclass of it. It only prints the trace, so ver
                // keeps the result code and message it had when constructed.
                e.printStackTrace();
            }
            catch(ParserConfigurationException pce)
            {
                pce.printStackTrace();
                // Parser setup failures and unreadable XML both map to the connection-error code
                // with the same message.
                ver.setResultCode(Verification.RESULT_CONNECTION_ERROR);
                ver.setResultMsg("Invalid  server response.");
            }
            catch(SAXException se)
            {
                se.printStackTrace();
                ver.setResultCode(Verification.RESULT_CONNECTION_ERROR);
                ver.setResultMsg("Invalid  server response.");
            }
            catch(IOException ioe)
            {
                // Network and stream failures also map to connection error, with a retry message
                // instead.
                ioe.printStackTrace();
                ver.setResultCode(Verification.RESULT_CONNECTION_ERROR);
                ver.setResultMsg("Failed to connect to server. Try again later.");
            }

            return ver;
        }

        @Override
        protected void onPostExecute(Verification ver)
        {
            // Read result
            int resultCode = ver.getResultCode();

            // isShowing guards the dismiss in case the dialog has already closed.
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // Every outcome shows a message, whether it came from the server or from a catch
            // above.
            Toast.makeText(getApplicationContext(), ver.getResultMsg(), Toast.LENGTH_SHORT).show();

            // Only when a verification code was sent is the code entry dialog opened.
            if(resultCode == Verification.RESULT_CODE_GET_VERIFICATION_CODE_SUCCESSFUL)
            {
                // Ask for the verification code
                showDialog(FLAG_DIALOG_VERIFICATION);
            }
        }
    }

    /**
     * Second step: sends the verification code with the new password and card, and returns to
     * login on the reset-success code.
     */
    private final class ForgotPasswordAsyncTask extends AsyncTask<String, Void, ForgotPassword>
    {
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("loading...");
            progressDialog.show();
        }

        @Override
        protected ForgotPassword doInBackground(String... params)
        {
            ForgotPassword forpass = new ForgotPassword();
            try
            {
                // Same URL layout as the verification request, with the code sent as verifycode
                // and no email or imei.
                List<String> listParameters = new ArrayList<String>(6);
                listParameters.add(Constants.URL_BASE + Constants.SCRIPT_FORGOT_PASSWORD + "u="
                        + URLEncoder.encode(params[0], "UTF-8"));
                listParameters.add("p=" + URLEncoder.encode(params[1], "UTF-8"));
                listParameters.add("cardid=" + params[2]);
                listParameters.add("verifycode=" + URLEncoder.encode(params[3], "UTF-8"));
                listParameters.add("systemid=idd1714-1000");

                String param = TextUtils.join("&", listParameters);

                // Using SAX for parsing
                URL url = new URL(param);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                ForgotPasswordHandler myForgotPasswordHandler = new ForgotPasswordHandler(forpass);
                xr.setContentHandler(myForgotPasswordHandler);

                try(InputStream in = ((HttpsURLConnection) url.openConnection()).getInputStream())
                {
                    InputSource inputSource = new InputSource(in);
                    xr.parse(inputSource);
                }
            }
            catch(MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch(ParserConfigurationException pce)
            {
                pce.printStackTrace();
                // Errors map the same way as in the verification task.
                forpass.setResultCode(ForgotPassword.RESULT_CONNECTION_ERROR);
                forpass.setResultMsg("Invalid  server response.");
            }
            catch(SAXException se)
            {
                se.printStackTrace();
                forpass.setResultCode(ForgotPassword.RESULT_CONNECTION_ERROR);
                forpass.setResultMsg("Invalid  server response.");
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                forpass.setResultCode(ForgotPassword.RESULT_CONNECTION_ERROR);
                forpass.setResultMsg("Failed to connect to server. Try again later.");
            }
            return forpass;
        }

        @Override
        protected void onPostExecute(ForgotPassword forpass)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), forpass.getResultMsg(), Toast.LENGTH_SHORT)
                    .show();

            // On success, login is brought back to the front rather than recreated,
            // and this screen closes.
            if(forpass.getResultCode() == ForgotPassword.RESULT_CODE_PASSWORD_RESET_SUCCEED)
            {
                Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                // REORDER_TO_FRONT brings an existing LoginActivity instance forward instead of
                // stacking a new one; finish then removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    }

}
