/*
 * Lets the user pick phone numbers from the device contacts and returns them to the calling
 * activity. Each phone row whose display name starts with the search text becomes a
 * PhoneAddressBookData entry in tmpList, shown in a MyListView, and every text edit rebuilds that
 * list. A tap returns the tapped entry alone, while the save button returns every ticked entry;
 * both send index-aligned number and name lists under result code 1 and finish. The static
 * getContacts fills a shared number-to-row-id map that other screens read through getContactsPic.
 */
package com.tordaria.message_3d.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tordaria.message_3d.list.Data.PhoneAddressBookData;
import com.tordaria.message_3d.list.view.Dynamics;
import com.tordaria.message_3d.list.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidContactsSelector  extends Activity implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener{

	final String LOG_TAG = "PocketMagic";

	Cursor managedCursor;
	EditText searchEditText;
	MyListView contactListView;
    SimpleCursorAdapter adapter;

    /**
     * Entries for the current search, in display-name order; its positions match the list rows,
     * which onItemClick and the save loop rely on. It stays null until the first load, which is
     * how onResume loads only once.
     */
    private ArrayList<PhoneAddressBookData> tmpList;
	private ArrayList<String> numberArrayList = new ArrayList<String>();
	private ArrayList<String> nameArrayList = new ArrayList<String>();


    /**
     * Static, so it is shared with every caller of getContactsPic and outlives this screen. Keys
     * are phone numbers as the provider stores them, values the phone row's _ID; getContacts only
     * adds or overwrites, so numbers from earlier searches stay.
     */
    private static HashMap<String, String> contactsPic = new HashMap<String, String>();

    private String search = "";
	private ImageView saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate called.");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_book);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);

        AdView adView = new AdView(this);

        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

		searchEditText = (EditText) findViewById(R.id.searchEditText);
		contactListView = (MyListView) findViewById(R.id.contactListView);
        registerForContextMenu(contactListView);
		saveButton = (ImageView) findViewById(R.id.saveButton);


        searchEditText.addTextChangedListener(this);
        contactListView.setOnItemClickListener(this);
		saveButton.setOnClickListener(this);


	}
	
    @Override
    public void onResume(){
    	 super.onResume();

         // Loads once; a later resume keeps the list as it stands, with its search and ticks. An
         // empty search becomes the pattern "%", which matches every display name.
         if (tmpList == null) loadContactsForSelection("");
    }
	   
	   @Override
	    public void onPause() {
	        super.onPause();

	    }

    /**
     * Runs on the main thread for each search edit and replaces the list, the adapter and the
     * scroll dynamics wholesale.
     */
    private void loadContactsForSelection(String search){
        tmpList = new ArrayList<PhoneAddressBookData>();

        try{
            String contactImageName = null;


            // Contacts whose display name starts with the search text
            String selection = "display_name LIKE ?";
            // Example: typing "Jo" gives the argument "Jo%", which matches "John" and "Joan" but
            // not "Ajo"; binding it as an argument keeps an apostrophe in the text from breaking
            // the SQL.
            String[] selectionArgs = new String[]{search + "%"};

            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    selection, selectionArgs, "display_name ASC");

            while (phones.moveToNext())
            {
                String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                String ContactID = null;
                // contactImageName stays null in this method, so this branch always runs and each
                // entry carries the phone row's _ID, the same value getContacts stores in
                // contactsPic.
                if(contactImageName==null)ContactID = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                PhoneAddressBookData con = new PhoneAddressBookData(ContactID,name, phoneNumber,contactImageName);
                tmpList.add(con);
            }
            phones.close();
            contactListView.setDynamics(new SimpleDynamics(0.9f, 0.6f));
            PhoneBookAdapter adapter = new PhoneBookAdapter(this, R.layout.phone_address_book_adapter, tmpList);
            contactListView.setAdapter(adapter);
        }catch(IndexOutOfBoundsException iobe){

        }
    }

    /**
     * Returns phone number to display name and, as a side effect, records each number's row _ID in
     * contactsPic. An empty search gives the pattern "%%", which matches every row with a name.
     */
    public static HashMap<String,String> getContacts(Context ctx, String search) {

    	HashMap<String,String> contacts = new HashMap<String,String>();
        // Contacts whose display name contains the search text
        String selection = "display_name LIKE ?";
        String[] selectionArgs = new String[]{"%" + search + "%"};

        Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
               selection, selectionArgs, null);

        while (phones.moveToNext())
        {
              String ContactID = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
              String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
              String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
              // A number on two rows keeps the name and _ID of the later row in cursor order,
              // since put overwrites.
              contacts.put(phoneNumber, name);
              contactsPic.put(phoneNumber, ContactID);

        }
        phones.close();
        return contacts;
    }

	public static HashMap<String, String> getContactsPic(){
		return contactsPic;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy called.");
		searchEditText.removeTextChangedListener(this);
	}
	   
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap returns at once with just this entry, ignoring any ticks; position indexes tmpList
		// because the adapter was built on that list.
		numberArrayList.add(tmpList.get(position).number);
		nameArrayList.add(tmpList.get(position).name);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("SelectedNumber", numberArrayList);
		returnIntent.putExtra("SelectedName", nameArrayList);

        // The result code is the literal 1, not RESULT_OK, so the caller has to test for 1.
        setResult(1, returnIntent);
		this.finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Save reads only the latest list, so ticks made before an edit are not read.
		search = searchEditText.getText().toString();
        loadContactsForSelection(search);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


    @Override
    public void onClick(View v) {
    	switch (v.getId())
		{
		case R.id.saveButton:

            for(int i=0;i<tmpList.size();i++){

                PhoneAddressBookData contact = tmpList.get(i);
                if(contact.isSelected()){
                    numberArrayList.add(contact.number);
                    nameArrayList.add(contact.name);
                }
            }

            // With nothing ticked the screen stays open and sends no result.
            if(numberArrayList.size()>0){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SelectedNumber", numberArrayList);
                returnIntent.putExtra("SelectedName", nameArrayList);

                setResult(1, returnIntent);
                finish();
            }

			break;
		default:
			break;

		}
    	
    }

    class SimpleDynamics extends Dynamics {

        private float mFrictionFactor;
        private float mSnapToFactor;

        public SimpleDynamics(float frictionFactor, float snapToFactor) {
            mFrictionFactor = frictionFactor;
            mSnapToFactor = snapToFactor;
        }

        @Override
        protected void onUpdate(int dt) {
            // dt is in milliseconds, so velocity is per second. Example with factors 0.9 and 0.6:
            // velocity 500, distance to limit 0, dt 20 moves the position by 500*20/1000 = 10 and
            // leaves velocity 450; a distance of 50 would first add 30 to the velocity.
            mVelocity += getDistanceToLimit() * mSnapToFactor;
            mPosition += mVelocity * dt / 1000;
            mVelocity *= mFrictionFactor;
        }
    }

}
