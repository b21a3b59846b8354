package com.tordaria.message_3d.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Contacts;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.tordaria.message_3d.list.Data.MessageData;
import com.tordaria.message_3d.list.adapter.MessageInboxDetailAdapter;
import com.tordaria.message_3d.list.constant.Constant;
import com.tordaria.message_3d.list.view.Dynamics;
import com.tordaria.message_3d.list.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own listener for button clicks, touches on the text box, long clicks on rows, and
 * emoji picks and backspace from the emoji fragments.
 */
public class MessageInboxDetail extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener,
EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener{
	private TextView topNumber,lowerNumber;
	private MyListView messageDetailList;
	private EditText messageEditText;
	private ImageView sendButton,smileButton,editButton;
	/**
	 * Rows behind the adapter; filled by getMessageInbox on a worker thread and refilled by the
	 * observer, both while holding a lock on this list.
	 */
	private ArrayList<MessageData> arrayList ;
	private MessageInboxDetailAdapter adapter;
	/**
	 * messageData is the conversation passed in, sendindData the last outgoing text, and
	 * messageToDelete the row chosen for deletion, which the delete thread and the later UI
	 * runnable both read.
	 */
	private MessageData messageData,sendindData,messageToDelete;
	private ProgressDialog progressDialog;
	private YourObserver1 yourObserver1;
	private ContentResolver contentResolver; 
	/**
	 * Message ids already in the list, each stored as both key and value; entries are added here
	 * and by the observer but never removed.
	 */
	private HashMap<String, String> hash;
	private View emojicons;
	private InputMethodManager imm;
	/**
	 * Built when the activity is constructed, so runnables that worker threads post through it run
	 * on the main thread.
	 */
	private Handler mHandler = new Handler(); 
	/**
	 * Ids passed to showDialog and dismissDialog and turned into progress dialogs by
	 * onCreateDialog.
	 */
	private final int DIALOG_PLEASE_WAIT = 2;
	private final int DIALOG_LOADING = 3;
	private final int DIALOG_WAITING = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inboxmessage_detail);
		topNumber = (TextView) findViewById(R.id.topNumber);
		lowerNumber = (TextView) findViewById(R.id.lowerNumber);
		messageDetailList = (MyListView)findViewById(R.id.messageDetailList);
		registerForContextMenu(messageDetailList);
		messageEditText = (EditText)findViewById(R.id.messageEditText);
		sendButton = (ImageView)findViewById(R.id.sendButton);
		smileButton = (ImageView)findViewById(R.id.smileButton);
		editButton = (ImageView)findViewById(R.id.editButton);
		emojicons=findViewById(R.id.emojicons);
		emojicons.setVisibility(View.GONE);
		
		arrayList = new ArrayList<MessageData>();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any notification shown under id 0 once the conversation opens.
		notificationManager.cancel(0); 
		hash = new HashMap<String, String>();
		Bundle exBundle = getIntent().getExtras();
		if(exBundle!=null){
			messageData = (MessageData) exBundle.getSerializable("MessageRow");
			if(messageData.address!=null){
				// The load runs only when the row has an address; the query itself is keyed on
				// thread_id.
				getMessage();
			}
		}
		// With a known person the name goes on top and the number below; otherwise the number goes
		// on top and the lower line is left unchanged.
		if(messageData.person!=null){
			topNumber.setText(messageData.person);
			lowerNumber.setText(messageData.address);
		}else if(messageData.address!=null){
			topNumber.setText(messageData.address);
		}
		contentResolver = this.getContentResolver();
        //Register a content observer to be notified of SMS changes.
        yourObserver1 = new YourObserver1( new Handler(), this );
        contentResolver.registerContentObserver( Uri.parse( "content://sms/" ), true, yourObserver1 );
        sendButton.setOnClickListener(this);
        smileButton.setOnClickListener(this);
        messageEditText.setOnTouchListener(this);
        messageDetailList.setOnItemLongClickListener(this);
        editButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading");
		messageEditText.setFocusable(true);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onResume(){
		super.onResume();
												
		// The photo is loaded only when a contact id is known; Long.valueOf throws if ContactID is
		// not a number.
		if(messageData!=null&&messageData.address!=null&&messageData.ContactID!=null){
					
			editButton.setBackgroundDrawable(null);
			Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,Long.valueOf(messageData.ContactID));
			// default_stranger_head is used when the contact has no photo.
			Bitmap image = Contacts.People.loadContactPhoto(this, uri, R.drawable.default_stranger_head, null);
			editButton.setImageBitmap(image);				
		}
	}

	public void onPause(){
		super.onPause();
	}

	private void getMessage() {
		// Created on the calling main thread, so updateSuccess, posted from the worker, runs on
		// the UI thread.
		final Handler myHandler = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();					
				loadConversation();

				// Posted only after loadConversation returns, so the adapter is built over a fully
				// loaded list.
				myHandler.post(new Runnable() {
					public void run() {
						updateSuccess();  
					}
				});
				// Unread threads are marked read after the UI update is posted, so marking runs
				// alongside it on the worker.
				if(messageData.read==0){
				markThreadRead();
				}
			}
		});
		t.start();
	}

	public void loadConversation() {
		try {
			// A zero-length sleep adds no delay; the catch exists for its InterruptedException.
			Thread.sleep(0);
			getMessageInbox();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void markThreadRead() {
		try {
			Thread.sleep(10);
			ContentValues values = new ContentValues();
			values.put("read", 1);
			// Sets read=1 on every SMS row whose thread_id matches, with the id joined straight
			// into the selection.
			getContentResolver().update(Uri.parse("content://sms"), values, "thread_id=" + messageData.thread_id, null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void updateSuccess(){	
		// Friction 0.9 and snap factor 0.6 drive the list's scrolling through SimpleDynamics.
		messageDetailList.setDynamics(new SimpleDynamics(0.9f, 0.6f));
		adapter = new MessageInboxDetailAdapter(this, R.layout.message_detail_row, arrayList);
		messageDetailList.setAdapter(adapter);
		// Selecting the position one past the last index scrolls the list to its last row.
		messageDetailList.setSelection(arrayList.size());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The back key may already have unregistered the observer before this runs.
		contentResolver.unregisterContentObserver(yourObserver1);
		contentResolver.cancelSync(Uri.parse( "content://sms/" ));
	}

	private void getMessageInbox() {
		// Reads the thread's messages ordered by _id ascending.
		Uri thread = Uri.parse("content://sms/conversations/" + messageData.thread_id);
		Cursor cursor = getContentResolver().query(thread, null, null, null, "_id");
		if (cursor != null) { cursor.moveToFirst();
		int id = cursor.getColumnIndex("_id");
		int address = cursor.getColumnIndex("address");
		int person = cursor.getColumnIndex("person");
		int date = cursor.getColumnIndex("date");
		int body = cursor.getColumnIndex("body");
		int typeId = cursor.getColumnIndex("type");
		int thread_id = cursor.getColumnIndex("thread_id");
		int read = cursor.getColumnIndex("read");
		// A column missing from the cursor gives index -1; reading it then throws, the empty catch
		// swallows the error, and the rows added so far stay.
		int error_code = cursor.getColumnIndex("error_code");
		try {
			// The observer refills the same list on the main thread.
			synchronized (arrayList) {
			for (int i=0; i<cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				// The local messageData shadows the field of the same name.
				MessageData messageData =new MessageData(cursor.getInt(id), 
						cursor.getString(address), cursor.getString(person), cursor.getString(date), cursor.getString(body), 
						cursor.getString(typeId), "", Long.valueOf(cursor.getLong(thread_id)), cursor.getInt(read), null,cursor.getString(error_code));
				// An id already present is skipped; for example, if the observer has added ids 5
				// and 6, a cursor holding 5, 6 and 7 adds only 7.
				if(hash.containsKey(String.valueOf(cursor.getInt(id)))==false){
					hash.put(String.valueOf(cursor.getInt(id)),String.valueOf(cursor.getInt(id)));
					arrayList.add(messageData);
				}

			}
			}
		} catch(Exception e){
		}
		// Reached even after a swallowed exception, so the cursor is still closed.
		cursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sendButton:{
			// An empty text box sends nothing.
			if(messageEditText.length()!=0){
				// A placeholder row with no id or address; the observer's next reload clears the
				// list and so drops it.
				sendindData =new MessageData(0, null, null, null, messageEditText.getText().toString(), 
						"0", "", 1L, 1, null,null);
				arrayList.add(sendindData);
				sendSMS();
			}
			break;
		}
		
		case R.id.smileButton:{
			// The keyboard is hidden before the emoji panel is toggled so both never show at once.
			imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
			if(Constant.BACK_ACTION){
				emojicons.setVisibility(View.GONE);
				Constant.BACK_ACTION = false;	
			}else{
				emojicons.setVisibility(View.VISIBLE);
				Constant.BACK_ACTION = true;
			}
			break;
		}
		
		}
	}

	private void updateSending(){
		// Runs twice per send: directly from sendSMS and again through mUpdateUIState.
		messageEditText.setText("");
		adapter.notifyDataSetChanged();
		// Shared static flag raised after the list changes; the observer and delete path raise it
		// too.
		Constant.RESUME_OPTOTION = true;
	}

	private void sendSMS() {
		updateSending();
		Thread t = new Thread(){
			public void run() {
				// The UI refresh is queued on the main thread before the service starts on this
				// worker.
				mHandler.post(mUpdateUIState);
				doSendingOperation();
				try {			
					sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	final Runnable mUpdateUIState = new Runnable() {
		public void run() {
			updateSending();
		}
	};

	private void  doSendingOperation(){
		Intent messageIntent = new Intent(MessageInboxDetail.this,
				messageService.class);
		// The recipient is the conversation's address and the body is the text captured in
		// sendindData.
		messageIntent.putExtra("address", messageData.address);
		messageIntent.putExtra("body", sendindData.body);
		startService(messageIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Inserts picked SMS text only when both the request code and the result code are 2.
		if (resultCode == 2 && requestCode == 2){
			String message = data.getStringExtra("SelectedSms");
			messageEditText.append(message);
		}
				// Codes 5, 7 and 6 append bracketed tags built from the returned extras; for
				// example, request 5 with extras "2" and "255" appends "[Q2:255]".
				switch (requestCode) {
				case 5:
					
					if(data!=null){
					String surahNo = data.getStringExtra("SelectedSurah");
					String ayahNo = data.getStringExtra("SelectedAyah");
					messageEditText.append("[Q"+surahNo+":"+ayahNo+"]");
					}
					break;
				case 7:
					
					if(data!=null){
					// Reads the same extra keys as case 5 but writes a D tag.
					String chaptrdNo = data.getStringExtra("SelectedSurah");
					String selectedPos = data.getStringExtra("SelectedAyah");
					messageEditText.append("[D"+chaptrdNo+":"+selectedPos+"]");
					}
					break;
				case 6:
					if(data!=null){
					String chaptrdNo = data.getStringExtra("SelectedChapter");
					String selectedPos = data.getStringExtra("SelectedPos");
					messageEditText.append("[H"+chaptrdNo+":"+selectedPos+"]");
					}
					break;
				
				}

	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the text box closes the emoji panel; returning false lets the EditText still
		// handle the touch for focus and the cursor.
		emojicons.setVisibility(View.GONE);
		Constant.BACK_ACTION = false;
		return false;
	}

	/**
	 * Set while the options dialog is open so that a second long click opens no second dialog;
	 * cleared when an item is picked or the dialog is cancelled.
	 */
	private boolean doubleSingleClick =false;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
		if(doubleSingleClick==false){
			doubleSingleClick = true;
			// Item indexes 0, 1 and 2 match the switch cases below.
			String[] array = {"Copy text","Forward","Delete"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Option");
			builder.setItems(array, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					switch (which) {
					case 0:
						try{
							// Below Honeycomb the older text-only clipboard API is used.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ 
								android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(arrayList.get(position).body);
							}	else{  
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
								clipboard.setPrimaryClip(ClipData.newPlainText("text", arrayList.get(position).body));
							}
						}catch(Exception e){
							e.toString();
						}
						doubleSingleClick =false;
						dialog.cancel();
						break;
					case 1:	
						// Forwards only the body string, under the same "MessageRow" key this
						// screen reads as a serialized row.
						startActivity(new Intent(MessageInboxDetail.this, SmsInForward.class).putExtra("MessageRow", arrayList.get(position).body));
						doubleSingleClick =false;
						dialog.cancel();
						break;
					case 2:
						deleteMsg(arrayList.get(position),position);
						doubleSingleClick =false;
						dialog.cancel();
						break;
					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					doubleSingleClick =false;
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}

	private void deleteMsg(final MessageData messageData,final int position ){
		// Kept in a field because the delete thread and mUpdateSingleMessage read it after this
		// method returns.
		messageToDelete = messageData;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete Option");
		builder.setMessage("This thread will be deleted.");
		builder.setPositiveButton("Deleted", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The waiting dialog is shown before the worker starts and is dismissed in
				// mUpdateSingleMessage.
				showDialog(DIALOG_WAITING);
				deleteSingleMessage();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteSingleMessage(){
		Thread t = new Thread() {
			public void run() {
				deleteSingleSms();
				mHandler.post(mUpdateSingleMessage);				
			}
		};
		t.start();
	}

	private void deleteSingleSms(){
		Uri thread = Uri.parse("content://sms/" + messageToDelete.id);
		ContentResolver contentResolver = getContentResolver();
		contentResolver.delete(thread, null, null);
	}

	final Runnable mUpdateSingleMessage = new Runnable() {
		public void run() {
			updateSuccess();
		}
		private void updateSuccess(){
			dismissDialog(DIALOG_WAITING);
			Constant.RESUME_OPTOTION = true;
			// ArrayList.remove(Object) matches by equals, then the adapter redraws.
			arrayList.remove(messageToDelete);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id){
		ProgressDialog dialog = null;
		// An unknown id yields null.
		switch (id){
		case DIALOG_PLEASE_WAIT:
			dialog = new ProgressDialog(MessageInboxDetail.this);
			dialog.setMessage("Sending...");
			// Not cancelable, so only dismissDialog closes it.
			dialog.setCancelable(false);
			break;
		case DIALOG_LOADING:
			dialog = new ProgressDialog(MessageInboxDetail.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			break;
		case DIALOG_WAITING:
			dialog = new ProgressDialog(MessageInboxDetail.this);
			dialog.setMessage("Waiting...");
			dialog.setCancelable(false);
			break;
		}
		return dialog;
	}


	/**
	 * When run on the main thread, dismisses the sending dialog and closes the screen.
	 */
	final Runnable mUpdateMessage = new Runnable() {
		public void run() {
			updateSuccess();
		}
		private void updateSuccess(){
			dismissDialog(DIALOG_PLEASE_WAIT);
			MessageInboxDetail.this.finish();
		}
	};

	/**
	 * When run on the main thread, only redraws the list from arrayList.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateSuccess();
		}
		private void updateSuccess(){
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home closes an open emoji panel; otherwise the screen finishes and the observer
		// is unregistered.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)){
			if(Constant.BACK_ACTION){
				imm.hideSoftInputFromWindow(messageEditText.getWindowToken(),0);
				emojicons.setVisibility(View.GONE);
				Constant.BACK_ACTION = false;
			
			}else{
			finish();
			contentResolver.unregisterContentObserver(yourObserver1);
			contentResolver.cancelSync(Uri.parse( "content://sms/" ));
			
			}
		}
		// False in every case, so the key is never reported as handled.
		return false;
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
			// Velocity is pulled toward the limit by 0.6 of the distance to it; for example, a
			// distance of 100 adds 60, and friction then keeps 90% of the velocity, giving 54.
			mVelocity += getDistanceToLimit() * mSnapToFactor;
			// Dividing by 1000 treats velocity as per second over a dt in milliseconds.
			mPosition += (mVelocity * dt / 1000);						
			mVelocity *= mFrictionFactor;
		}			
	}
	public class YourObserver1 extends ContentObserver {
		private Context context;
		/**
		 * Scratch values for the cursor row being read, overwritten on every iteration.
		 */
		private int Id;
		private String address = "";
		private String person = "";
		private String date = "";
		private String body = "";
		private String typeId;
		private Long thread_id;
		private int read;
		private String error_code=null;

		/**
		 * The handler built in onCreate ties onChange to the main thread.
		 */
		public YourObserver1( Handler h, Context context ) {
			super( h );
			this.context = context;
			Log.e("error","error");
		}

		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
			try {
				// Waits 10 ms on the main thread before reading the store.
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Reload the whole conversation into the list
			try {
				synchronized (arrayList) {
				// Rebuilds the list from scratch, so placeholder and deleted rows disappear.
				arrayList.clear();
				Log.e("onChange", "onChange");
				Uri thread = Uri.parse("content://sms/conversations/" + messageData.thread_id);
				Cursor cur = context.getContentResolver().query(thread, null, null, null, "_id");
				if (cur != null) try {
					if( cur.getCount() > 0  ) {
						// The loop moves with moveToPosition, so rows keep ascending _id order.
						cur.moveToLast();
						for (int i=0; i<cur.getCount(); i++) {
							cur.moveToPosition(i);
							Id = Integer.valueOf(cur.getString(cur.getColumnIndex("_id")));
							address = cur.getString(cur.getColumnIndex("address"));
							person = cur.getString(cur.getColumnIndex("person"));
							date = cur.getString(cur.getColumnIndex("date"));
							body  = cur.getString(cur.getColumnIndex("body"));
							typeId = cur.getString(cur.getColumnIndex("type"));
							// Long.valueOf throws on a null or non-numeric thread_id; the outer
							// catch then leaves the list partly filled.
							thread_id = Long.valueOf(cur.getString(cur.getColumnIndex("thread_id")));
							read = cur.getInt(cur.getColumnIndex("read"));
							error_code = cur.getString(cur.getColumnIndex("error_code"));

							MessageData messageData =new MessageData(Id, 
									address, person, date, body, typeId, "", thread_id, read, null,error_code);

							arrayList.add(messageData);
							// Records the id so a later getMessageInbox does not add the row
							// again.
							hash.put(String.valueOf(Id), String.valueOf(Id));

						}
						// Raised only when the thread still has rows.
						Constant.RESUME_OPTOTION = true;
					}
				} finally {
					cur.close();
				}
				}
				// Told even when no message is left, since the list was cleared above.
				adapter.notifyDataSetChanged();
			} catch(Exception e){
			}
		}
	}
	

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Deletes from the message box when the emoji panel's backspace is pressed.
		EmojiconsFragment.backspace(messageEditText);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Inserts the picked emoji into the message box.
		EmojiconsFragment.input(messageEditText, emojicon);
	}
	
}
