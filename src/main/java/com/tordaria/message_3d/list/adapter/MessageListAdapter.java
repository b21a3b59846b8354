/*
 * Binds MessageData entries into inbox rows showing a contact photo and a name or number with an
 * optional count. Each row also shows the message body with an unread marker, a timestamp relative
 * to today and an error marker. getView reuses row views through a ViewHolder tag and wraps all
 * binding in a catch-all, so a parse failure leaves the row partly bound instead of propagating.
 * Contact photos come from getProfilepicture, which loads them through the Contacts.People
 * provider and keeps them in a static map keyed by phone number.
 */
package com.tordaria.message_3d.list.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordaria.message_3d.list.Data.MessageData;
import com.tordaria.message_3d.list.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MessageListAdapter extends ArrayAdapter<MessageData> {

	private Context context;

	private ArrayList<MessageData> messageArrayList = new ArrayList<MessageData>();
	private DateFormat formatter = new SimpleDateFormat("hh:mm a ,MMM dd");
	private DateFormat checkFormatter = new SimpleDateFormat("MMM dd yyyy");
	private DateFormat matchFormatter = new SimpleDateFormat("hh:mm a");

	/**
	 * Static, so all instances share it, yet each constructor call replaces it with an empty map
	 * and so drops photos cached through earlier adapters.
	 */
	private static HashMap<String, Bitmap> cache;
	private static HashMap<String, Bitmap> dbCacheImage;

	public MessageListAdapter(Context context, int textViewResourceId,
			ArrayList<MessageData> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.messageArrayList = objects;
		cache = new HashMap<String, Bitmap>();
		dbCacheImage = new HashMap<String, Bitmap>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Any exception raised while binding ends the binding early, the view is still returned.
		// An example is a NumberFormatException from a non-numeric counter, date, error code or
		// contact id.
		try {
			ViewHolder holder;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.inbox_list_adapter, null);

				holder = new ViewHolder();

				holder.nameText = (TextView) v.findViewById(R.id.nameText);
				holder.numberText = (TextView) v
						.findViewById(R.id.numberTextView);
				holder.descriptionText = (TextView) v
						.findViewById(R.id.descriptionText);
				holder.dateText = (TextView) v.findViewById(R.id.dateText);
				holder.dataLayout = (RelativeLayout) v
						.findViewById(R.id.dataLayout);
				holder.imageButton = (ImageView) v
						.findViewById(R.id.imageButton);
				holder.errorImage = (ImageView) v.findViewById(R.id.errorImage);
				holder.newSmsImage = (ImageView) v
						.findViewById(R.id.newSmsImage);

				// A focusable child inside a list row can keep the row itself from receiving item
				// clicks.
				holder.descriptionText.setFocusable(false);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			holder.imageButton.setTag(position);
			holder.descriptionText.setTag(position);

			final MessageData messageData = messageArrayList.get(position);

			holder.dataLayout.setVisibility(View.VISIBLE);

			// A photo lookup needs both a contact id and an address. Otherwise the default head
			// image is decoded from resources on every bind.
			if ((messageData.ContactID != null) && (messageData.address != null))
				holder.imageButton
						.setImageBitmap(getProfilepicture(
								context,
								messageArrayList.get(position).address,
								messageArrayList.get(position).ContactID));
			else
				holder.imageButton.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.default_stranger_head));

			// The contact name wins over the raw address. The count rule below is the same for
			// both.
			if (messageData.person != null) {
				// A counter of -1 or 1 shows the name alone, and any other value is appended in
				// brackets: counter "4" gives the name plus " (4)". A null or non-numeric counter
				// throws here and skips the rest of the binding.
				if (Integer.valueOf(messageData.counter) != -1) {
					if (Integer.valueOf(messageData.counter) != 1) {
						holder.nameText.setText(String
								.valueOf(messageData.person));
						holder.numberText.setText(" (" + messageData.counter
								+ ")");
					} else {
						holder.nameText.setText(String
								.valueOf(messageData.person));
						holder.numberText.setText("");
					}
				} else {
					holder.nameText.setText(String.valueOf(messageData.person));
					holder.numberText.setText("");
				}
			} else if (messageData.address != null) {

				if (Integer.valueOf(messageData.counter) != -1) {
					if (Integer.valueOf(messageData.counter) != 1) {
						holder.nameText.setText(String
								.valueOf(messageData.address));
						holder.numberText.setText(" (" + messageData.counter
								+ ")");
					} else {
						holder.nameText.setText(String
								.valueOf(messageData.address));
						holder.numberText.setText("");
					}
				} else if (messageData.address != null) {
					holder.nameText
							.setText(String.valueOf(messageData.address));
					holder.numberText.setText("");
				}
			}
			if (messageData.body != null) {

				// read 0 marks an unread message and shows the new-message image; any other value
				// hides it.
				if (messageData.read == 0) {
					holder.newSmsImage.setVisibility(View.VISIBLE);
					holder.descriptionText.setText(messageArrayList
							.get(position).body);

				} else {
					holder.newSmsImage.setVisibility(View.GONE);
					holder.descriptionText.setText(messageArrayList
							.get(position).body);
				}
			}
			// Same day test as the detail adapter: today shows only the time, while older messages
			// add month and day.
			if (messageData.date != null) {
				Calendar c = Calendar.getInstance(Locale.getDefault());

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(Long.valueOf(messageData.date));

				String dateCurrent = checkFormatter.format(calendar.getTime());
				String dateToday = checkFormatter.format(c.getTime());

				if (dateToday.equals(dateCurrent))
					holder.dateText
							.setText(matchFormatter.format(calendar.getTime()));
				else
					holder.dateText.setText(formatter.format(calendar.getTime()));
			}

			// Shown only for an error code above zero. Zero, negatives and null leave the marker
			// invisible but still taking space.
			if (messageData.error_codeString != null) {
				if ((Integer.valueOf(messageData.error_codeString) != 0)
						&& (Integer.valueOf(messageData.error_codeString) > 0)) {
					holder.errorImage.setVisibility(View.VISIBLE);
				} else
					holder.errorImage.setVisibility(View.INVISIBLE);
			} else
				holder.errorImage.setVisibility(View.INVISIBLE);

		}catch(Exception e){};
		return v;
	}

	/**
	 * Holds the row's child views so a recycled row skips findViewById; getView stores one in each
	 * row view's tag.
	 */
	private class ViewHolder {

		public TextView nameText;
		public TextView numberText;
		public TextView descriptionText, dateText;
		public RelativeLayout dataLayout;
		public ImageView imageButton;
		public ImageView errorImage;
		public ImageView newSmsImage;

	}

	/**
	 * Returns the cached bitmap for number if present. Otherwise it loads the photo by personID
	 * and caches it under number, so later calls for that number reuse the first photo whatever
	 * personID they pass. With no stored photo, loadContactPhoto returns the default_stranger_head
	 * placeholder.
	 */
	public Bitmap getProfilepicture(Context activity, String number,
			String personID) {

		Bitmap mbitmap = null;

		if (cache.containsKey(number)) {
			mbitmap = cache.get(number);
		} else {
			// Long.valueOf throws on a null or non-numeric personID, and getView's catch then
			// abandons the rest of that row.
			Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
					Long.valueOf(personID));

			mbitmap = Contacts.People.loadContactPhoto(context, uri,
					R.drawable.default_stranger_head, null);// here some default
																// bitmap
			cache.put(number, mbitmap);
		}
		return mbitmap;
	}
}
