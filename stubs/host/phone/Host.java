// The phone around the app under Robolectric: registers the SMS store, contacts and radio stand-ins,
// fills them from a phone data file, and lets the app's main looper and background work run.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

public final class Host {

	private Host() {
	}

	public static void setUp() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		Radio.register();
	}

	/**
	 * Reads a phone data file: "contact|name|number" and
	 * "sms|folder|address|minutes ago|read|error_code|body" lines; blank lines and # comments are
	 * skipped.
	 */
	public static void load(Path file) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", 7);
			if (f[0].equals("contact")) {
				contact(resolver, f[1], f[2]);
			} else {
				sms(resolver, f[1], f[2], System.currentTimeMillis() - Long.parseLong(f[3]) * 60000,
						Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
			}
		}
	}

	public static void contact(ContentResolver resolver, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	public static Uri sms(ContentResolver resolver, String folder, String address, long date, int read, int error,
			String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", date);
		values.put("read", read);
		values.put("error_code", error);
		values.put("body", body);
		return resolver.insert(Uri.parse("content://sms/" + folder), values);
	}

	/** Runs the main looper until the condition holds, for 5 s at most; returns the condition. */
	public static boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(0);
		}
		return condition.getAsBoolean();
	}

	/** Runs the main looper for about the given time, so background work can post back. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
