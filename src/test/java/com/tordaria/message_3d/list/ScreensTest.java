package com.tordaria.message_3d.list;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.tordaria.message_3d.list.Data.MessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void conversationAndComposeOpenWithEmojiPanel() {
		MessageData row = new MessageData(1, "+15550001", null, "0", "hi", "1", "1", 7L, 1, null, null);
		Intent intent = new Intent().putExtra("MessageRow", row);
		MessageInboxDetail detail = Robolectric.buildActivity(MessageInboxDetail.class, intent).setup().get();
		assertNotNull(detail.findViewById(R.id.emojicons));
		assertEquals(View.GONE, detail.findViewById(R.id.emojicons).getVisibility());
		SmsInForward compose = Robolectric.buildActivity(SmsInForward.class).setup().get();
		compose.findViewById(R.id.smileButton).performClick();
		assertEquals(View.VISIBLE, compose.findViewById(R.id.emojicons).getVisibility());
	}
}
