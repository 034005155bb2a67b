/*
 * Shows a dialog listing a fixed "Singapore (+65)" row followed by every string of the given
 * country list, with a letter header above each row whose first character differs from the row
 * before it. The caller's click listener is attached unchanged to the list, so the positions it
 * receives are one higher than the country list indexes because of the extra first row.
 */
package vn.com.renlera.idd1714.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import vn.com.renlera.idd1714.R;

public class CountrySelectDialog extends Dialog
{
    /**
     * Country labels supplied by the caller; list position p shows entry p - 1, because position 0
     * is the fixed Singapore row.
     */
    private List<String> mCountries;

    private ListView     mListCountry;

    private AdapterView.OnItemClickListener mListener;

    public CountrySelectDialog(Context context, List<String> countries, AdapterView.OnItemClickListener listener)
    {
        super(context);
        mCountries = countries;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_list);

        mListCountry = (ListView) findViewById(R.id.listCountry);

        // Use listAdapter to custom display content way
        CountryListAdapter adapter = new CountryListAdapter();
        mListCountry.setAdapter(adapter);

        // Use listener to catch country item click
        mListCountry.setOnItemClickListener(mListener);
    }

    /**
     * getCount, getItem and getView all apply the same minus-one offset for the extra leading row.
     */
    private class CountryListAdapter extends BaseAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row keeps its old state, so both branches below must set the header
            // visibility or a stale header would show.
            if(null == convertView){
                convertView = getLayoutInflater().inflate(R.layout.country_list_item, null);
            }
            
            TextView indexChar = (TextView) convertView.findViewById(R.id.text_first_char_hint);
            TextView country = (TextView) convertView.findViewById(R.id.textCountry);
            if (position == 0)
            {
                country.setText("Singapore (+65)");
                indexChar.setVisibility(View.GONE);
            }
            else
            {
                country.setText(mCountries.get(position - 1));

                char previousChar;
                // The entry before the current one sits at position - 2; the first country
                // (position 1) has none, so a space is compared instead and its header shows.
                if ((position - 2) >= 0)
                {
                    previousChar = mCountries.get(position - 2).charAt(0);
                }
                else
                {
                    previousChar = ' ';
                }
                
                char currentChar = mCountries.get(position - 1).charAt(0);
                // Example: entries Albania, Algeria, Belgium at positions 1 to 3 show the headers
                // A, none and B.
                if (currentChar != previousChar)
                {
                    indexChar.setVisibility(View.VISIBLE);
                    indexChar.setText(String.valueOf(currentChar));
                }
                else
                {
                    indexChar.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

		@Override
		public int getCount() {
			// One more than the list size to make room for the fixed first row, so an empty list
			// still gives one row.
			return mCountries.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? "Singapore (+65)" : mCountries.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
    }

}
