/*
 * Handles an incoming SMS broadcast: joins the bodies of all received PDUs, inserts the text into
 * the SMS inbox provider, then finds the newest inbox row from the same sender to build a
 * MessageData with the contact's name and id. It then posts a notification whose tap opens
 * MessageInboxDetail carrying that MessageData. The fields carry state between these steps within
 * one onReceive call, and getContactByAddr relies on savedContext having been set at its start.
 */
package com.tordaria.message_3d.list;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsMessage;

import com.tordaria.message_3d.list.Data.MessageData;

public class SimpleSmsReciever extends BroadcastReceiver  
{
	private String message,senderNumber;
	private Context savedContext;
	private MessageData messageData;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		savedContext=context;
		//---get the SMS message passed in---
		Bundle bundle = intent.getExtras();        
		SmsMessage[] msgs = null;
		String name=null;
		message="";


		if (bundle != null)
		{
			//---retrieve the SMS message received---
			abortBroadcast();
			// Each element is one raw PDU; a long message arrives as several, whose bodies are
			// appended in order, while the sender comes from the last one.
			Object[] pdus = (Object[]) bundle.get("pdus");

			msgs = new SmsMessage[pdus.length];            
			for (int i=0; i<msgs.length; i++){
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
				
				message +=msgs[i].getMessageBody().toString();
				senderNumber=msgs[i].getOriginatingAddress();

			}
			// Only address and body are given; the provider fills the remaining columns.
			ContentValues values = new ContentValues(); 
			values.put("address", senderNumber); // sender's phone number
			values.put("body", message); 
			Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		
		
			// Rows come newest first and the loop scans from position 0, so the first row whose
			// address matches is that sender's most recent message.
			String SORT_ORDER = "date DESC";
			String strUriInbox = "content://sms/inbox";             
			Uri uriSMSURI = Uri.parse(strUriInbox);
			Cursor cur = context.getContentResolver().query(uriSMSURI, null, null, null,SORT_ORDER);

			if (cur != null && cur.getCount() > 0) {

				cur.moveToLast();
				
				int id = cur.getColumnIndex("_id");
				int address = cur.getColumnIndex("address");
				int person =cur.getColumnIndex("person");
				int date = cur.getColumnIndex("date");
				int body = cur.getColumnIndex("body");
				int type = cur.getColumnIndex("type");
				int thread_id = cur.getColumnIndex("thread_id");
				String contactID=null;
				int is_read=0;
				for(int i = 0; i < cur.getCount(); i++)
				{
					cur.moveToPosition(i);
					if(senderNumber.equals(cur.getString(address))){
						// Name comes from a phone-number lookup; contacts are then matched by
						// exact display name, keeping the id from the last matching row.
						name=getContactByAddr(cur.getString(address));
						// look up the contact id by display name
						final Cursor c = savedContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
								"display_name=?", new String[] {String.valueOf(name)},null);
						if (c!= null&&c.getCount()>0) {
							while (c.moveToNext()) {
								contactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
							}}
						c.close();
						// thread_id is parsed with Long.valueOf; the message is passed as unread
						// (0) with -1 as a string.
						messageData = new MessageData(cur.getInt(id), cur.getString(address), name, cur.getString(date), cur.getString(body), cur.getString(type), String.valueOf(-1),Long.valueOf(cur.getString(thread_id)) , is_read, contactID, null);
		
						break;
					}
				}

			}
			cur.close();

		}
		// Reached even with no extras bundle, in which case the text is empty and name and
		// messageData may still be null.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) savedContext.getSystemService(ns);

		int icon = R.drawable.notify_sms;        // icon from resources
		CharSequence tickerText = "New message";              // ticker-text
		long when = System.currentTimeMillis();         // notification time
		// The title shows the contact's name when one was found, otherwise the raw sender number.
		if(name!=null){
			senderNumber=name;
		}
		CharSequence contentTitle = senderNumber;  // message title
		CharSequence contentText = message;      // message text

		// build the notification using the values above
		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(savedContext, MessageInboxDetail.class);
		notificationIntent.putExtra("MessageRow", messageData);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed request code 0 with FLAG_UPDATE_CURRENT and notify id 0 mean each new SMS replaces
		// the previous notification and its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(savedContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(savedContext, contentTitle, contentText, contentIntent);
		notification.defaults=Notification.DEFAULT_ALL;      
		mNotificationManager.notify(0, notification); 




	}
	/**
	 * Appending the number to the PhoneLookup filter URI matches contacts by phone number; returns
	 * the first match's display name, or null when the address is null or nothing matches.
	 */
	private String getContactByAddr(String address) {
		String name = null;
		if (address != null) {
			final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, address);
			final ContentResolver resolver = savedContext.getContentResolver();
			final Cursor cur = resolver.query(uri, new String[] {
					PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cur.moveToFirst()) {
				final int nameIdx = cur.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				name = cur.getString(nameIdx);
			}
			cur.close();

		}
		return name;

	}
}
