/*
 * Lets the user compose a text message, choose recipients from device contacts by autocomplete or
 * a picker screen, and submit it to a remote HTTPS service. Recipients live in mActNumber as
 * comma-ended "name<number>," tokens, and the key, focus and dialog handlers keep that comma
 * format intact. onCreate loads mContacts through initData before the adapter is built, and the
 * adapter's filter reads that map and swaps in mListData. Sending reduces the tokens to numbers
 * and runs SendSMSAsyncTask, which builds a query URL and parses the XML reply with SmsHandler. On
 * success it stores one receiver row and one record per number, then moves on to
 * SmsReceiverActivity.
 */
package vn.com.renlera.idd1714.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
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
import vn.com.renlera.idd1714.data.SMSReceiver;
import vn.com.renlera.idd1714.data.SMSRecord;
import vn.com.renlera.idd1714.database.DbAdapter;
import vn.com.renlera.idd1714.sax.SmsHandler;
import vn.com.renlera.idd1714.sax.data.Sms;

public class SmsSendingActivity extends TabsWrapperActivity {
  /**
   * Activity started when the user goes back; initUI sets it to SmsReceiverActivity or
   * ContactsViewActivity.
   */
  private Class<?> mBackClass;
  /**
   * Sent back as EXTRA_CONTACT_ID; initUI changes it only when the intent carries a number, so
   * otherwise it keeps its earlier value.
   */
  private long mContactId;

  private MultiAutoCompleteTextView mActNumber;

  private EditText mSendDetail;

  private TextView mTxtDetailLength;

  private AutoCompleteAdapter mAdapter;

  /**
   * Phone number with every character other than digits, "|" and "+" removed, mapped to display
   * name; a number shared by two contacts keeps the name stored last.
   */
  private Map<String, String> mContacts;

  /**
   * Current suggestion list, empty at start and replaced by publishResults after each filter run.
   */
  private List<Entry<String, String>> mListData;

  /**
   * Recipient tokens shown in the edit dialog, paired by index with mNumberSelect.
   */
  private String[] mNumbers;

  /**
   * Checked state per token; true at index i means token i is removed when Delete is pressed.
   */
  private boolean[] mNumberSelect;

  /**
   * Makes Delete right after a comma remove the whole token. Example: "Ann<0901>,Bob<0902>," with
   * the cursor at the end gives tmp "Ann<0901>,Bob<0902>", whose last comma is at index 9, so the
   * text becomes "Ann<0901>,".
   */
  View.OnKeyListener mNumberKeyAction = new View.OnKeyListener() {

    // Event time of the last handled Delete, so a second callback with the same time is not
    // handled again.
    private long lastTime = 0;

    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean result = false;
      if (keyCode == KeyEvent.KEYCODE_DEL) {
        // Acts only with no selected range and the cursor not at the very start.
        if (lastTime != event.getEventTime()
            && mActNumber.getSelectionStart() == mActNumber.getSelectionEnd()
            && mActNumber.getSelectionEnd() != 0) {
          lastTime = event.getEventTime();
          String fullText = mActNumber.getText().toString();
          String startStr = fullText.substring(0, mActNumber.getSelectionStart());
          String endStr = fullText.substring(mActNumber.getSelectionStart(), mActNumber.length());
          if (startStr.endsWith(",")) {
            String tmp = startStr.substring(0, startStr.length() - 1);
            // A comma or space before the trailing comma means an empty token, so only that comma
            // is dropped.
            if (tmp.endsWith(",") || tmp.endsWith(" ")) {
              mActNumber.setText(tmp + endStr);
              mActNumber.setSelection(tmp.length());
            } else {
              int iStart = tmp.lastIndexOf(",");
              if (iStart != -1) {
                mActNumber.setText(startStr.substring(0, iStart + 1) + endStr);
                mActNumber.setSelection(mActNumber.length() - endStr.length());
              } else {
                // No earlier comma means the first token is removed, leaving just the text after
                // the cursor.
                mActNumber.setText(endStr);
              }
            }
            // Returning true consumes the key, so the default one-character delete does not also
            // run.
            result = true;
          }
        }
      } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
        // Space key events are consumed, so spaces are not typed between tokens this way.
        result = true;
      } else if (keyCode == KeyEvent.KEYCODE_COMMA
          && mActNumber.getSelectionStart() == mActNumber.getSelectionEnd()
          && mActNumber.getSelectionEnd() != 0
          && mActNumber.getText().toString().endsWith(",")) {
        // Blocks a second comma when the text already ends with one, avoiding empty tokens.
        result = true;
      }
      return result;
    }
  };

  private TextWatcher mWatcherDetail = new TextWatcher() {

    // SmsMessage.calculateLength returns parts needed at index 0 and code units left in the
    // current part at index 2; a short 7-bit text such as "Hi" shows "158(1)".
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String message = s.toString();
      int[] result = SmsMessage.calculateLength(message, false);
      mTxtDetailLength.setText(result[2] + "(" + result[0] + ")");

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

  };

  private View.OnClickListener mBackAction = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Same navigation as onBackPressed: return to mBackClass with the contact id, reusing an
      // existing instance.
      Intent intent = new Intent(SmsSendingActivity.this, mBackClass);
      intent.putExtra(ContactsViewActivity.EXTRA_CONTACT_ID, mContactId);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
      finish();
    }
  };
  
  private View.OnFocusChangeListener mOnFocusChangeAction = new View.OnFocusChangeListener() {
    public void onFocusChange(View v, boolean hasFocus) {
      // On losing focus, a typed entry without a closing comma gets one, so "0903" becomes "0903,"
      // and forms a full token.
      if (!hasFocus) {
        String number = mActNumber.getText().toString();
        if (number.trim().length()!=0 && !number.trim().endsWith(",")) {
          mActNumber.setText(number + ",");
          mActNumber.setSelection(mActNumber.length());
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sms_sending);
    setTitle(R.string.tab_sms);

    mActNumber = (MultiAutoCompleteTextView) findViewById(R.id.actNumber);
    mSendDetail = (EditText) findViewById(R.id.sendDetail);
    mTxtDetailLength = (TextView) findViewById(R.id.txtDetailLength);
    mLayoutBack.setVisibility(View.VISIBLE);
    mLayoutBack.setOnClickListener(mBackAction);
    mBtnBack.setOnClickListener(mBackAction);
    mSendDetail.addTextChangedListener(mWatcherDetail);
    // Must be set before the adapter is created, because getCount reads mListData.
    mListData = new ArrayList<Entry<String, String>>();
      initData();
      mAdapter = new AutoCompleteAdapter(this, android.R.layout.simple_list_item_2);
    mActNumber.setAdapter(mAdapter);
    mActNumber.setOnFocusChangeListener(mOnFocusChangeAction);
    // Autocomplete works on the text after the last comma; getItem already ends each suggestion
    // with a comma, so the tokenizer adds no separator of its own.
    mActNumber.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    mActNumber.setOnKeyListener(mNumberKeyAction);

    Intent intent = getIntent();
    // initUI clears both fields first, then fills them from the intent.
    initUI(intent);
  }
  
  /**
   * Queries every contact, and for those whose HAS_PHONE_NUMBER is "1" queries their phone rows.
   * Each number is cleaned with the character-class regex, for example "+84 (90) 123-4567" becomes
   * "+84901234567".
   */
  private void initData(){
      mContacts = new HashMap<String,String>();
      Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      while(c.moveToNext()){
          String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
          String contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
          String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
          boolean has = hasNumber.equalsIgnoreCase("1");
          if(has){
              Cursor cPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                      + " = " + contactId, null, null);
              while(cPhone.moveToNext()){
                  String phoneNumber = cPhone.getString(cPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                  String regEx="[^\\d|+]";
                  Pattern p = Pattern.compile(regEx);
                  Matcher m = p.matcher(phoneNumber);
                  mContacts.put(m.replaceAll("").trim(), contactName);
              }
              cPhone.close();
          }
      }
      c.close();

  }

  public void btnAddSMSContact_onClick(View view) {
    Intent intent = new Intent(this, SmsContactsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request code 0 is the one onActivityResult checks for.
    startActivityForResult(intent, 0);
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent(this, mBackClass);
    intent.putExtra(ContactsViewActivity.EXTRA_CONTACT_ID, mContactId);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    initUI(intent);
  }

  private void initUI(Intent intent) {
    clearUI();
    // Without a "number" extra, back leads to SmsReceiverActivity and tab 1 is marked; otherwise
    // the field is prefilled with "name<number>," and back leads to ContactsViewActivity with tab
    // 3 marked.
    if (intent == null || intent.getStringExtra("number") == null) {
      mBackClass = SmsReceiverActivity.class;
      setCurrentSelectedTab(1);
    } else {
      // Becomes -1 when the intent has no contact id extra.
      mContactId = intent.getLongExtra(ContactsViewActivity.EXTRA_CONTACT_ID, -1);
      String addNumber = intent.getStringExtra("name") + "<" + intent.getStringExtra("number")
          + ">,";
      mActNumber.setText(mActNumber.getText() + addNumber);
      mActNumber.setSelection(mActNumber.length());
      mBackClass = ContactsViewActivity.class;
      setCurrentSelectedTab(3);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a RESULT_CANCELED reply with data appends the picked "name<number>," token; every other
    // case goes to super.
    if (requestCode == 0 && data != null) {
      switch (resultCode) {
        case RESULT_CANCELED:
          String addNumber = data.getStringExtra("name") + "<" + data.getStringExtra("number")
              + ">,";
          mActNumber.setText(mActNumber.getText() + addNumber);
          mActNumber.setSelection(mActNumber.length());
          return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Ids 7 and 10 return the prebuilt mDialog; removeDialog(10) before showDialog(10) makes the
    // system call this again, so the newest mDialog is shown.
    switch (id) {
      case 7:
        return mDialog;
      case 10:
        return mDialog;
    }
    return super.onCreateDialog(id);
  }

  private void createEditContactDialog() {
    // With an empty field it returns without building, so mDialog keeps whatever it held before.
    if (mActNumber.getText().length() == 0)
      return;
    String numbersText = mActNumber.getText().toString();
    // String.split drops trailing empty strings, so "A<1>,B<2>," gives ["A<1>", "B<2>"].
    mNumbers = numbersText.split(",");
    mNumberSelect = new boolean[mNumbers.length];
    mDialog = new AlertDialog.Builder(this).setTitle("Edit recipients")
        .setMultiChoiceItems(mNumbers, mNumberSelect, new DialogInterface.OnMultiChoiceClickListener() {
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            mNumberSelect[which] = isChecked;
          }
        }).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Rebuilds the field from unchecked tokens only, each followed by a comma.
            String numbers = "";
            for (int i = 0; i < mNumberSelect.length; i++) {
              if (!mNumberSelect[i]) {
                numbers += mNumbers[i] + ",";
              }
            }
            mActNumber.setText(numbers);
          }
        }).setNegativeButton("Cancel", null).create();
  }

  public void btnEditContact_onClick(View view) {
    removeDialog(10);
    createEditContactDialog();
    showDialog(10);
  }

  public void btnSendSms_onClick(View view) {
    String recipients = mActNumber.getText().toString();
    if (recipients.length() == 0) {
      Toast.makeText(this, "Please input recipient contact number.", Toast.LENGTH_LONG).show();
      mActNumber.requestFocus();
    } else if (mSendDetail.getText().length() == 0) {
      Toast.makeText(this, "Please input message.", Toast.LENGTH_LONG).show();
      mSendDetail.requestFocus();
    } else {
      // The first replace keeps just the part inside angle brackets of each token, the second
      // keeps only digits, "|" and commas. Example: "Ann<+84 901>,0903," becomes "+84 901,0903,"
      // then "84901,0903,", split into ["84901", "0903"].
      recipients = recipients.replaceAll("[^,<]*<([^>]*)>", "$1").replaceAll("[^\\d|,]", "");
      SendSMSAsyncTask ssat = new SendSMSAsyncTask(recipients.split(","));
      ssat.execute(mSendDetail.getText().toString());
    }
  }

  private void clearUI() {
    mSendDetail.setText("");
    mActNumber.setText("");
  }

  /**
   * Shows dialog 0 on the UI thread, calls the service off it, then dismisses the dialog and
   * handles the reply back on the UI thread.
   */
  private class SendSMSAsyncTask extends AsyncTask<String, Void, Sms> {
    private String[] destNumbers;

    public SendSMSAsyncTask(String[] destNumbers) {
      this.destNumbers = destNumbers;
    }

    @Override
    protected void onPreExecute() {
      showDialog(0);
    }

    @Override
    protected Sms doInBackground(String... params) {
      // SmsHandler fills this object from the parsed reply; the catch blocks fill it on failure.
      Sms sms = new Sms();
      // Aggregate all request parameters to this list
      List<String> listParameters = new ArrayList<String>(6);
      listParameters.add(Constants.URL_BASE + Constants.SCRIPT_SMS + "u="
          + URLEncoder.encode(String.valueOf(mSession.getUsername())));
      listParameters.add("p=" + URLEncoder.encode(String.valueOf(mSession.getPassword())));
      listParameters.add("from=" + URLEncoder.encode(String.valueOf(mSession.getUsername())));
      listParameters.add("systemid=idd1714-1000");
      listParameters.add("cardid=" + URLEncoder.encode(String.valueOf(mSession.getCardId())));
      listParameters.add("msg=" + URLEncoder.encode(params[0]));

      // Join all parameters in to a string
      String param = TextUtils.join("&", listParameters);
      // Add destination number
      param += "&" + "to=" + TextUtils.join(";", destNumbers);
      try {
        URL url = new URL(param);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        xr.setContentHandler(new SmsHandler(sms));
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Try-with-resources closes the response stream once parsing ends or fails.
        try (InputStream in = conn.getInputStream()) {
          xr.parse(new InputSource(in));
        }
      } catch (MalformedURLException e) {
        // Each checked failure becomes RESULT_CONNECTION_ERROR with a user-facing message, so
        // onPostExecute always gets an Sms object.
        e.printStackTrace();
        // Build a sms object with message
        sms.setResultCode(Sms.RESULT_CONNECTION_ERROR);
        sms.setResultMsg("Wrong number or password.");
      } catch (ParserConfigurationException e) {
        e.printStackTrace();
        // Build a sms object with message
        sms.setResultCode(Sms.RESULT_CONNECTION_ERROR);
        sms.setResultMsg("Invalid  server response.");
      } catch (SAXException e) {
        e.printStackTrace();
        // Build a sms object with message
        sms.setResultCode(Sms.RESULT_CONNECTION_ERROR);
        sms.setResultMsg("Invalid  server response.");
      } catch (IOException e) {
        e.printStackTrace();
        // Build a sms object with message
        sms.setResultCode(Sms.RESULT_CONNECTION_ERROR);
        sms.setResultMsg("Failed to connect to server. Try again later.");
      }
      return sms;
    }

    @Override
    protected void onPostExecute(Sms sms) {
      dismissProgressDialog();

      if (sms.getResultCode() == Sms.RESULT_CODE_SMS_SUCCESS) {
        // Save sms to table
        String[] smsIds = sms.getSmsId().split(";");
        DbAdapter dbAdapter = App.getDbAdapter();
        dbAdapter.open();
        for (int i = 0; i < destNumbers.length; i++) {
          SMSReceiver receiver = new SMSReceiver();
          receiver.setContactId("");
          receiver.setNumber(destNumbers[i]);
          // Each destination gets a new receiver row with an empty contact id.
          long id = dbAdapter.insertSMSReceiver(receiver);

          // An id of -1 means the insert failed, and then no record is stored for that number.
          if (id != -1) {
            String receiverId = String.valueOf(id);
            SMSRecord record = new SMSRecord();
            // Read before clearUI below empties the field.
            record.setContent(mSendDetail.getText().toString());
            record.setReceiverId(receiverId);
            record.setResultCode(String.valueOf(sms.getResultCode()));
            record.setResultMsg(sms.getResultMsg());
            record.setSmsId(smsIds[i]);
            record.setSendTime(System.currentTimeMillis());
            dbAdapter.insertSMSRecord(record);
          }
        }
        dbAdapter.close();

        // Broadcast lets listeners refresh; the same intent is then given a target class and used
        // to open SmsReceiverActivity.
        Intent intent = new Intent(SmsReceiverActivity.FLAG_RECEIVER_SMS_UPDATE);
        SmsSendingActivity.this.sendBroadcast(intent);
        clearUI();
        Toast.makeText(SmsSendingActivity.this, sms.getResultMsg(), Toast.LENGTH_LONG).show();
        intent.setClass(SmsSendingActivity.this, SmsReceiverActivity.class);
        startActivity(intent);
        finish();
      } else {
        Toast.makeText(SmsSendingActivity.this, sms.getResultMsg(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Ignores ArrayAdapter's own storage: count, items and rows all come from mListData.
   */
  private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    public AutoCompleteAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
      return mListData.size();
    }

    @Override
    public String getItem(int position) {
      Entry<String,String> entry = mListData.get(position);
      // Text inserted into the field when a suggestion is picked, for example "Ann<0901>,", which
      // btnSendSms_onClick later reduces to the number.
      return entry.getValue() + "<" + entry.getKey() + ">,";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      if (row == null) {
        LayoutInflater inflater = getLayoutInflater();
        row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
      }

      TextView text1 = (TextView) row.findViewById(android.R.id.text1);
      TextView text2 = (TextView) row.findViewById(android.R.id.text2);
      
      // Name goes on the first line and number on the second.
      text1.setText(mListData.get(position).getValue());
      text2.setText(mListData.get(position).getKey());

      return row;
    }

    @Override
    public Filter getFilter() {
      Filter myFilter = new Filter() {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
          FilterResults filterResults = new FilterResults();
          if (constraint != null) {
            List<Entry<String, String>> listData = new ArrayList<Entry<String, String>>();
            Set<Entry<String, String>> contactsSet = mContacts.entrySet();
            Iterator<Entry<String, String>> iterator=contactsSet.iterator();
            while (iterator.hasNext()) {
              Entry<String, String> contact = iterator.next();
              if (contact.getKey().contains(constraint) || contact.getValue().toLowerCase().contains(constraint.toString().toLowerCase()) ) {
                listData.add(contact);
              }
            }
            filterResults.values = listData;
            filterResults.count = listData.size();
          }
          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Null values keep the previous list; a zero count invalidates the data so the drop-down
          // closes.
          if (results != null && results.values != null) {
            mListData = (List<Entry<String, String>>) results.values;
          }
          if (results != null && results.count > 0) {
            notifyDataSetChanged();
          } else {
            notifyDataSetInvalidated();
          }
        }
      };
      return myFilter;
    }
  }
}
