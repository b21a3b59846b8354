/*
 * Drives the inbox list with synthetic finger drags under Robolectric's paused main looper, then
 * runs its animation frames to check that a fling keeps scrolling after the finger lifts and that
 * overscroll past the top springs back to zero. The two helpers are used in a fixed order: drag
 * posts the touch stream, then frames runs the frames and records the lowest scroll. Host.setUp
 * and the frame delay must be in place before messages are inserted and the inbox opens.
 */
package com.tordaria.message_3d.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tordaria.message_3d.list.view.MyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import phone.Host;

@RunWith(RobolectricTestRunner.class)
public class ListPhysicsTest {

	/**
	 * Sends DOWN at fromY, five MOVEs 10 ms apart at even steps, then UP at 60 ms; for 300 to 100
	 * the MOVEs land at 260, 220, 180, 140 and 100.
	 */
	private static void drag(MyListView list, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Runs the fling's animation frames; returns the lowest scroll (overscroll above the top) seen. */
	private static int frames(MyListView list) {
		int[] lowest = {0};
		// Starting at 0 means only negative scrolls, above the top, lower the result; this
		// listener replaces any earlier one.
		list.setOnScrollChangeListener((v, x, y, oldX, oldY) -> lowest[0] = Math.min(lowest[0], y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return lowest[0];
	}

	@Test
	public void inboxFlingGlidesWithFrictionAndSpringsBackAtTheTop() {
		Host.setUp();
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Each message has its own address, so the store puts each one in its own thread.
		for (int i = 0; i < 30; i++) {
			Host.sms(RuntimeEnvironment.getApplication().getContentResolver(), "inbox", "+1555000" + (10 + i),
					1000 + i, 1, 0, "message " + i);
		}
		MessageInbox inbox = InboxTest.open(30);
		MyListView list = (MyListView) inbox.findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// An upward finger scrolls down the list; it must travel past row 0 without ever going
		// below 0.
		drag(list, 300, 100);
		int lowest = frames(list);
		assertEquals(0, lowest);
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals(0, list.getScrollY());

		// The first drag brings the list back near the top, and the second pushes it past the top.
		drag(list, 100, 400);
		drag(list, 100, 400);
		lowest = frames(list);
		assertTrue("overscrolled past the top", lowest < 0);
		assertEquals("back inside the list's ends", 0, list.getScrollY());
	}
}
