/*
 * Binds a list of MessageData into conversation rows, each row holding an incoming and an outgoing
 * bubble, of which at most one is shown. getView inflates message_detail_row only when no view is
 * offered for reuse, and keeps its children in a ViewHolder stored as the view's tag. It then
 * picks the bubble from the message type and formats the timestamp relative to today. For outgoing
 * messages it also shows or hides an error marker.
 */
package com.tordaria.message_3d.list.adapter;

import android.content.Context;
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
import java.util.Locale;

public class MessageInboxDetailAdapter extends ArrayAdapter<MessageData> {

	private Context context;

	/**
	 * Replaced in the constructor by the list passed in; getView reads rows from it by position.
	 */
	private ArrayList<MessageData> arrayList = new ArrayList<MessageData>();
	private DateFormat formatter = new SimpleDateFormat("hh:mm a ,MMM dd");
	/**
	 * Used only to compare days: a message time and the current time formatted to month, day and
	 * year match exactly when both fall on the same calendar day in the default time zone.
	 */
	private DateFormat checkFormatter = new SimpleDateFormat("MMM dd yyyy");
	private DateFormat matchFormatter = new SimpleDateFormat("hh:mm a");

	public MessageInboxDetailAdapter(Context context, int textViewResourceId,
			ArrayList<MessageData> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.arrayList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and child lookups run only for a new view; a recycled view gets its holder
		// back from the tag instead.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.message_detail_row,
					null);
			holder = new ViewHolder();
			holder.dataTextView = (TextView) convertView
					.findViewById(R.id.dateTextView);
			holder.incomingMessageLayout = (RelativeLayout) convertView
					.findViewById(R.id.incomingMessageLayout);
			holder.incomingMessageBodyText = (TextView) convertView
					.findViewById(R.id.incomingMessageBodyText);
			holder.errorImage = (ImageView) convertView
					.findViewById(R.id.errorImage);
			holder.outcomingdateTextView = (TextView) convertView
					.findViewById(R.id.outcomingdateTextView);
			holder.outcomingMessageLayout = (RelativeLayout) convertView
					.findViewById(R.id.outcomingMessageLayout);
			holder.outcomingMessageBodyText = (TextView) convertView
					.findViewById(R.id.outcomingMessageBodyText);
			holder.outcomingErrorImage = (ImageView) convertView
					.findViewById(R.id.outcomingErrorImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Overwrites any position left on these views by an earlier row that this recycled view
		// showed.
		holder.incomingMessageBodyText.setTag(position);
		holder.outcomingMessageBodyText.setTag(position);

		MessageData obj = arrayList.get(position);

		// A null body shows neither bubble, also on a recycled view.
		if (obj.body != null) {

			// Type 1 selects the incoming bubble and any other number selects the outgoing one.
			// Integer.valueOf throws on a null or non-numeric type, and nothing in this method
			// catches it.
			if (Integer.valueOf(obj.type) == 1) {
				holder.incomingMessageLayout.setVisibility(View.VISIBLE);
				holder.outcomingMessageLayout.setVisibility(View.GONE);
				if (obj.date != null) {
					Calendar c = Calendar.getInstance(Locale.getDefault());

					Calendar calendar = Calendar.getInstance();
					// date holds epoch milliseconds as text; a non-numeric value throws
					// NumberFormatException here.
					calendar.setTimeInMillis(Long.valueOf(obj.date));

					String dateCurrent = checkFormatter.format(calendar
							.getTime());
					String dateToday = checkFormatter.format(c.getTime());

					// A message from today shows only hour, minute and AM/PM. A message from any
					// other day also gets the abbreviated month and day, after a comma.
					if (dateToday.equals(dateCurrent))
						holder.dataTextView.setText(matchFormatter
								.format(calendar.getTime()));
					else
						holder.dataTextView.setText(formatter.format(calendar
								.getTime()));

				} else {
					// A null date means the message has no timestamp yet, so the row shows a
					// sending label instead.
					holder.dataTextView.setText("Sending...");
				}
				holder.incomingMessageBodyText.setText(obj.body);
			} else {
				// Mirrors the incoming branch but writes to the outgoing date and body views.
				holder.outcomingMessageLayout.setVisibility(View.VISIBLE);
				holder.incomingMessageLayout.setVisibility(View.GONE);

				if (obj.date != null) {
					Calendar c = Calendar.getInstance(Locale.getDefault());

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(Long.valueOf(obj.date));

					String dateCurrent = checkFormatter.format(calendar
							.getTime());
					String dateToday = checkFormatter.format(c.getTime());

					if (dateToday.equals(dateCurrent))
						holder.outcomingdateTextView.setText(matchFormatter
								.format(calendar.getTime()));
					else
						holder.outcomingdateTextView.setText(formatter
								.format(calendar.getTime()));

				} else {
					holder.outcomingdateTextView.setText("Sending...");
				}

				// The marker shows only when the code parses to a value above zero: "5" shows it,
				// while "0", "-1" or a null code hide it. INVISIBLE keeps the marker's space in
				// the layout.
				if (obj.error_codeString != null) {
					if ((Integer.valueOf(obj.error_codeString) != 0)
							&& (Integer.valueOf(obj.error_codeString) > 0)) {
						holder.outcomingErrorImage.setVisibility(View.VISIBLE);
					} else
						holder.outcomingErrorImage
								.setVisibility(View.INVISIBLE);
				} else
					holder.outcomingErrorImage.setVisibility(View.INVISIBLE);

				holder.outcomingMessageBodyText.setText(obj.body);

			}
		} else {
			holder.incomingMessageLayout.setVisibility(View.GONE);
			holder.outcomingMessageLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row skips findViewById; one instance lives in
	 * each row view's tag.
	 */
	public static class ViewHolder {

		private TextView dataTextView;
		private TextView outcomingdateTextView, outcomingMessageBodyText;
		private TextView incomingMessageBodyText;
		private RelativeLayout incomingMessageLayout,
				outcomingMessageLayout;
		public ImageView errorImage, outcomingErrorImage;

	}
}
