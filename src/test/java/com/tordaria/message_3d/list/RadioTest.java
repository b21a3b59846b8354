package com.tordaria.message_3d.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.tordaria.message_3d.list.Data.MessageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import phone.Host;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private Context context;
	private ContentResolver resolver;
	/**
	 * Kept across calls within a test, so that overlapping sends reach one service instance.
	 */
	private messageService service;
	/**
	 * Counts up so that each start gets a new start id: 1, 2 and so on.
	 */
	private int starts;

	@Before
	public void setUp() {
		Host.setUp();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	/** Starts the one send service with "address" and "body", and waits for the radio to be asked. */
	private ShadowSmsManager.TextMultipartParams send(String address, String body) {
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// Cleared first, so the wait below ends on this send and not on an earlier one still
		// recorded.
		radio.clearLastSentMultipartTextMessageParams();
		if (service == null) {
			service = Robolectric.buildService(messageService.class).create().get();
		}
		Intent intent = new Intent(context, messageService.class).putExtra("address", address).putExtra("body", body);
		service.onStartCommand(intent, 0, ++starts);
		Host.until(() -> radio.getLastSentMultipartTextMessageParams() != null);
		return radio.getLastSentMultipartTextMessageParams();
	}

	/** The radio's answer to a send: its SMS_SENT intent, with the result code. */
	private void radioAnswers(ShadowSmsManager.TextMultipartParams sent, int resultCode) {
		// Only the first part's sent intent is answered, even for a multipart send.
		Intent intent = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
		// The ordered broadcast carries resultCode as its initial result, which the receiver reads
		// as the radio's outcome.
		context.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		Host.settle(200);
	}

	@Test
	public void serviceSendsPartsAndStoresSentRowOnSuccess() {
		String body = "x".repeat(200);
		ShadowSmsManager.TextMultipartParams params = send("+15550101", body);
		assertEquals("+15550101", params.getDestinationAddress());
		// 200 GSM 7-bit characters exceed one SMS, so they are split into parts that must join
		// back into the body.
		assertEquals(2, params.getParts().size());
		assertEquals(body, String.join("", params.getParts()));
		radioAnswers(params, Activity.RESULT_OK);
		assertTrue(Host.until(() -> InboxTest.count("type = 2 AND read = 1 AND address = '+15550101' AND body = '"
				+ body + "'") == 1));
		Host.until(() -> "Send Successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Send Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(messageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void failuresStoreErrorRowOrOnlyToast() {
		int[] codes = {SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NO_SERVICE,
				SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NULL_PDU};
		String[] toasts = {"Message Sending Fail", "No Service", "Radio Off", "No PDU"};
		// Counts add up over the loop: generic failure and no service each store an error row,
		// while radio off and null PDU only toast.
		int[] errorRows = {1, 2, 2, 2};
		for (int i = 0; i < codes.length; i++) {
			radioAnswers(send("+1555020" + i, "try " + i), codes[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(errorRows[i], InboxTest.count("error_code = 1"));
		}
		// The two error rows have different addresses, so they form two threads; the first row's
		// error marker shows as the "| error" suffix.
		MessageInbox inbox = InboxTest.open(2);
		assertEquals(2, InboxTest.rows(inbox).size());
		assertTrue(InboxTest.rows(inbox).get(0), InboxTest.rows(inbox).get(0).endsWith("| error"));
	}

	@Test
	public void overlappingSendsEachStoreTheirOwnResultAndTheServiceStopsAfterTheLast() {
		ShadowSmsManager.TextMultipartParams first = send("+15550101", "one");
		ShadowSmsManager.TextMultipartParams second = send("+15550102", "two");
		radioAnswers(first, Activity.RESULT_OK);
		assertTrue(Host.until(() -> InboxTest.count("type = 2 AND address = '+15550101'") == 1));
		// Settling here shows that the second send is not stored, and the service not stopped,
		// before its own answer arrives.
		Host.settle(200);
		assertEquals(1, InboxTest.count("type = 2"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		radioAnswers(second, Activity.RESULT_OK);
		assertTrue(Host.until(() -> InboxTest.count("type = 2 AND address = '+15550102'") == 1));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	/** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text. */
	static byte[] pdu(String international, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		// First octet: an SMS-DELIVER.
		out.write(0x04);
		String digits = international.substring(1);
		// The address length counts digits, not octets; 0x91 marks an international number.
		out.write(digits.length());
		out.write(0x91);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each digit pair is written swapped: "15550101" gives 0x51, 0x55, 0x10, 0x10, and an
			// odd count gets a trailing F.
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x00);
		// Seven semi-octets of service-centre timestamp.
		for (int octet : new int[] {0x62, 0x21, 0x61, 0x91, 0x02, 0x03, 0x00}) {
			out.write(octet);
		}
		// The user data length counts characters (septets), not bytes.
		out.write(text.length());
		int bits = 0;
		int carry = 0;
		for (char c : text.toCharArray()) {
			// Septets are packed low bits first: for "Hi", H (0x48) and i (0x69) make 0x34C8 after
			// 14 bits, which gives 0xC8 and then a leftover 0x34.
			carry |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(carry & 0xff);
				carry >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(carry & 0xff);
		}
		return out.toByteArray();
	}

	static void receive(Context context, byte[]... pdus) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDUs travel as an Object[] extra, and the app joins them into one message, as "Hello
		// world" shows.
		intent.putExtra("pdus", (Object[]) pdus);
		context.sendOrderedBroadcast(intent, null);
		Host.settle(100);
	}

	@Test
	public void receivedSmsIsStoredAndNotifiedWithConversationIntent() {
		// Registering the contact first lets the notification and the row show the name instead of
		// the number.
		Host.contact(resolver, "Alice", "+15550101");
		receive(context, pdu("+15550101", "Hello "), pdu("+15550101", "world"));
		assertEquals(1, InboxTest.count("type = 1 AND address = '+15550101' AND body = 'Hello world'"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("New message", notification.tickerText.toString());
		assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello world", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MessageInboxDetail.class.getName(), tap.getComponent().getClassName());
		MessageData row = (MessageData) tap.getSerializableExtra("MessageRow");
		assertEquals("Hello world", row.body);
		assertEquals("Alice", row.person);
		MessageInboxDetail detail = Robolectric.buildActivity(MessageInboxDetail.class, tap).setup().get();
		assertTrue(Host.until(() -> ConversationTest.bubbles(detail).equals(List.of("in:Hello world"))));
	}

	@Test
	public void unknownSenderIsNotifiedByNumber() {
		receive(context, pdu("+15550199", "Hi"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("+15550199", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
