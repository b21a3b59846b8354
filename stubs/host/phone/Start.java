// The start: runs the app in Robolectric with the phone stand-ins filled from a phone data file
// (stubs/phone.txt, or the path given), launches the manifest's launcher activity through its
// launch intent, waits for the inbox list and prints its rows as they show.
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaria.message_3d.list.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

public class Start {

	public static void main(String[] args) {
		System.setProperty("phone.data", args.length > 0 ? args[0] : "stubs/phone.txt");
		Result result = new JUnitCore().run(App.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Reads an inbox row as it shows: name (count) | body | time, then the markers shown. */
	public static String row(View view) {
		return text(view, R.id.nameText) + text(view, R.id.numberTextView) + " | "
				+ text(view, R.id.descriptionText) + " | " + text(view, R.id.dateText)
				+ (shown(view, R.id.newSmsImage) ? " | unread" : "")
				+ (shown(view, R.id.errorImage) ? " | error" : "");
	}

	private static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	private static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {
		@Test
		public void start() throws Exception {
			Host.setUp();
			Host.load(Paths.get(System.getProperty("phone.data")));
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			Host.settle(1000);
			ListView list = (ListView) activity.findViewById(R.id.listView);
			ListAdapter adapter = list.getAdapter();
			System.out.println("Inbox (" + adapter.getCount() + " threads):");
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println(row(adapter.getView(i, null, list)));
			}
		}
	}
}
