/*
 * Composes and sends an SMS. The screen is prefilled with a recipient number taken from the
 * launching intent's data and formatted to E.164, and with a body from the "MessageRow" extra.
 * Pressing send checks both fields and shows a non-cancelable wait dialog. After a one-second
 * pause, a worker thread starts messageService once for each comma-separated recipient, then posts
 * back to the main thread to close the dialog and clear the body. Contacts picked elsewhere are
 * appended as names and kept in the name list, so listMessage can map each name back to its
 * number. The smile button opens and closes an emoji panel whose state is kept in
 * Constant.BACK_ACTION. Pressing back with unsent text offers to save it as a draft.
 */
package com.tordaria.message_3d.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.tordaria.message_3d.list.Data.NamesData;
import com.tordaria.message_3d.list.constant.Constant;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SmsInForward extends FragmentActivity  implements View.OnClickListener,View.OnTouchListener,EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener{
	
	private EditText messageEditText,numberEditText;
	private ImageView sendButton,contactButton,smileButton;
	private BroadcastReceiver sendBroadcastReceiver;
	private BroadcastReceiver deliveryBroadcastReceiver;
	/**
	 * Read only by SendMessagesThread, which splits it on commas.
	 */
	private String number="";
	private String messageData;
	private ProgressDialog progressDialog;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_PLEASE_WAIT = 2;
	private final int DIALOG_WAITING = 4;
	private final int DIALOG_EMPTY = 6;
	private final Handler mHandler = new Handler();
	private InputMethodManager imm;
	/**
	 * While true, back finishes at once without the draft prompt; touching the number field sets
	 * it false.
	 */
	private Boolean bottomView=false;
	private View emojicons;
	/**
	 * Name and number pairs from the contact picker, looked up by listMessage; entries build up
	 * across picks and nothing here removes them.
	 */
	private ArrayList<NamesData> name=new ArrayList<NamesData>();

	
	/**
	 * Posted to mHandler by the send worker, so the dismissal and the text clearing run on the
	 * main thread after every service has been started.
	 */
	final Runnable mUpdateMessage = new Runnable() {
        public void run() 
	        {
	        	updateSuccess();
	        }
		private void updateSuccess(){
			dismissDialog(DIALOG_PLEASE_WAIT);
			messageEditText.setText("");
		}
		
		};
		
		/**
		 * Posted after the draft insert; closes the waiting dialog and ends the activity.
		 */
		final Runnable mUpdatesaveMsg = new Runnable() {
	        public void run() 
		        {
		        	updateSuccess();
		        }
			private void updateSuccess(){
				dismissDialog(DIALOG_WAITING);
				finish();
			}
			
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_in_forward);	
		// BACK_ACTION is static state that records whether the emoji panel is open. It is reset
		// here so it agrees with the panel being hidden below.
		Constant.BACK_ACTION = false;
		
		messageEditText =(EditText)findViewById(R.id.messageEditText);
		sendButton=(ImageView)findViewById(R.id.sendButton);
		contactButton=(ImageView)findViewById(R.id.contactButton);
		smileButton=(ImageView)findViewById(R.id.smileButton);
		numberEditText=(EditText)findViewById(R.id.numberEditText);
		emojicons = findViewById(R.id.emojicons);
		emojicons.setVisibility(View.GONE);
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
        handleIntent(getIntent());

        
		
		Bundle exBundle = getIntent().getExtras();
		if(exBundle != null){
			messageData = exBundle.getString("MessageRow");
			if(messageData!=null)
				messageEditText.setText(messageData);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Sending...");
		
		
		sendButton.setOnClickListener(this);  
		contactButton.setOnClickListener(this); 
		smileButton.setOnClickListener(this); 
		// Touching either field also closes the emoji panel; see onTouch.
		messageEditText.setOnTouchListener(this);	
		numberEditText.setOnTouchListener(this);
		messageEditText.setFocusable(true);
	}


	
	/**
	 * Takes the last token of the data string as the number, splitting on each character of the
	 * scheme plus ':'. Example: scheme "smsto" and data "smsto:5551234" give the token "5551234".
	 * Any exception, such as a null data string when the intent has no data, leaves the field
	 * unchanged.
	 */
	private void handleIntent ( Intent intent ) {
	    String theNumber = null;
	    try{
	        String scheme = intent.getScheme() + ":";
	        String dataString = intent.getDataString();
	        StringTokenizer st = new StringTokenizer( dataString, scheme );
	        while ( st.hasMoreTokens() ) {
	            String s = st.nextToken().trim();
	            theNumber = s;
	        }
	        // Uri.decode turns percent escapes such as %2B back into characters before parsing;
	        // when formatNumber fails it returns null, and the field ends up empty.
	        theNumber = formatNumber( Uri.decode(theNumber) );
	        numberEditText.setText(theNumber);
	        }catch(Exception e){
	    }
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendButton:
			// An empty number does nothing; an empty body asks for confirmation through
			// DIALOG_EMPTY.
			if(numberEditText.getText().length()==0){
			}else if(messageEditText.getText().length()==0){
				showDialog(DIALOG_EMPTY);
			}else{
				showDialog(DIALOG_PLEASE_WAIT);
				sendMessage();
			}
			break;
		case R.id.smileButton:
			// Hides the keyboard first so the panel takes its place.
			imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
			
			if(Constant.BACK_ACTION)
			{
				emojicons.setVisibility(View.GONE);
				Constant.BACK_ACTION=false;
			}
			else
			{
				emojicons.setVisibility(View.VISIBLE);
				Constant.BACK_ACTION=true;
			}
			break;
		case R.id.contactButton:
			// Request code 2 is matched in onActivityResult for both the contact and the SMS-text
			// results.
			startActivityForResult(new Intent(this,AndroidContactsSelector.class),2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The sleep runs before the services are started; an interrupted sleep is only logged and
	 * sending still goes ahead.
	 */
	private void sendMessage() {
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				listMessage();
				mHandler.post(mUpdateMessage);
			}
		};
		t.start();
	}
	
	/**
	 * Splits the number field on commas. Each token equal to a picked name is sent to that
	 * contact's number; any other token is used as the address. Example: field "Ann,5551234," with
	 * name holding (Ann, 5550000) starts two services, addressed to 5550000 and 5551234. The
	 * trailing comma yields no empty token.
	 */
	private void listMessage() {
		int check = 0;
		String numberArray=numberEditText.getText().toString();
 		StringTokenizer st = new StringTokenizer(numberArray,",");
 		while(st.hasMoreElements()){
 			String numberSend=(String) st.nextElement();
 			for(int i=0;i<name.size();i++){
 				if(name.get(i)!=null){
 					if(name.get(i).name.equals(numberSend)){
 						Intent messageIntent = new Intent(this, messageService.class);		                
 			            messageIntent.putExtra("address", name.get(i).number);
 			    		messageIntent.putExtra("body", messageEditText.getText().toString());
 						startService(messageIntent);
 						check = 1;
 						// Only the first entry with a matching name is used.
 						break;
 					}
 				}
 			}
 			if(check != 1){
 				Intent messageIntent = new Intent(this, messageService.class);		                
 	            messageIntent.putExtra("address", numberSend);
 	    		messageIntent.putExtra("body", messageEditText.getText().toString());
 				startService(messageIntent);
 			}
 			// Reset so the next token starts as unmatched.
 			check = 0;
 		}
		
		
		
	}
	  
	  /**
	   * Checks resultCode and requestCode separately, so the switch below runs for every result.
	   */
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == 1) {
				if (requestCode == 2) {
					// The two lists are read as parallel, index by index, so selectedName must be
					// at least as long as selectedNumber.
					ArrayList<String> selectedNumber = data.getStringArrayListExtra("SelectedNumber");
					ArrayList<String> selectedName = data.getStringArrayListExtra("SelectedName");
					// Switching to text input lets the field hold names as well as digits.
					numberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					
					for(int i=0;i<selectedNumber.size();i++){
						if(selectedName.get(i)!=null){
							name.add(new NamesData(selectedName.get(i), selectedNumber.get(i)));
							// Each name gets a trailing comma, which listMessage's tokenizer
							// skips.
							numberEditText.append(selectedName.get(i)+",");
						}
					}
				}
			}
			if (resultCode == 2) {
				if (requestCode == 2) {
					String message=data.getStringExtra("SelectedSms");
					messageEditText.append(message);
				}
			}
		// Appends a bracketed tag to the body; for example, code 5 with surah 2 and ayah 255
		// appends "[Q2:255]".
		switch (requestCode) {           
			case 5:
				if(data!=null){
					String surahNo= data.getStringExtra("SelectedSurah");
					String ayahNo= data.getStringExtra("SelectedAyah");
					messageEditText.append("[Q" + surahNo + ":" + ayahNo + "]");
				}
				break;
			case 6:
				if(data!=null){
					String chaptrdNo= data.getStringExtra("SelectedChapter");
					String selectedPos= data.getStringExtra("SelectedPos");
					messageEditText.append("[H" + chaptrdNo + ":" + selectedPos + "]");
				}
				break;
			case 7:
				if(data!=null){
					String chaptrdNo= data.getStringExtra("SelectedSurah");
					String selectedPos= data.getStringExtra("SelectedAyah");
					messageEditText.append("[D" + chaptrdNo + ":" + selectedPos + "]");
				}
				break;
			default:
				break;
			}
	}
	
	/**
	 * Walks the comma tokens of number, then sends an empty Message to the given handler so its
	 * thread is notified.
	 */
	class SendMessagesThread extends Thread {
		    Handler handler;
		    
		    public SendMessagesThread( Handler handler ) {
		      this.handler = handler;
		    }
		    
		    public void run() {
		      SmsManager smsManager = SmsManager.getDefault();
		      
		        String numberArray=number;
		 		StringTokenizer st = new StringTokenizer(numberArray,",");
		 		while(st.hasMoreElements()){
		 			String numberSend=(String) st.nextElement();
		 			
		 		}
		      
		      Message m = handler.obtainMessage();
		      handler.sendMessage(m);
		    }
		  }  
	
	  /**
	   * Parses the number with the SIM's country as the default region and formats it to E.164.
	   * For example, with region US, "2025550123" becomes "+12025550123". Any failure, including
	   * an unparseable number, returns null.
	   */
	  private String formatNumber( String number ) {
		    String formatedNumber = null;
		    try{
			    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			    String cc = tm.getSimCountryIso();
			    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, cc);
			    formatedNumber = phoneUtil.format( numberProto, PhoneNumberUtil.PhoneNumberFormat.E164 );
		    }catch(Exception e){
		    }
		    return ( formatedNumber );
		  }
	  
	  
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    
	    // Unregister failures, such as a receiver that was never registered, are swallowed, so
	    // destruction always completes.
	    try{
	    	unregisterReceiver( deliveryBroadcastReceiver );
	    }catch(Exception e){
	    }
	    
	    try{
	    unregisterReceiver( sendBroadcastReceiver );
	    }catch(Exception e){
	    }
	  }
	  
	  
	  /**
	   * Both wait dialogs are non-cancelable, so they close only through mUpdateMessage or
	   * mUpdatesaveMsg.
	   */
	  @Override
	  protected Dialog onCreateDialog(int id) {
	      // The framework calls this once per id and reuses the dialog on later showDialog calls
	      // for that id.
	      Dialog dialog = null;
	      switch(id) {
	      case DIALOG_PLEASE_WAIT:
	          dialog = new ProgressDialog(this);
	          ((ProgressDialog)dialog).setMessage("Sending..");
	          dialog.setCancelable(false);
	          break;
	      case DIALOG_WAITING:
	          dialog = new ProgressDialog(this);
	          ((ProgressDialog)dialog).setMessage("waiting...");
	          dialog.setCancelable(false);
	          break;
	      case DIALOG_EMPTY:
	          AlertDialog.Builder builder = new AlertDialog.Builder(this);
	          builder.setCancelable(false);
	          builder.setTitle("Warning Option");
	          builder.setMessage("Empty Text");
	          // Only shown when the body is empty; sending replaces it with a single space, so the
	          // services get a one-character message.
	          builder.setPositiveButton("Send",
	                  new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int which) {
	                  		showDialog(DIALOG_PLEASE_WAIT);
	                		messageEditText.setText(" ");
	                      	sendMessage();
	                      }
	                  });

	          builder.setNegativeButton("Cancel",
	                  new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int which) {
	                      }

	                  });
	          dialog = builder.create();
	          break;
	      }
		return dialog;
	  }

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Finishes at once when there is nothing to save or bottomView is set; otherwise
			// offers Save, Discard or Cancel.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
				if(messageEditText.getText().length()==0 || bottomView)
					finish();
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle("Close");
		            builder.setMessage("Save in Draft");
		            builder.setPositiveButton("Save",new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		            		// The waiting dialog stays up until mUpdatesaveMsg dismisses it after
		            		// the insert.
		            		showDialog(DIALOG_WAITING);
		            		getMessage();
		                }
		            });
		            builder.setNeutralButton("Discard", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.cancel();
		                	dialog.dismiss();
		                    finish();
		                }
		            });
		            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.cancel();
		                }
		            });
		        builder.show();
				}
			}
			return false;
		}
		
		/**
		 * The provider insert runs off the main thread; finishing waits for the posted runnable.
		 */
		private void getMessage() {
			Thread t = new Thread() {
				public void run() {
					saveMsg();
					mHandler.post(mUpdatesaveMsg);
				}
			};
			t.start();
		}
		
		/**
		 * Stores only the body, marked read, in the draft folder; no recipient is saved.
		 */
		private void saveMsg() {
			ContentValues values = new ContentValues();
			values.put("body",messageEditText.getText().toString());
			values.put("read", 1);
			getContentResolver().insert(Uri.parse("content://sms/draft"), values);
		}


		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on either field turns the number field back to phone input, undoing the
			// text input set after a contact pick.
			numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			switch (v.getId()) {
            case R.id.messageEditText:
            	// Closing the panel and clearing BACK_ACTION together means the next smile press
            	// reopens it.
            	emojicons.setVisibility(View.GONE);
            	Constant.BACK_ACTION=false;
            	messageEditText.setFocusable(true);
            	messageEditText.setFocusableInTouchMode(true);
                break;
            case R.id.numberEditText:
            	numberEditText.setFocusable(true);
            	numberEditText.setFocusableInTouchMode(true);
            	bottomView=false;
        		emojicons.setVisibility(View.GONE);
            	Constant.BACK_ACTION=false;
                break;
            } 
			// Returning false lets the EditText still handle the touch for focus and cursor
			// placement.
			return false;
		}

		@Override
		public void onEmojiconBackspaceClicked(View v) {
			// Emoji edits go only to the message field, never to the number field.
			EmojiconsFragment.backspace(messageEditText);
		}


		@Override
		public void onEmojiconClicked(Emojicon emojicon) {
			EmojiconsFragment.input(messageEditText, emojicon);
		}
}
