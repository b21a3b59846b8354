/*
 * Sends one SMS for each start request and records the result in the system SMS store. onStart
 * saves the extras, raises count and runs sendSMS, whose background step calls checkSms. checkSms
 * splits the body into parts and builds sent and delivered PendingIntents tagged with the start
 * id. It then registers an SMS_SENT receiver and sends from a new thread. The receiver writes the
 * message to the sent folder through insertSms on success, or to the outbox on generic failure or
 * no service, and shows a toast for most errors. It then unregisters itself and calls stop, which
 * ends the service when count reaches zero.
 */
package com.tordaria.message_3d.list;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class messageService extends Service{
    int i=1;
    /**
     * Holds the latest start's extras; each send gets its own copies as task arguments, so later
     * starts overwriting these don't change a send already queued.
     */
    String message=null;
    String address=null;
    /**
     * Raised on the main thread by each start and lowered by stop() when that send's result
     * arrives; stop() ends the service only at zero.
     */
    int count=0;
    @Override
    public IBinder onBind(Intent in) {
        return null;
    }
     
    /**
     * Arguments are the address, the body and the start id as a string, all passed by onStart.
     */
    public class sendSMS extends AsyncTask<String, android.R.integer, Long> {
        @Override
        protected Long doInBackground(String... data) {
            // The parse succeeds because onStart passes String.valueOf of an int.
            checkSms(data[0],data[1],Integer.parseInt(data[2]));
            
            return null;
        }
        
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
        }
    }
 
    
    /**
     * divideMessage splits a body too long for one SMS into several parts, and every part gets its
     * own sent and delivered intent. The log line prints each part's index and length.
     */
    private void checkSms(final String phoneNumber, final String message, final int id){
    	
        final SmsManager sms = SmsManager.getDefault();
        final ArrayList<String> parts = sms.divideMessage(message);
        final ArrayList<PendingIntent> sendPIList = new ArrayList<PendingIntent>();
        final ArrayList<PendingIntent> deliverPIList= new ArrayList<PendingIntent>();
        
        for (int i=0; i < parts.size(); i ++) {
            Log.d(""+i, parts.get(i).length()+"");
            // Every part of this send uses its start id as request code and "id" extra, so
            // getBroadcast returns the same PendingIntent each time. The receiver acts on the first
            // SMS_SENT result that carries its id and unregisters.
            sendPIList.add(PendingIntent.getBroadcast(this, id, new Intent( "SMS_SENT" ).putExtra("id", id), 0));
            // Delivery intents share request code 0, carry no id, and no receiver for them is
            // registered here.
            deliverPIList.add(PendingIntent.getBroadcast(this, 0, new Intent( "SMS_DELIVERED" ), 0));

        }
        
        // Registration and sending happen on a plain worker thread. Because registerReceiver is
        // given no handler, onReceive runs on the main thread, the same thread where onStart
        // changes count.
        Runnable mRun = new Runnable(){
        	
            BroadcastReceiver sendBroadcastReceiver;
			@Override
			public void run() {
		          try {
		                sendBroadcastReceiver = new BroadcastReceiver() {
		                        @Override
		                        public void onReceive(Context context, Intent intent) {
		                                // Another send's result.
		                                if (intent.getIntExtra("id", 0) != id) return;
		                                switch ( getResultCode() ) {
		                                case Activity.RESULT_OK:
		                                	// The sent-folder insert runs in a background task,
		                                	// which shows its toast afterwards.
		                                	new insertSms().execute(phoneNumber,message);
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        stop(context);
		                                        break;
		                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		                                {
		                                	// Records the failed message in the outbox with its
		                                	// address and body, marked read and with error_code
		                                	// set.
		                                	ContentValues values = new ContentValues();
		                        			values.put("address", phoneNumber);
		                        			values.put("body", message);
		                        			values.put("read", 1);
		                        			values.put("error_code", 1);
		                        			values.put("type", 2);
		                					getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
		                                	Toast.makeText( context, "Message Sending Fail", Toast.LENGTH_SHORT ).show();
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        stop(context);
			                                    break;
		                                }
		                                // Radio off and null PDU only show a toast; nothing is
		                                // stored.
		                                case SmsManager.RESULT_ERROR_RADIO_OFF:
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        Toast.makeText( context, "Radio Off", Toast.LENGTH_SHORT ).show();
		                                        stop(context);
		                                        break;
		                                case SmsManager.RESULT_ERROR_NULL_PDU:
		                                        Toast.makeText( context, "No PDU", Toast.LENGTH_SHORT ).show();
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        stop(context);
		                                        break;
		                                case SmsManager.RESULT_ERROR_NO_SERVICE:
		                                {
		                                	ContentValues values = new ContentValues();
		                        			values.put("address", phoneNumber);
		                        			values.put("body", message);
		                        			values.put("read", 1);
		                        			values.put("error_code", 1);
		                        			values.put("type", 2);
		                					getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
		                					Toast.makeText( context, "No Service", Toast.LENGTH_SHORT ).show();
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        stop(context);
		                                        break;
		                                }
		                                // Any other result code ends this send silently.
		                                default:
		                                        unregisterReceiver( sendBroadcastReceiver );
		                                        stop(context);
		                                        break;
		                                }
		                        }
		                };
		                // Registering before sending ensures the receiver exists when the first
		                // result arrives.
		                registerReceiver( sendBroadcastReceiver, new IntentFilter( "SMS_SENT" ) );
		                sms.sendMultipartTextMessage(phoneNumber, null, parts,
		                                                 sendPIList, deliverPIList);
		          } catch ( Exception e ) {
		                  Log.v( "permissiom", e.toString() );
		                  // A send that throws is answered as the radio's generic failure would be.
		                  try {
		                          sendPIList.get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		                  } catch ( PendingIntent.CanceledException ce ) {
		                  }
		          }
			}
        };
        new Thread(mRun).start();
    }

    
    /**
     * Arguments are the address and the body; the row goes to the sent folder marked read.
     */
    public class insertSms extends AsyncTask<String, android.R.integer, Long> {
    	@Override
    	protected Long doInBackground(String... data){
           	ContentValues values = new ContentValues();
			values.put("address", data[0]);
			values.put("body", data[1]);
			values.put("read", 1);
			values.put("type", 2);
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    	return null;	
    	}
    	    	
    	@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the toast is shown from there.
			Toast.makeText(getBaseContext(), "Send Successfully", Toast.LENGTH_SHORT).show();
		}
    }

    
	/**
	 * Each start overwrites message and address with its own extras and queues a new send task,
	 * which its start id tells apart.
	 */
	public void onStart(Intent intent,int startid){
        super.onStart(intent, startid);
    	try{
    	// An exception here, such as a null intent, shows a long toast and leaves count unchanged,
    	// since it is thrown before the increment.
    	message=intent.getStringExtra("body");
        address=intent.getStringExtra("address");
        // Raised before the task starts, so a quick result can't bring count to zero early.
        count++;
        new sendSMS().execute(address,message,String.valueOf(startid));
    	}catch(Exception e){
    		Toast.makeText(messageService.this,e.toString(), Toast.LENGTH_LONG).show();
    	}

	}

	
	/**
	 * Counts one send done; while others are pending this does nothing, and the service keeps
	 * running for them.
	 */
	public void stop(Context c){
		// Decrements first; with two sends pending, only the second result stops the service.
		if(--count==0)
			c.stopService(new Intent(messageService.this,messageService.class));
	}

	/**
	 * Nothing here unregisters receivers; each receiver unregisters itself when its result
	 * arrives.
	 */
	public void onDestroy(){
        super.onDestroy();
    }

}
