/*
 * Backs a contact list with one row per entry showing name, number, a selection checkbox and a
 * photo. A private Filter narrows the rows by a case-insensitive name substring, always searching
 * the full list kept from construction. Row checkboxes write their state back to the item at the
 * row's position, found through the tag set when the row is bound. Photos are read from the
 * contacts provider and kept in a static map keyed by phone number, so every adapter instance
 * shares them.
 */
package com.tordaria.message_3d.list;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordaria.message_3d.list.Data.PhoneAddressBookData;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneBookAdapter extends ArrayAdapter<PhoneAddressBookData> {
	Context context;
	private CountryFilter filter;
	private ArrayList<PhoneAddressBookData> phoneList, originalList;
	/**
	 * Keyed by phone number rather than contact id, so contacts sharing a number show the same
	 * picture; the shown code never removes entries.
	 */
	private  static HashMap<String, Bitmap>   cache              = new HashMap<String,Bitmap>();
	private  static HashMap<String, Bitmap>   dbCacheImage;
	public PhoneBookAdapter(Context context, int textViewResourceId,
							ArrayList<PhoneAddressBookData> contactList) {
		super(context, textViewResourceId, contactList);
		this.context = context;
		this.phoneList=new ArrayList<PhoneAddressBookData>();
		// Two separate copies: phoneList is what rows read and checkboxes write, while
		// originalList stays the unfiltered source for every filter pass.
		this.phoneList.addAll(contactList);
		this.originalList=new ArrayList<PhoneAddressBookData>();
		this.originalList.addAll(contactList);
		dbCacheImage=new HashMap<String, Bitmap>();
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (filter == null){
			filter = new CountryFilter();
		}
		return filter;
	}
	private class CountryFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// A null or empty constraint restores the whole list; otherwise both sides are
			// lowercased, so "ann" matches "Joanna".
			if(constraint != null && constraint.toString().length() > 0)
			{
				constraint = constraint.toString().toLowerCase();
				ArrayList<PhoneAddressBookData> filteredItems = new ArrayList<PhoneAddressBookData>();
				for(int i = 0, l = originalList.size(); i < l; i++)
				{
					PhoneAddressBookData contact = originalList.get(i);
					if(contact.name.toLowerCase().contains(constraint))
						filteredItems.add(contact);
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			}
			else
			{
				synchronized(this)
				{
					result.values = originalList;
					result.count = originalList.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// For an empty constraint this is originalList itself, so rows then read and select
			// the unfiltered list directly.
			phoneList = (ArrayList<PhoneAddressBookData>) results.values;
			notifyDataSetChanged();
			// Rebuilding the base adapter's items keeps its count in step with phoneList, which
			// getView indexes by position.
			clear();
			for(int i = 0, l = phoneList.size(); i < l; i++)
				add(phoneList.get(i));
			notifyDataSetInvalidated();
		}
	}
	/**
	 * Holds the row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		CheckBox checker;
		TextView nameText;
		TextView numberText;
		ImageView imageButton; 

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try{
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.phone_address_book_adapter, null);

				holder = new ViewHolder();
				try{
					holder.nameText = (TextView) convertView
							.findViewById(R.id.nameText);
					holder.numberText = (TextView) convertView
							.findViewById(R.id.numberText);
					holder.checker = (CheckBox) convertView
							.findViewById(R.id.checker);
					holder.imageButton=(ImageView)convertView
							.findViewById(R.id.imageButton);
					holder.checker
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Reads the position stored at bind time, so one listener per inflated
							// view serves whatever row the view currently shows.
							int getPosition = (Integer) buttonView.getTag();
							phoneList.get(getPosition).setSelected(
									buttonView.isChecked());

						}
					});
					convertView.setTag(holder);
				}
				catch(IndexOutOfBoundsException ioe){
					return convertView;
				}
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// Must come before setChecked below, because setChecked can fire the listener, which
			// would otherwise write to the previous row's position.
			holder.checker.setTag(position);
			holder.imageButton.setTag(position);

			PhoneAddressBookData phoneBook = phoneList.get(position);


			// A photo is looked up only when both id and number exist; otherwise the default head
			// image is decoded again on each bind.
			if(phoneBook.ContactID!=null && phoneBook.number!=null){
				holder.imageButton.setImageDrawable(null);
				holder.imageButton.setImageBitmap(getProfilepicture(context, phoneBook.number, phoneBook.ContactID));
			}else{
				holder.imageButton.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(),R.drawable.default_stranger_head));
			}
			holder.nameText.setText(phoneBook.name);
			holder.numberText.setText(phoneBook.number);
			holder.checker.setChecked(phoneBook.isSelected());

		} catch(IndexOutOfBoundsException ioe){ }
		return convertView;

	}
	/**
	 * On a cache miss the contact id is parsed as a long for a legacy People URI, and a
	 * non-numeric id throws NumberFormatException. The loaded photo, or the default image given as
	 * placeholder, is stored under the number, so later calls for that number skip the provider.
	 */
	public Bitmap getProfilepicture(Context activity,String address,String ContactID){
		Bitmap profile=null;
		if(cache.containsKey(address)){
			profile=cache.get(address);
		}else{
			Uri u = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Long.valueOf(ContactID));
			profile = Contacts.People.loadContactPhoto(context, u, R.drawable.default_stranger_head, null);
			cache.put(address, profile);
		}

		return profile;
	} 



}
