// Stand-in for the phone's SMS service "isms" (the radio side of SmsManager), which Robolectric
// lacks: without it SmsManager.divideMessage throws "Sms is not supported" at sdk 35. It does
// nothing: Robolectric's SmsManager records what is sent, and a test gives the radio's answer
// (SMS_SENT) itself. SmsManager caches the service, so it is registered before each test.
package phone;

import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

final class Radio {

	private Radio() {
	}

	static void register() {
		IBinder[] binder = new IBinder[1];
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder":
						return binder[0];
					case "getPreferredSmsSubscription":
						return 1;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "Radio";
					default:
						Class<?> type = method.getReturnType();
						return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
					}
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		binder[0] = ServiceManager.getService("isms");
	}
}
