/*
 * Shows the device's SMS conversations, one row per thread, newest first, and keeps the list
 * current. onStart, gated by Constant.RESUME_OPTOTION, starts a ReadTaskAsyn that reads every
 * message by date and publishes one MessageData per thread into messageArrayList, the list the
 * adapter is given. A ContentObserver on the SMS provider repeats that rebuild whenever the newest
 * inbox row is a received message. A tap opens the conversation detail; a long press asks to
 * delete the whole thread, which runs on a worker thread and then removes the row on the main
 * thread through mHandler.
 */
package com.tordaria.message_3d.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tordaria.message_3d.list.Data.MessageData;
import com.tordaria.message_3d.list.adapter.MessageListAdapter;
import com.tordaria.message_3d.list.constant.Constant;
import com.tordaria.message_3d.list.view.Dynamics;
import com.tordaria.message_3d.list.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageInbox  extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private ContentResolver localContentResolver;
	private LocalYourObserver localYourObserver;

    private MyListView listView;
	private ImageView editButton;
	private MessageListAdapter adapter;

    private TextView emptyView;

    /**
     * Thread ids already listed by the current load; the load uses it as a seen-set, so only the
     * first and newest row of each thread becomes an entry.
     */
    private HashMap<String, String> hash;
	private ArrayList<MessageData> messageArrayList;

    /**
     * The row picked by the last long press; the delete thread reads its thread_id and the
     * main-thread update removes it from messageArrayList, so it must not change in between, which
     * doubleSingleClick guards.
     */
    private MessageData obj;
    private final int DIALOG_PLEASE_WAIT = 2;

    /**
     * Created with the activity on the main thread, so runnables posted from the delete thread run
     * there and may touch views.
     */
    private Handler mHandler = new Handler();
    private int delete_id;
    private int deleteCheck=0;
    private HashMap<String, String> contactsPic = new HashMap<String, String>();

	/**
	 * doubleClick is set by a long press and stops onItemClick from opening anything;
	 * doubleSingleClick stops a second long press from opening another dialog. Only a delete
	 * dialog button clears them.
	 */
	private boolean doubleClick=false;
	private boolean doubleSingleClick=false;

    public MessageInbox() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	

		requestWindowFeature(Window.FEATURE_NO_TITLE);					
		setContentView(R.layout.activity_main);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);

        AdView adView = new AdView(this);

        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        // onStart loads only while this flag is true; setting it here makes the first start load,
        // and onStart clears it so later starts keep the list.
        Constant.RESUME_OPTOTION = true;

		listView = (MyListView) findViewById(R.id.listView);

        registerForContextMenu(listView);
		listView.setDynamics(new SimpleDynamics(0.9f, 0.6f));
        editButton = (ImageView) findViewById(R.id.editButton);
        emptyView = (TextView) findViewById(R.id.emptyList);



		localContentResolver = getContentResolver();
	
		localYourObserver = new LocalYourObserver(new Handler(), this);
		
		localContentResolver.registerContentObserver(
		            Uri.parse("content://sms/"),
		            true,
		            localYourObserver);
        //Update the contact list
        AndroidContactsSelector.getContacts(this, "");
        // getContacts is called for its side effect: its returned map is dropped, and the static
        // map it filled is taken here by reference, so later getContacts calls show up here too.
        contactsPic = AndroidContactsSelector.getContactsPic();

        editButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onStart(){
		super.onStart();

		if(Constant.RESUME_OPTOTION == true){
			// A fresh map and list are made before the task is built so it captures them, and the
			// adapter made next is given that same list.
			hash = new HashMap<String, String>();
			messageArrayList = new ArrayList<MessageData>();
			//update the first inbox message list
			new ReadTaskAsyn().execute();
			// Progress updates arrive on this main thread only after onStart returns, so the
			// adapter field is set before the task first uses it.
			adapter = new MessageListAdapter(this, R.layout.inbox_list_adapter, messageArrayList);
			listView.setAdapter(adapter);
			
			Constant.RESUME_OPTOTION = false;
			Constant.BACK_ACTION = false;
		}	

	}

	@Override
	public void onDestroy(){
		super.onDestroy();	
		localContentResolver.unregisterContentObserver(localYourObserver);		
		localContentResolver.cancelSync(Uri.parse("content://sms/"));

	}
	@Override
	public void onPause() {
		super.onPause();	
		
	}
	
	/**
	 * Looks the address up through the PhoneLookup filter URI and returns the first matching
	 * display name, or null when no contact matches.
	 */
	private String getContactByAddr(String address) {
	     
		String name = null;
	    Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, address);
	    Cursor cur = getContentResolver().query(personUri, 
	                  new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
	          null, null, null);
	    if (cur.moveToFirst()) {
	        int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
	        name = cur.getString(nameIdx);
	    }
	    cur.close();

	    return name;
	}

    /**
     * Exact string match on the number as the contacts provider stores it, so an address written
     * another way, such as with a country code, gets null.
     */
    private String getPersonPic(String phoneNumber){
        if(!contactsPic.isEmpty() && contactsPic.containsKey(phoneNumber)){
            return contactsPic.get(phoneNumber);
        }
        return null;
    }
	
	@Override
	public void onClick(View v) {						
		switch (v.getId()) {			
		case R.id.editButton:
			Intent intent = new Intent(MessageInbox.this, SmsInForward.class);  //via the context of the current activity
			startActivity(intent);	//new activity
			break;		
		}				
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
            if(!doubleClick){
                Intent messageIntent = new Intent(MessageInbox.this, MessageInboxDetail.class);  //via the context of the current activity
                messageIntent.putExtra("MessageRow", adapter.getItem(position));
                startActivity(messageIntent); //new activity
            }
        }catch(Exception ex){

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
				
		// Back or Home finishes the screen and unregisters the observer at once; returning false
		// lets the key's default handling continue.
		if((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME) ){
			finish();

			localContentResolver.unregisterContentObserver(localYourObserver);
			localContentResolver.cancelSync(android.net.Uri.parse("content://sms/"));
		}
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		doubleClick=true;
		if(!doubleSingleClick) {
			doubleSingleClick = true;
			try{
				// Indexes messageArrayList rather than the adapter, which matches because the
				// adapter was given that list.
				obj = messageArrayList.get(position);
				deleteDialog();
			}catch (Exception ex){

			}
		}
		return false;
	}

	private void deleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete");
        builder.setMessage("This thread will be deleted");
        builder.setCancelable(false);
        builder.setPositiveButton("Deleted",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						doubleClick=false;
						doubleSingleClick = false;
                        dialog.cancel();
                        // The wait dialog comes from onCreateDialog and is dismissed in
                        // updateSuccessMessage once the delete thread posts back.
                        showDialog(DIALOG_PLEASE_WAIT);
                        deleteMessage();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						doubleClick=false;
						doubleSingleClick = false;
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void deleteMessage(){
        // The provider delete runs off the main thread; the view update is posted back through
        // mHandler because views may only be touched on the main thread.
        Thread t = new Thread(){
            public void run(){
                deleteAllMessage();
                mHandler.post(mUpdateMessage);
            }
        };
        t.start();
    }

    private void deleteAllMessage(){
        Uri thread = Uri.parse("content://sms/conversations/"+obj.thread_id);
        getContentResolver().delete(thread, null, null);
    }

    final Runnable mUpdate = new Runnable() {
        public void run() {
            updateSuccess();
        }
    };

    final Runnable mUpdateMessage = new Runnable() {
        public void run() {
            updateSuccessMessage();
        }
    };

    private void updateSuccess(){
        dismissDialog(DIALOG_PLEASE_WAIT);
        if(delete_id>0){
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            deleteCheck = 1;
            Toast.makeText(getApplicationContext(), "Successfully Deleted",Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getApplicationContext(), "No Item Deleted",Toast.LENGTH_LONG).show();
        }
    }

    private void updateSuccessMessage(){
        dismissDialog(DIALOG_PLEASE_WAIT);
        // The provider rows are already gone here; this drops the picked entry from the screen's
        // list and redraws.
        messageArrayList.remove(obj);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        // Only DIALOG_PLEASE_WAIT builds a dialog; any other id returns null.
        switch(id) {
            case DIALOG_PLEASE_WAIT:
                dialog = new ProgressDialog(this);
                dialog.setMessage("Plz wait..");
                dialog.setCancelable(false);
                break;
            default:
                break;
        }
        return dialog;
    }

	/**
	 * Built with a main-thread Handler, so onChange runs on the main thread and can replace the
	 * adapter directly.
	 */
	public class LocalYourObserver extends ContentObserver {

		private String typeId;
	    private Context context;

		public LocalYourObserver(Handler handler, Context context) {
			   super(handler);
			   this.context=context;
			   Log.e("error", "error");
		}
		
		@Override
		public void onChange(boolean selfChange) {		
			super.onChange(selfChange);
			try {
	            Thread.sleep(10);
	        } catch (InterruptedException ignore) {
	            ignore.printStackTrace();
	        }
		try
	        {	
			   Log.e("onChange", "onChange"); 
	           Uri thread = Uri.parse("content://sms/inbox/");
	           // Sorting by _id puts the newest inserted inbox row last, which moveToLast reads; a
	           // missing or empty inbox returns with nothing done.
	           Cursor cur = context.getContentResolver().query(thread,null, null, null, "_id");
	           if (cur==null || !(cur.getCount() > 0) ) {
	               return;
	           } 

	           cur.moveToLast();
	           typeId = cur.getString(cur.getColumnIndex("type"));
	           // type 1 is received message, 2 is sent message

	           if(cur!=null && (cur.getCount()>0)){
	        	   // A non-numeric type throws here and the catch below swallows it, leaving the
	        	   // list as it is.
	        	   if (Integer.valueOf(typeId).intValue() == 1){
	        		   onSMSReceive();
	        	   }else{
	        		   		//send message  
	        		   onSMSSend();
	        	   		} 
	           } 
	           cur.close();		 
	        } catch (Exception e) {
	        } 
		}
		
		private void onSMSReceive(){
			synchronized (this) {
				// Same rebuild as onStart, run on every received message whatever RESUME_OPTOTION
				// holds.
				hash = new HashMap<String, String>();
				messageArrayList = new ArrayList<MessageData>();
				//update the first inbox message list
				new ReadTaskAsyn().execute();
				adapter = new MessageListAdapter(MessageInbox.this, R.layout.inbox_list_adapter, messageArrayList);
				listView.setAdapter(adapter);
			}

		}

		private void onSMSSend(){
			synchronized (this) {  

			}

		}		
	}
	
	class ReadTaskAsyn extends AsyncTask<Void, MessageData, Void>
	{
		private Cursor cursor;
		// The map and list that were new when this load was made: a rebuild while it still runs
		// replaces the screen's, and this load keeps out of them.
		private final HashMap<String, String> hash = MessageInbox.this.hash;
		private final ArrayList<MessageData> messageArrayList = MessageInbox.this.messageArrayList;
		
		@Override 
		protected void onPreExecute(){
			super.onPreExecute();

		}			
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Sort by date
			final String SORT_ORDER = "date DESC";			
			Uri uriSMSURI = Uri.parse("content://sms");
			// The whole SMS store, newest first, so position 0 is the latest message and the first
			// row met for each thread is that thread's newest.
			cursor = getContentResolver().query(uriSMSURI, null, null, null, SORT_ORDER);
	
			
			try{
				String addressString = null;
				String bodyString = null;
				String typeString = null;
				String personName = null;
				String smsCount=null;
				String ContactID= null;
				
				Integer _id=0;
	    	    Integer address=0;
	    	    Integer date=0;
	    	    Integer body=0;
	    	    Integer type=0;
	    	    Integer read=0;
	    	    Integer thread_id=0;
	    	    Integer error_code=0;
				int boolPersonPic=0;
				String contactImageName = null;

		           if(cursor!=null && (cursor.getCount()>0)) {
		        	   // The loop positions the cursor itself from 0, so moveToLast only puts it
		        	   // on a valid row for the column lookups.
		        	   cursor.moveToLast();                                  
					 _id = cursor.getColumnIndex("_id");
	                 address = cursor.getColumnIndex("address");
	                 date = cursor.getColumnIndex("date");     
	                 body = cursor.getColumnIndex("body");    
	                 type = cursor.getColumnIndex("type");                                             
	                 thread_id = cursor.getColumnIndex("thread_id");                              
	                 read = cursor.getColumnIndex("read");
	                 error_code = cursor.getColumnIndex("error_code");

				for(int i=0;i<cursor.getCount();i++)
		        {  
						cursor.moveToPosition(i);
						// A row with a null or empty address is skipped without marking its thread
						// as seen, so a later row of the same thread that has an address can still
						// stand for it.
						if(!(cursor.getString(address)==null) && !(cursor.getString(address).length()==0)){
						//For contact dataBase and check threadString in this hash map then go through down code
							if(!hash.containsKey(cursor.getString(thread_id))){
								
								hash.put(cursor.getString(thread_id), cursor.getString(thread_id));
								
									addressString = cursor.getString(address);		
									bodyString = cursor.getString(body);
									typeString = cursor.getString(type);
									
									String error_codeString = cursor.getString(error_code);

		
									// A second query per thread gives the count shown for it; a
									// thread with 7 stored messages gets smsCount "7".
									String selection = "thread_id = "+cursor.getLong(thread_id);
									Cursor cur = getContentResolver().query(uriSMSURI, null, selection,null,null);
									smsCount = String.valueOf(cur.getCount());
		        
									if(!(cursor.getString(address)==null) && !(cursor.getString(address).length()==0)){
										personName = getContactByAddr(cursor.getString(address)); 
										// boolPersonPic stays 0, so every entry gets a picture-id
										// lookup; ContactID is null when the number is not in
										// contactsPic.
										if(boolPersonPic==0){
                                            ContactID = getPersonPic(cursor.getString(address));
                                        }
									}				
									MessageData messageData = new MessageData(cursor.getInt(_id), addressString, personName, 
										cursor.getString(date), bodyString, typeString, smsCount, Long.valueOf(cursor.getLong(thread_id)),
										cursor.getInt(read),ContactID,error_codeString,contactImageName);
									// Each entry is sent to the main thread as soon as it is
									// built, so rows appear one by one while the load runs.
									publishProgress(messageData);
									cur.close();
								}
						    }
						}//End message Loop
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}				
			if (cursor != null) cursor.close();
			return null;
		}
		
		protected void onProgressUpdate(MessageData... values) {
			super.onProgressUpdate(values);

				// Runs on the main thread: appends to the list this load captured, then
				// re-attaches the current adapter and notifies it.
				messageArrayList.add(values[0]);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {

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
            // With 0.9 and 0.6 from onCreate: velocity 200 over dt 50 first gains 0.6 of the
            // distance to the limit, then moves the position by 10 and leaves velocity at 180 when
            // that distance is 0.
            mVelocity += getDistanceToLimit() * mSnapToFactor;
            mPosition += mVelocity * dt / 1000;
            mVelocity *= mFrictionFactor;
        }
    }
}
