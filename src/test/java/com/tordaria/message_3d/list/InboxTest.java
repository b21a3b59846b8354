/*
 * Robolectric checks of the inbox screen MessageInbox, its list of threads, its reaction to
 * changes in the SMS store and the actions on its rows. Each row is read through Start.row into a
 * text line by rows(), and count() queries the SMS store directly to confirm what deletes and
 * drafts did there. open, rows and count are also called from outside this class.
 */
package com.tordaria.message_3d.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordaria.message_3d.list.Data.MessageData;
import com.tordaria.message_3d.list.constant.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import phone.Host;
import phone.Start;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		Host.setUp();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Opens the inbox and waits until it shows the given number of rows. */
	static MessageInbox open(int rows) {
		MessageInbox inbox = Robolectric.buildActivity(MessageInbox.class).setup().get();
		// The result of Host.until is not asserted here; a wrong row count is caught by the
		// caller's own checks.
		Host.until(() -> rows(inbox).size() == rows);
		return inbox;
	}

	static List<String> rows(MessageInbox inbox) {
		ListView list = (ListView) inbox.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// From the checks below, a row reads "name or address | body | time", with " | unread"
			// or " | error" added when the row marks one.
			rows.add(Start.row(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** How many messages in the SMS store match the selection. */
	static int count(String selection) {
		// Reads the application's SMS store directly, apart from any screen; a null selection
		// counts every message.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://sms"), null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void listShowsOneRowPerThreadNewestFirstWithNameCountTimeAndMarkers() {
		long now = System.currentTimeMillis();
		// Three days back: 3 × 24 × 3600 × 1000 = 259,200,000 ms before now.
		long older = now - 3L * 24 * 3600 * 1000;
		Host.contact(resolver, "Alice", "+15550101");
		Host.sms(resolver, "inbox", "+15550101", older, 1, 0, "first");
		Host.sms(resolver, "sent", "+15550101", older + 1000, 1, 0, "second");
		Host.sms(resolver, "inbox", "+15550102", now - 60000, 0, 0, "unread one");
		Host.sms(resolver, "outbox", "+15550103", older - 1000, 1, 1, "failed");
		// Four messages in three threads, ordered by each thread's latest message: +15550102 at
		// now minus a minute, Alice at older + 1000, +15550103 at older − 1000.
		List<String> rows = rows(open(3));
		String today = new SimpleDateFormat("hh:mm a").format(now - 60000);
		String old = new SimpleDateFormat("hh:mm a ,MMM dd").format(older + 1000);
		assertEquals(3, rows.size());
		// A message from today shows only its time; an older thread adds month and day.
		assertEquals("+15550102 | unread one | " + today + " | unread", rows.get(0));
		assertEquals("Alice (2) | second | " + old, rows.get(1));
		// The failed outbox row must end with the error marker; its time is not checked.
		assertTrue(rows.get(2), rows.get(2).startsWith("+15550103 | failed | ") && rows.get(2).endsWith(" | error"));
	}

	@Test
	public void emptyStoreGivesEmptyList() {
		MessageInbox inbox = open(0);
		Host.settle(300);
		assertTrue(rows(inbox).isEmpty());
	}

	@Test
	public void rowShowsDefaultHeadForContactWithoutPhoto() {
		Host.contact(resolver, "Alice", "+15550101");
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "hi");
		MessageInbox inbox = open(1);
		ListView list = (ListView) inbox.findViewById(R.id.listView);
		android.widget.ImageView head = (android.widget.ImageView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.imageButton);
		assertNotNull(((android.graphics.drawable.BitmapDrawable) head.getDrawable()).getBitmap());
	}

	@Test
	public void receivedSmsReloadsOpenInbox() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "old");
		MessageInbox inbox = open(1);
		// A message delivered through RadioTest must reach the already open inbox as a new top
		// row.
		RadioTest.receive(RuntimeEnvironment.getApplication(), RadioTest.pdu("+15550109", "brand new"));
		Host.until(() -> rows(inbox).size() == 2);
		List<String> rows = rows(inbox);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("+15550109 | brand new"));
	}

	@Test
	public void rebuildWhileAnEarlierLoadIsUnfinishedShowsEachThreadOnce() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "a");
		Host.sms(resolver, "inbox", "+15550102", 2000, 1, 0, "b");
		List<Runnable> loads = new ArrayList<Runnable>();
		// Background loads are captured instead of run, so the order of loads and restarts is
		// under the check's control.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		MessageInbox inbox = Robolectric.buildActivity(MessageInbox.class).setup().get();
		loads.remove(0).run();
		// Forcing a rebuild on the next start queues a second load before the first one's result
		// has been shown; after both, the two threads must appear once each, not as four rows.
		Constant.RESUME_OPTOTION = true;
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(inbox);
		loads.remove(0).run();
		Host.settle(0);
		assertEquals(2, rows(inbox).size());
	}

	@Test
	public void destroyedInboxStopsObservingStore() {
		ActivityController<MessageInbox> controller = Robolectric.buildActivity(MessageInbox.class).setup();
		Uri sms = Uri.parse("content://sms/");
		// Exactly one observer on the SMS store while alive, none after destroy.
		assertEquals(1, shadowOf(resolver).getContentObservers(sms).size());
		controller.destroy();
		assertTrue(shadowOf(resolver).getContentObservers(sms).isEmpty());
	}

	@Test
	public void tapOpensConversationWithRow() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "hello");
		MessageInbox inbox = open(1);
		ListView list = (ListView) inbox.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent started = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MessageInboxDetail.class.getName(), started.getComponent().getClassName());
		// The tapped row travels as a serialized MessageData extra under "MessageRow".
		MessageData row = (MessageData) started.getSerializableExtra("MessageRow");
		assertEquals("+15550101", row.address);
		assertEquals("hello", row.body);
	}

	@Test
	public void longPressDeletesThreadOrCancelKeepsIt() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "a");
		Host.sms(resolver, "inbox", "+15550101", 2000, 1, 0, "b");
		Host.sms(resolver, "inbox", "+15550102", 500, 1, 0, "other");
		MessageInbox inbox = open(2);
		ListView list = (ListView) inbox.findViewById(R.id.listView);

		// Row 0 is the +15550101 thread, whose latest message at 2000 is newer than the other's at
		// 500.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle(300);
		// Cancelling keeps all three messages in the store.
		assertEquals(3, count(null));
		assertEquals(2, rows(inbox).size());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> rows(inbox).size() == 1);
		// Confirming removes every message of that address, both of them, leaving one.
		assertEquals(0, count("address = '+15550101'"));
		assertEquals(1, count(null));
		List<String> rows = rows(inbox);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).startsWith("+15550102"));
	}

	@Test
	public void editButtonOpensCompose() {
		MessageInbox inbox = open(0);
		inbox.findViewById(R.id.editButton).performClick();
		assertEquals(SmsInForward.class.getName(),
				shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void getContactsMatchesNamesContainingSearchAndFillsPictureIds() {
		Host.contact(resolver, "Alice", "+15550101");
		Host.contact(resolver, "Malik", "+15550102");
		Host.contact(resolver, "Bob", "+15550103");
		// Names are matched by containment: "li" is inside Alice and Malik but not Bob; keys are
		// numbers, values are names.
		HashMap<String, String> found = AndroidContactsSelector.getContacts(RuntimeEnvironment.getApplication(), "li");
		assertEquals(2, found.size());
		assertEquals("Alice", found.get("+15550101"));
		assertEquals("Malik", found.get("+15550102"));
		// The picture map, read after getContacts, must hold an entry for a matched number.
		assertNotNull(AndroidContactsSelector.getContactsPic().get("+15550102"));
	}
}
