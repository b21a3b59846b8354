/*
 * Robolectric checks of the conversation screen MessageInboxDetail, which is opened as a user
 * would, by tapping the inbox's first row in openFromInbox. What the screen shows is read through
 * bubbles(), which turns each adapter row into "in:" or "out:" text; openFromInbox and bubbles are
 * also called from outside this class. Messages and contacts are seeded with Host.sms and
 * Host.contact, and thread() builds one four-message thread with a named contact that most checks
 * start from.
 */
package com.tordaria.message_3d.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaria.message_3d.list.constant.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import phone.Host;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		Host.setUp();
		// BACK_ACTION is static, so a value left by an earlier check in the same JVM would
		// otherwise carry into this one.
		Constant.BACK_ACTION = false;
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Opens the conversation as the inbox does: its first row, tapped. */
	static MessageInboxDetail openFromInbox(int messages) {
		// The inbox lists threads newest first, so the caller's thread must be the newest one to
		// sit at row 0.
		MessageInbox inbox = InboxTest.open(1);
		ListView list = (ListView) inbox.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(inbox).getNextStartedActivity();
		// The conversation is built from the very intent the inbox started, so it gets exactly the
		// extras the inbox passes.
		ActivityController<MessageInboxDetail> controller = Robolectric.buildActivity(MessageInboxDetail.class, intent);
		MessageInboxDetail detail = controller.setup().get();
		Host.until(() -> bubbles(detail).size() == messages);
		return detail;
	}

	/** Each message as it shows: "in:" or "out:" (with "!" for the error icon), then the body. */
	static List<String> bubbles(MessageInboxDetail detail) {
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		List<String> bubbles = new ArrayList<String>();
		// Before the conversation's data arrives the list may have no adapter; an empty list is
		// returned so polling can carry on.
		if (list.getAdapter() == null) {
			return bubbles;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row counts as incoming only when its incoming layout is visible; every other row,
			// even one with both layouts hidden, falls into the out branch.
			if (row.findViewById(R.id.incomingMessageLayout).getVisibility() == View.VISIBLE) {
				bubbles.add("in:" + ((TextView) row.findViewById(R.id.incomingMessageBodyText)).getText());
			} else {
				bubbles.add("out" + (row.findViewById(R.id.outcomingErrorImage).getVisibility() == View.VISIBLE ? "!" : "")
						+ ":" + ((TextView) row.findViewById(R.id.outcomingMessageBodyText)).getText());
			}
		}
		return bubbles;
	}

	private void thread() {
		Host.contact(resolver, "Alice", "+15550101");
		// The fifth argument is the read flag, so both inbox messages start unread; the outbox
		// message, with 1 as its sixth argument, is the one later shown with the error icon.
		Host.sms(resolver, "inbox", "+15550101", 1000, 0, 0, "hi");
		Host.sms(resolver, "sent", "+15550101", 2000, 1, 0, "hello");
		Host.sms(resolver, "outbox", "+15550101", 3000, 1, 1, "lost");
		Host.sms(resolver, "inbox", "+15550101", 4000, 0, 0, "there?");
	}

	@Test
	public void conversationShowsThreadOldestFirstMarksReadAndCancelsNotification() {
		thread();
		// Older than every message of Alice's, so her thread stays the inbox's row 0 and this
		// message stays out of the conversation.
		Host.sms(resolver, "inbox", "+15550199", 500, 0, 0, "other thread");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification under id 0, which opening the conversation must cancel.
		notifications.notify(0, new Notification.Builder(RuntimeEnvironment.getApplication()).build());
		MessageInboxDetail detail = openFromInbox(4);
		// Oldest first, dates 1000 to 4000, with the outbox message marked as failed.
		assertEquals(List.of("in:hi", "out:hello", "out!:lost", "in:there?"), bubbles(detail));
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		assertEquals(new SimpleDateFormat("hh:mm a ,MMM dd").format(1000L),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.dateTextView)).getText().toString());
		assertEquals("Alice", ((TextView) detail.findViewById(R.id.topNumber)).getText().toString());
		assertEquals("+15550101", ((TextView) detail.findViewById(R.id.lowerNumber)).getText().toString());
		// Opening marks Alice's messages read, so only the other thread's message keeps read = 0.
		assertTrue(Host.until(() -> InboxTest.count("read = 0") == 1));
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void headerShowsNumberWhenNoContactAndAMessageWithoutBodyShowsNoBubble() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "hi");
		Host.sms(resolver, "inbox", "+15550101", 500, 1, 0, null);
		MessageInboxDetail detail = openFromInbox(2);
		assertEquals("+15550101", ((TextView) detail.findViewById(R.id.topNumber)).getText().toString());
		// With no contact, the address moves to the top line and the lower line is left empty.
		assertEquals("", ((TextView) detail.findViewById(R.id.lowerNumber)).getText().toString());
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		// Row 1 is built by reusing row 0's view, so both layouts being gone shows the adapter
		// sets their visibility on a recycled view instead of keeping what the earlier row left.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.incomingMessageLayout).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.outcomingMessageLayout).getVisibility());
	}

	@Test
	public void replyShowsTextClearsFieldAndStartsServiceWithThreadAddress() {
		Host.sms(resolver, "inbox", "+15550101", 1000, 1, 0, "hi");
		MessageInboxDetail detail = openFromInbox(1);
		EditText field = (EditText) detail.findViewById(R.id.messageEditText);
		detail.findViewById(R.id.sendButton).performClick();
		// An empty field sends nothing.
		assertNull(shadowOf(detail).getNextStartedService());

		field.setText("on my way");
		detail.findViewById(R.id.sendButton).performClick();
		// The reply shows at once as an outgoing bubble after the one message, with "Sending..."
		// in place of its time.
		assertEquals("out:on my way", bubbles(detail).get(1));
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		assertEquals("Sending...", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.outcomingdateTextView)).getText().toString());
		assertEquals("", field.getText().toString());
		// peek does not consume the start, so the following get still returns it.
		Host.until(() -> shadowOf(detail).peekNextStartedService() != null);
		Intent service = shadowOf(detail).getNextStartedService();
		assertEquals(messageService.class.getName(), service.getComponent().getClassName());
		assertEquals("+15550101", service.getStringExtra("address"));
		assertEquals("on my way", service.getStringExtra("body"));
	}

	@Test
	public void storeChangeReloadsConversation() {
		thread();
		MessageInboxDetail detail = openFromInbox(4);
		// A message stored after opening must show with no user action, at the end since the list
		// is oldest first.
		Host.sms(resolver, "inbox", "+15550101", 5000, 0, 0, "new one");
		assertTrue(Host.until(() -> bubbles(detail).size() == 5));
		assertEquals("in:new one", bubbles(detail).get(4));

		// Deleting every message of the address must empty the list.
		resolver.delete(Uri.parse("content://sms"), "address = ?", new String[] {"+15550101"});
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		assertTrue(Host.until(() -> list.getCount() == 0));
	}

	private static void longPress(MessageInboxDetail detail, int position, int option) {
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		// Calls the listener directly with no view and the position as id; in the options list,
		// index 0 copies, 1 forwards and 2 deletes, as used below.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(options.isShowing());
		shadowOf(options).clickOnItem(option);
	}

	@Test
	public void messageOptionsCopyForwardAndDelete() {
		thread();
		MessageInboxDetail detail = openFromInbox(4);
		ListView list = (ListView) detail.findViewById(R.id.messageDetailList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Backing out of the options must do nothing: the later steps still see all four messages.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Host.settle(0);

		longPress(detail, 1, 0);
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// Position 1 is the second oldest message, "hello".
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(detail, 1, 1);
		Intent forward = shadowOf(detail).getNextStartedActivity();
		assertEquals(SmsInForward.class.getName(), forward.getComponent().getClassName());
		// The forward intent opens compose with the copied body already in its field.
		SmsInForward compose = Robolectric.buildActivity(SmsInForward.class, forward).setup().get();
		assertEquals("hello", ((EditText) compose.findViewById(R.id.messageEditText)).getText().toString());

		longPress(detail, 1, 2);
		// Delete asks for confirmation; the positive button removes the message from the store as
		// well as from the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> bubbles(detail).size() == 3));
		assertEquals(List.of("in:hi", "out!:lost", "in:there?"), bubbles(detail));
		assertEquals(0, InboxTest.count("body = 'hello'"));
	}

	private static GridView emojiGrid(View view) {
		// Depth-first search for the first grid that has items, so empty grids in the panel are
		// passed over.
		if (view instanceof GridView && ((GridView) view).getCount() > 0) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = emojiGrid(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	@Test
	public void emojiPanelOpensInsertsAtCursorDeletesAndClosesOnTouchOrBack() {
		thread();
		MessageInboxDetail detail = openFromInbox(4);
		View panel = detail.findViewById(R.id.emojicons);
		EditText field = (EditText) detail.findViewById(R.id.messageEditText);
		field.setText("ab");
		// The cursor sits between "a" and "b", which is where the emoji must go.
		field.setSelection(1);

		detail.findViewById(R.id.smileButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		Host.settle(0);
		GridView grid = emojiGrid(panel);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// The emoji is taken as whatever now lies between "a" and "b", so the check holds however
		// many chars it spans.
		String emoji = field.getText().toString().substring(1, field.length() - 1);
		assertFalse(emoji.isEmpty());
		assertEquals("a" + emoji + "b", field.getText().toString());

		View backspace = panel.findViewById(com.rockerhieu.emojicon.R.id.emojis_backspace);
		long t = SystemClock.uptimeMillis();
		// A down then an up on the backspace key must remove the whole emoji, leaving "ab".
		backspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		backspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("ab", field.getText().toString());

		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, panel.getVisibility());

		detail.findViewById(R.id.smileButton).performClick();
		// With the panel open, back only closes it; a second back then finishes the screen.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(detail.isFinishing());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}
}
