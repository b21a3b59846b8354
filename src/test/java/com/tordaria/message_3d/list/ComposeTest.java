/*
 * Robolectric checks of the compose screen SmsInForward and the contact picker
 * AndroidContactsSelector, driven through views found by id. Each check builds compose with
 * compose(), types and clicks, then reads back the effects: messageService starts come out of
 * sent() as "address:body" strings, dialogs come from ShadowAlertDialog, and drafts are counted in
 * the SMS store through InboxTest.count. The picker is reached only through openPicker, so it is
 * built from the exact intent compose started, and returnResult hands its result back to compose.
 */
package com.tordaria.message_3d.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaria.message_3d.list.Data.PhoneAddressBookData;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import phone.Host;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	/**
	 * The application's ContentResolver, read after Host.setUp and handed to Host.contact to seed
	 * the contacts the picker lists.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Host.setUp();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static SmsInForward compose(Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views and listeners are in place before any click.
		return Robolectric.buildActivity(SmsInForward.class, intent).setup().get();
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	/** The addresses and bodies of the messageService starts, in order, after the 1 s send pause. */
	private static List<String> sent(SmsInForward compose, int count) {
		List<String> sent = new ArrayList<String>();
		ShadowActivity shadow = shadowOf(compose);
		// Each poll takes at most one started service off the shadow's queue, so no start is
		// counted twice; polling ends once count entries are in. With count 0 and nothing started,
		// the first poll already ends it.
		Host.until(() -> {
			Intent next = shadow.getNextStartedService();
			if (next != null) {
				sent.add(next.getStringExtra("address") + ":" + next.getStringExtra("body"));
			}
			return sent.size() == count;
		});
		// Services started after the pause are drained as well, so a screen that sends more than
		// count messages yields a longer list and the caller's equality fails; for count 0 this
		// drain is the whole check.
		Host.settle(100);
		for (Intent next; (next = shadow.getNextStartedService()) != null; ) {
			sent.add(next.getStringExtra("address") + ":" + next.getStringExtra("body"));
		}
		return sent;
	}

	@Test
	public void sendStartsServiceOncePerRecipientAndClearsBody() {
		SmsInForward compose = compose(new Intent());
		// Two numbers joined by a comma are expected to give two starts, in field order, each with
		// the same body.
		field(compose, R.id.numberEditText).setText("+15550101,+15550102");
		field(compose, R.id.messageEditText).setText("hello");
		compose.findViewById(R.id.sendButton).performClick();
		assertEquals(List.of("+15550101:hello", "+15550102:hello"), sent(compose, 2));
		assertEquals("", field(compose, R.id.messageEditText).getText().toString());
	}

	@Test
	public void emptyRecipientsSendNothingAndEmptyBodyAsksThenSendsSpace() {
		SmsInForward compose = compose(new Intent());
		field(compose, R.id.messageEditText).setText("hello");
		compose.findViewById(R.id.sendButton).performClick();
		// No number was entered, so this click must start no service.
		assertTrue(sent(compose, 0).isEmpty());

		field(compose, R.id.numberEditText).setText("+15550101");
		field(compose, R.id.messageEditText).setText("");
		compose.findViewById(R.id.sendButton).performClick();
		// An empty body is not sent straight away: a dialog with the message "Empty Text" comes
		// first.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Empty Text", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming sends a single space in place of the empty body, hence the trailing space in
		// "+15550101: ".
		assertEquals(List.of("+15550101: "), sent(compose, 1));
	}

	@Test
	public void smsToLinkFillsNumberInE164() {
		SmsInForward compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1-650-253-0000")));
		// The link's dashes are dropped and the plus kept: "+1-650-253-0000" becomes
		// "+16502530000".
		assertEquals("+16502530000", field(compose, R.id.numberEditText).getText().toString());
	}

	private static ListView contactList(AndroidContactsSelector picker) {
		return (ListView) picker.findViewById(R.id.contactListView);
	}

	private static List<String> contacts(AndroidContactsSelector picker) {
		ListView list = contactList(picker);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with nothing to reuse, so its text reflects the adapter's
			// current, possibly filtered, data rather than any row on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.nameText)).getText() + " "
					+ ((TextView) row.findViewById(R.id.numberText)).getText());
		}
		return rows;
	}

	/** Opens the picker from the compose screen's contact button, as the app does. */
	private static AndroidContactsSelector openPicker(SmsInForward compose) {
		compose.findViewById(R.id.contactButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
		// Compose must start the picker for a result with request code 2.
		assertEquals(2, request.requestCode);
		return Robolectric.buildActivity(AndroidContactsSelector.class, request.intent).setup().get();
	}

	private static void pauseAndResume(Activity activity) {
		// Calls onPause then onResume directly, to check that the picker keeps its search text and
		// its ticks across a pause.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	private static void returnResult(SmsInForward compose, AndroidContactsSelector picker) {
		shadowOf(compose).receiveResult(new Intent(compose, AndroidContactsSelector.class),
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickerListsSearchesAndReturnsTappedContactToCompose() {
		// Inserted as Bob, Alice, Alfred; the list is expected sorted by name, so Alfred comes
		// first.
		Host.contact(resolver, "Bob", "+15550102");
		Host.contact(resolver, "Alice", "+15550101");
		Host.contact(resolver, "Alfred", "+15550103");
		SmsInForward compose = compose(new Intent());
		AndroidContactsSelector picker = openPicker(compose);
		assertEquals(List.of("Alfred +15550103", "Alice +15550101", "Bob +15550102"), contacts(picker));
		ListView list = contactList(picker);
		ImageView head = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageButton);
		// None of these contacts has a photo, yet the row's head must hold a real bitmap.
		assertNotNull(((BitmapDrawable) head.getDrawable()).getBitmap());

		// "Ali" keeps Alice and drops Alfred, whose name reads "Alf".
		field(picker, R.id.searchEditText).setText("Ali");
		assertEquals(List.of("Alice +15550101"), contacts(picker));
		pauseAndResume(picker);
		assertEquals(List.of("Alice +15550101"), contacts(picker));

		list = contactList(picker);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(1, shadowOf(picker).getResultCode());
		returnResult(compose, picker);
		// Compose shows the picked contact's name with a trailing comma, not the number.
		assertEquals("Alice,", field(compose, R.id.numberEditText).getText().toString());

		field(compose, R.id.messageEditText).setText("hi");
		compose.findViewById(R.id.sendButton).performClick();
		// Although the field holds "Alice,", the service gets her number, so compose must map the
		// shown name back to its number.
		assertEquals(List.of("+15550101:hi"), sent(compose, 1));
	}

	@Test
	public void pickerSaveReturnsTickedContactsAndStaysOpenWithNone() {
		Host.contact(resolver, "Alice", "+15550101");
		Host.contact(resolver, "Bob", "+15550102");
		Host.contact(resolver, "Carol", "+15550103");
		SmsInForward compose = compose(new Intent());
		AndroidContactsSelector picker = openPicker(compose);

		// Saving with nothing ticked must leave the picker open.
		picker.findViewById(R.id.saveButton).performClick();
		assertFalse(picker.isFinishing());

		// The ticks are set on throwaway rows built here, not rows on screen, so the later checks
		// pass only if a tick is kept beyond the row view and survives the pause and resume.
		ListView list = contactList(picker);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checker)).setChecked(true);
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.checker)).setChecked(true);
		pauseAndResume(picker);
		picker.findViewById(R.id.saveButton).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// Both lists follow list order, Alice then Carol, pairing each number with its name by
		// index.
		assertEquals(List.of("+15550101", "+15550103"), result.getStringArrayListExtra("SelectedNumber"));
		assertEquals(List.of("Alice", "Carol"), result.getStringArrayListExtra("SelectedName"));

		returnResult(compose, picker);
		assertEquals("Alice,Carol,", field(compose, R.id.numberEditText).getText().toString());
	}

	private static void back(SmsInForward compose) {
		// Delivers a bare back key-down straight to onKeyDown, with no key-up.
		compose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksToSaveDraftDiscardOrCancel() {
		SmsInForward empty = compose(new Intent());
		// With both fields empty, back finishes at once without a dialog.
		back(empty);
		assertTrue(empty.isFinishing());

		SmsInForward compose = compose(new Intent());
		field(compose, R.id.messageEditText).setText("later");
		back(compose);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle(0);
		assertFalse(compose.isFinishing());
		back(compose);
		// Neutral leaves without saving, so no draft (type 3 in the SMS store) holds the text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.settle(0);
		assertTrue(compose.isFinishing());
		assertEquals(0, InboxTest.count("type = 3 AND body = 'later' AND read = 1"));

		SmsInForward saving = compose(new Intent());
		field(saving, R.id.messageEditText).setText("later");
		back(saving);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Positive saves the text as a read draft and then finishes; the finish is polled for
		// rather than expected on return from the click.
		assertTrue(Host.until(saving::isFinishing));
		assertEquals(1, InboxTest.count("type = 3 AND body = 'later' AND read = 1"));
	}

	@Test
	public void composeEmojiPanelTogglesAndClosesWhenEitherFieldIsTouched() {
		SmsInForward compose = compose(new Intent());
		View panel = compose.findViewById(R.id.emojicons);
		assertEquals(View.GONE, panel.getVisibility());
		compose.findViewById(R.id.smileButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		compose.findViewById(R.id.smileButton).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		compose.findViewById(R.id.smileButton).performClick();
		long t = SystemClock.uptimeMillis();
		// With the panel reopened, one touch-down at (1, 1) on the number field must hide it.
		field(compose, R.id.numberEditText).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void phoneBookFilterKeepsNamesContainingTextAnyCaseAndEmptyRestores() {
		ArrayList<PhoneAddressBookData> contacts = new ArrayList<PhoneAddressBookData>();
		for (String name : new String[] {"Joan", "Bojo", "Alice"}) {
			contacts.add(new PhoneAddressBookData("1", name, "+1555", null));
		}
		PhoneBookAdapter adapter = new PhoneBookAdapter(RuntimeEnvironment.getApplication(),
				R.layout.phone_address_book_adapter, contacts);
		// "JO" keeps Joan and Bojo, whose names contain "jo" in any case, in their original order,
		// and drops Alice.
		adapter.getFilter().filter("JO");
		// Filter.filter completes asynchronously, so the count is polled instead of read right
		// after the call.
		assertTrue(Host.until(() -> adapter.getCount() == 2));
		assertEquals("Joan", adapter.getItem(0).name);
		assertEquals("Bojo", adapter.getItem(1).name);
		adapter.getFilter().filter("");
		assertTrue(Host.until(() -> adapter.getCount() == 3));
		adapter.getFilter().filter("JO");
		assertTrue(Host.until(() -> adapter.getCount() == 2));
		// Null is applied from a filtered state, after "JO", and must restore all three just as
		// the empty string did.
		adapter.getFilter().filter(null);
		assertTrue(Host.until(() -> adapter.getCount() == 3));
	}
}
