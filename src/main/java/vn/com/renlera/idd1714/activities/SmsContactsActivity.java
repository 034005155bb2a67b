/*
 * Lists the device contacts that have phone numbers as an expandable list, one group per contact
 * and one child per number, and returns the tapped entry to the caller. onCreate fills mChild
 * through getContentNew before attaching ContactsInfoAdapter, which reads mChild for every group
 * and child view it draws. Each group's label is the name stored in its first child map, so the
 * loader adds a group only after it has found at least one phone row. Tapping a number finishes
 * the activity with 'name' and 'number' extras; the back controls finish with RESULT_OK and no
 * data.
 */
package vn.com.renlera.idd1714.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.com.renlera.idd1714.R;

public class SmsContactsActivity extends TabsWrapperActivity {
	
	private ExpandableListView mListReceiver;
	private static final String ITEM_NAME = "ItemName";
	private static final String ITEM_PHONE = "ItemPhone";
	private static final String ITEM_TYPE = "ItemType";
	
	/**
	 * One inner list per listed contact, in display-name order; each map holds ITEM_NAME and
	 * ITEM_PHONE, plus ITEM_TYPE for mobile, home or work numbers only.
	 */
	private List<List<Map<String, Object>>> mChild;

	/**
	 * Khởi tạo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.tab_contacts);
		setContentView(R.layout.receiver_view);
		
		mChild = new ArrayList<List<Map<String, Object>>>();		
		// mChild must be filled before the adapter is set below, because the adapter takes its
		// group and child counts straight from it.
		getContentNew();
		
		mListReceiver = (ExpandableListView) findViewById(R.id.listReceiver);
		// A zero cache colour hint makes the list's scrolling cache transparent, so no solid
		// colour is drawn behind rows while scrolling.
		mListReceiver.setCacheColorHint(0);
		
		mListReceiver.setAdapter(new ContactsInfoAdapter());
        mListReceiver.setOnChildClickListener(mChildClickAction);
        
        //Khởi tạo các control
        mLayoutBack.setVisibility(View.VISIBLE);
		mLayoutBack.setOnClickListener(mBackAction);
		mBtnBack.setOnClickListener(mBackAction);
			
	}

	private View.OnClickListener mBackAction = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK);
			finish();
		}
	};
	
	//Item click
    ExpandableListView.OnChildClickListener mChildClickAction = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			Intent intent = new Intent();
            // groupPosition and childPosition index mChild directly, since the adapter's groups
            // and children are its lists and maps in the same order.
            intent.putExtra("name", mChild.get(groupPosition).get(childPosition).get(ITEM_NAME).toString());
            intent.putExtra("number", mChild.get(groupPosition).get(childPosition).get(ITEM_PHONE).toString());
            // The caller receives the picked entry through these extras; the result code here is
            // RESULT_CANCELED, while the back action uses RESULT_OK.
            setResult(RESULT_CANCELED, intent);
            finish();
    		return true;
		}
    	
    };
	
	/**
	 * Lấy danh sách liên hệ có số điện thoại
	 */
	private void getContentNew() {
		
		// Contacts come back sorted by display name, which gives the groups their alphabetical
		// order.
		Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
		
		String sUID;
		String sName;
		String sPhone;
		int iType;
		
		if (cur.moveToFirst()) {
			//Lấy index của các field cần lấy
			int iUid = cur.getColumnIndex(ContactsContract.Contacts._ID);
			// Column indexes are looked up once, before the loop, since they are the same for
			// every row.
			int iUName = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);			
			do {				
				//Lấy ID
				sUID = cur.getString(iUid);
				//Lấy tên
				sName = cur.getString(iUName);
				//Kiểm tra xem contact vừa đọc có số điện thoại không
				int iPhoneCnt = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				
				//Nếu Contact có số điện thoại
				if (iPhoneCnt > 0) {
					
					//Lấy thêm dữ liệu trong bảng Phone
					Cursor curPhones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null, 
								ContactsContract.PhoneLookup.CONTACT_ID + " = " + sUID, 
								null, 
								ContactsContract.Contacts.DISPLAY_NAME + " ASC");
					//Lấy dữ liệu phone					
					if(curPhones.moveToFirst()) {
		    			
						// The selection limits phone rows to this contact's ID, so a contact with
						// several numbers yields several children under one group.
						List<Map<String, Object>> childitem = new ArrayList<Map<String, Object>>();
						do {
							
							try {
								// Any failure while reading the number or passing it through the
								// inherited numberFilter is printed and stored as an empty number,
								// so the row is still listed.
								sPhone = numberFilter(curPhones.getString(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
							} catch (Exception e) {
								e.printStackTrace();
								sPhone = "";
							}
							
							//Lấy loại phone
							iType = curPhones.getInt(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		    				
		    				HashMap<String, Object> map = new HashMap<String, Object>();
							
							map.put(ITEM_NAME, sName);
							map.put(ITEM_PHONE, sPhone);
			    			
			    			// Types other than mobile, home and work leave ITEM_TYPE unset;
			    			// getChildView shows an empty label for them.
			    			switch(iType) {
			    			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			    				map.put(ITEM_TYPE, getString(R.string.type_mobile));
			    				break;
			    			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			    				map.put(ITEM_TYPE, getString(R.string.type_home));
			    				break;
			    			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			    				map.put(ITEM_TYPE, getString(R.string.type_work));
			    				break;
			    			}

							childitem.add(map);
							
						} while (curPhones.moveToNext());
						
						// Reached only when the phone query returned a row, so every stored group
						// has a child at index 0 for getGroup and getGroupView to read.
						mChild.add(childitem);
					}
					// The phone cursor is closed once per contact that reports a number; the
					// contacts cursor is closed after the whole loop.
					curPhones.close();
				}
			} while(cur.moveToNext());
		}
		cur.close();
	}
	
	//Adapter tự chế
	/**
	 * Adapter hiển thị danh bạ
	 */
	private class ContactsInfoAdapter extends BaseExpandableListAdapter {

		//==============================================================================
		//Child
		//==============================================================================		
		//Lấy nội dung của Child
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChild.get(groupPosition).get(childPosition);
		}

		//Lấy ID của Child
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// IDs are just positions and hasStableIds returns false, so the list does not rely on
			// them across data changes.
			return childPosition;
		}

		//Lấy số lượng child thuộc nó
		@Override
		public int getChildrenCount(int groupPosition) {
			return mChild.get(groupPosition).size();
		}

		//View hiển thị một Child
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			
			// A recycled row view is reused as is; only a null view is inflated from
			// contacts_sms_item.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.contacts_sms_item, null);
			
			TextView number = (TextView) view.findViewById(R.id.txtNumber);
			TextView type = (TextView) view.findViewById(R.id.txtType);
			
			//lấy number ở từng item
			number.setText(mChild.get(groupPosition).get(childPosition).get(ITEM_PHONE).toString());
			//lấy type ở từng item (có thể không có với các loại số khác)
			Object itemType = mChild.get(groupPosition).get(childPosition).get(ITEM_TYPE);
			type.setText(itemType != null ? itemType.toString() : "");
			
			return view;
		}
		
		//==============================================================================
		//Group
		//==============================================================================
		
		//Lấy ra nội dung của Group
		@Override
		public Object getGroup(int groupPosition) {			
			return mChild.get(groupPosition).get(0).get(ITEM_NAME).toString();
		}

		//Lấy ID của Group
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return mChild.size();
		}

		//View hiển thị một Group
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			String text ="";
			Map<String, Object> temp = mChild.get(groupPosition).get(0);
			text = temp.get(ITEM_NAME).toString();
			return this.getGenericView(text);
		}
		
		/**
		 * Builds a TextView 60 pixels tall, left-aligned and vertically centred with 50 pixels of
		 * left padding; getGroupView ignores the view passed to it, so a new header is built on
		 * every call.
		 */
		public TextView getGenericView(String sText) {
	        // Layout parameters for the ExpandableListView
	        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, 60);

	        TextView textView = new TextView(SmsContactsActivity.this);
	        textView.setLayoutParams(lp);
	        // Center the text vertically
	        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        // Set the text starting position
	        textView.setPadding(50, 0, 0, 0);
	        textView.setText(sText);
	        return textView;
	    }

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

}
