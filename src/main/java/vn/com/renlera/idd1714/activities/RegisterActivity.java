/*
 * Collects a new account's details and registers it with the server in two round trips. A tap on
 * register checks the fields in order, then a background task asks the server for a verification
 * code. When that succeeds, a dialog asks for the code, and its Done button builds the register
 * url and runs a second background task. Both tasks fetch their url over HTTPS and parse the XML
 * reply with a SAX handler into a result object, whose message is toasted. The shared Session
 * supplies the cards and country entries, and a successful registration returns to the login
 * screen.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vn.com.renlera.idd1714.R;
import vn.com.renlera.idd1714.core.App;
import vn.com.renlera.idd1714.core.Constants;
import vn.com.renlera.idd1714.core.Session;
import vn.com.renlera.idd1714.sax.GetVerificationHandler;
import vn.com.renlera.idd1714.sax.RegisterHandler;
import vn.com.renlera.idd1714.sax.data.Card;
import vn.com.renlera.idd1714.sax.data.CardLanguage;
import vn.com.renlera.idd1714.sax.data.Register;
import vn.com.renlera.idd1714.sax.data.Verification;

public class RegisterActivity extends Activity
{
    private static final String EMAIL_PATTERN = "^([\\.a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";

    /**
     * Dialog id for the verification code dialog; the country picker uses id 5, so the two ids
     * must stay distinct.
     */
    private static final int FLAG_DIALOG_VERIFICATION = 1;

    private EditText mEditMobileNumber;
    private EditText mEditPassword;
    private EditText mEditConfirmPassword;
    private EditText mEditEmail;
    private EditText mEditAddress;
    /**
     * Assigned only in createVerificationDialog, so it stays null until the first verification
     * succeeds.
     */
    private EditText mEditVerificationCode;
    private EditText mEditSelectCountry;
    /**
     * Holds the code with its "+", such as "+65"; every use in this class removes the "+" before
     * sending.
     */
    private EditText mTxtCountryCode;

    private Spinner mSpinChooseCard;
    private Spinner mSpinChooseLanguage;

    private Session mSession;

    /**
     * Holds whichever dialog onCreateDialog built most recently.
     */
    private Dialog mDialog;

    /**
     * One dialog shared by both tasks; each task sets its own message before showing it.
     */
    private ProgressDialog progressDialog;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        mEditMobileNumber = (EditText) findViewById(R.id.editMobileNumber);
        mEditPassword = (EditText) findViewById(R.id.editPassword);
        mEditConfirmPassword = (EditText) findViewById(R.id.editConfirmPassword);
        mEditEmail = (EditText) findViewById(R.id.editEmail);
        mEditAddress = (EditText) findViewById(R.id.editAddress);
        mEditSelectCountry = (EditText) findViewById(R.id.editSelectCountry);
        mTxtCountryCode = (EditText) findViewById(R.id.txtCountryCode);
        mSpinChooseCard = (Spinner) findViewById(R.id.spinnerChooseCard);
        mSpinChooseLanguage = (Spinner) findViewById(R.id.spinnerChooseLanguage);

        progressDialog = new ProgressDialog(this);

        // The card list and country entries are read from the session, so they must already be
        // filled when this screen starts.
        App app = (App) getApplication();
        mSession = app.getSession();

        // Cards appear by their string form; the selected Card supplies the cardid sent in both
        // requests.
        mSpinChooseCard.setAdapter(new ArrayAdapter<Card>(this, R.layout.spinner_text_view,
                mSession.getCardList()));
        // The languages offered are those of the chosen card.
        mSpinChooseCard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the same session list the card adapter was built from, so the
                // language list always belongs to the card at that row.
                mSpinChooseLanguage.setAdapter(new ArrayAdapter<CardLanguage>(RegisterActivity.this,
                        R.layout.spinner_text_view, mSession.getCardList().get(position).getLanguages()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // The starting country matches what row 0 of the country picker sets.
        mEditSelectCountry.setText("Singapore");
        mTxtCountryCode.setText("+65");
    }

    /**
     * The checks stop at the first failure, which toasts a message and focuses a field. For
     * example, a 5-character password passes the empty check but fails the length check. Only when
     * every check passes does verification start.
     */
    public void btnRegister_onClick(View view)
    {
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
            Toast.makeText(this, R.string.password_length_defind, Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
        }
        else if(mEditConfirmPassword.length() == 0)
        {
            Toast.makeText(this, R.string.please_enter_confirm_password, Toast.LENGTH_SHORT).show();
            mEditConfirmPassword.requestFocus();
        }
        else if(!mEditPassword.getText().toString().equals(mEditConfirmPassword.getText().toString()))
        {
            Toast.makeText(this, R.string.password_do_not_match, Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
        }
        else if(mEditEmail.length() == 0)
        {
            Toast.makeText(this, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
            mEditEmail.requestFocus();
        }
        else if(!Pattern.matches(EMAIL_PATTERN, mEditEmail.getText().toString()))
        {
            Toast.makeText(this, R.string.please_check_email, Toast.LENGTH_SHORT).show();
            mEditEmail.requestFocus();
        }
        else
        {
            // The order username, password, email, card id must match params[0] to params[3] in
            // VerificationAsyncTask.doInBackground.
            new VerificationAsyncTask().execute(getUserName(), mEditPassword.getText().toString(),
                    mEditEmail.getText().toString(),
                    ((Card) mSpinChooseCard.getSelectedItem()).getId());
        }
    }

    public void btnCancel_onClick(View v)
    {
        finish();
    }

    /**
     * Opens the country picker that onCreateDialog builds under id 5.
     */
    public void selectCountry_onClick(View v)
    {
        showDialog(5);
    }

    /** The country code without "+" joined to the number. */
    private String getUserName()
    {
        // For example, code "+65" and number "91234567" give "6591234567".
        return mTxtCountryCode.getText().toString().replace("+", "")
                + mEditMobileNumber.getText().toString();
    }

    /**
     * The platform calls this only the first time showDialog is used with an id and then reuses
     * that dialog, so each dialog and its fields are built once.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case FLAG_DIALOG_VERIFICATION:
                mDialog = createVerificationDialog();
                return mDialog;
            case 5:
                AdapterView.OnItemClickListener countrySelectAction = new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Row 0 is treated as the default country, so any other row maps to the
                        // session entry at position - 1.
                        if(position == 0)
                        {
                            mEditSelectCountry.setText("Singapore");
                            mTxtCountryCode.setText("+65");
                        }
                        else
                        {
                            String country = mSession.getCountryCode().get(position - 1);
                            // Entries read "Name (+code)". For "Japan (+81)" the name is the text
                            // before "(", which is "Japan " with its trailing space, and the code
                            // is "+81" from between the brackets.
                            mEditSelectCountry.setText(country.substring(0, country.indexOf("(")));
                            mTxtCountryCode.setText(country.substring(country.indexOf("(") + 1,
                                    country.indexOf(")")));
                        }
                        // Dismissed rather than removed, so the same picker is shown again next
                        // time.
                        dismissDialog(5);
                    }
                };
                mDialog = new CountrySelectDialog(this, mSession.getCountryCode(), countrySelectAction);
                mDialog.setTitle(R.string.select_country);
                return mDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the inflated code field in mEditVerificationCode so the Done handler can read what was
     * typed.
     */
    private Dialog createVerificationDialog()
    {
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);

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
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // Eleven pieces. The first carries the base url, the script name ending in
                        // "?" and "u=", so joining with "&" yields a full query such as base +
                        // "register.php?u=6591234567&p=...".
                        List<String> listParameters = new ArrayList<String>(11);
                        try
                        {
                            listParameters.add(Constants.URL_BASE + Constants.SCRIPT_REGISTER + "u="
                                    + URLEncoder.encode(getUserName(), "UTF-8"));
                            listParameters.add("p=" + URLEncoder.encode(mEditPassword.getText().toString(), "UTF-8"));
                            listParameters.add("email=" + URLEncoder.encode(mEditEmail.getText().toString(), "UTF-8"));
                            listParameters.add("address=" + URLEncoder.encode(mEditAddress.getText().toString(), "UTF-8"));
                            // The code is sent as digits only, so "+65" becomes "65".
                            listParameters.add("countrycode=" + mTxtCountryCode.getText().toString().replace("+", ""));
                            // String.valueOf turns a missing language selection into the text
                            // "null" rather than throwing.
                            listParameters.add("language=" + URLEncoder.encode(
                                    String.valueOf(mSpinChooseLanguage.getSelectedItem()), "UTF-8"));
                            listParameters.add("cardid=" + ((Card) mSpinChooseCard.getSelectedItem()).getId());
                            listParameters.add("verifycode=" + URLEncoder.encode(mEditVerificationCode.getText().toString(), "UTF-8"));
                            listParameters.add("clientid=" + tm.getDeviceSoftwareVersion());
                            listParameters.add("deviceinfo=" + Build.DEVICE);
                            listParameters.add("systemid=idd1714-1000");
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        new RegisterAsyncTask().execute(TextUtils.join("&", listParameters));
                        // Clearing the field makes the reused dialog open empty the next time it
                        // is shown.
                        mEditVerificationCode.setText("");
                    }
                }).setNegativeButton("Cancel", null).create();
    }

    /** Parses the reply of the request url with the handler; false when no reply could be read. */
    private static boolean request(String url, ContentHandler handler) throws IOException
    {
        // Parser setup errors and malformed XML return false, while network failures propagate as
        // IOException, so callers can tell a bad reply from no connection.
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(handler);
            // The cast requires an https url; a connection of another class would throw
            // ClassCastException here.
            xr.parse(new InputSource(((HttpsURLConnection) new URL(url).openConnection()).getInputStream()));
            return true;
        }
        catch(ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch(SAXException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the verification request off the main thread; params are username, password, email and
     * card id.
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
            // The result is always returned, filled either by the handler or by a local error code
            // and message, so onPostExecute always receives an object.
            Verification ver = new Verification();
            try
            {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                List<String> listParameters = new ArrayList<String>(7);
                // Seven pieces, with the same layout as the register url: base and script in the
                // first piece, then the rest joined with "&".
                listParameters.add(Constants.URL_BASE + Constants.SCRIPT_GET_VERIFICATION + "u="
                        + URLEncoder.encode(params[0], "UTF-8"));
                listParameters.add("p=" + URLEncoder.encode(params[1], "UTF-8"));
                listParameters.add("email=" + URLEncoder.encode(params[2], "UTF-8"));
                listParameters.add("cardid=" + params[3]);
                listParameters.add("systemid=idd1714-1000");
                listParameters.add("imei=" + tm.getDeviceId());
                listParameters.add("type=register");

                // false means a reply arrived but could not be parsed, which gets its own message,
                // distinct from the connection failure below.
                if(!request(TextUtils.join("&", listParameters), new GetVerificationHandler(ver)))
                {
                    ver.setResultCode(Verification.RESULT_CONNECTION_ERROR);
                    ver.setResultMsg("Invalid  server response.");
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                ver.setResultCode(Verification.RESULT_CONNECTION_ERROR);
                ver.setResultMsg("Failed to connect to server. Try again later.");
            }
            return ver;
        }

        @Override
        protected void onPostExecute(Verification ver)
        {
            // Checked first so that dismissing a dialog that is no longer shown is avoided.
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // The server's message, or the local error text, is shown whatever the outcome.
            Toast.makeText(getApplicationContext(), ver.getResultMsg(), Toast.LENGTH_SHORT).show();

            // Only this code opens the code entry dialog; any other result leaves the form as it
            // is so the user can try again.
            if(ver.getResultCode() == Verification.RESULT_CODE_GET_VERIFICATION_CODE_SUCCESSFUL)
            {
                showDialog(FLAG_DIALOG_VERIFICATION);
            }
        }
    }

    /**
     * params[0] is the complete register url built by the verification dialog's Done button.
     */
    private final class RegisterAsyncTask extends AsyncTask<String, Void, Register>
    {
        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("loading...");
            progressDialog.show();
        }

        @Override
        protected Register doInBackground(String... params)
        {
            Register register = new Register();
            try
            {
                // Same error handling as verification: an unparsable reply and a failed connection
                // get different messages.
                if(!request(params[0], new RegisterHandler(register)))
                {
                    register.setResultCode(Register.RESULT_CONNECTION_ERROR);
                    register.setResultMsg("Invalid  server response.");
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                register.setResultCode(Register.RESULT_CONNECTION_ERROR);
                register.setResultMsg("Failed to connect to server. Try again later.");
            }
            return register;
        }

        @Override
        protected void onPostExecute(Register register)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), register.getResultMsg(), Toast.LENGTH_SHORT).show();

            // Registered: back to the login screen.
            if(register.getResultCode() == Register.RESULT_CODE_REGISTER_SUCCEED)
            {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // REORDER_TO_FRONT brings a running login screen forward instead of starting a new
                // one, and finish removes this screen from the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    }
}
