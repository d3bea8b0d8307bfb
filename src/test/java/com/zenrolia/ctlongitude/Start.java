package com.zenrolia.ctlongitude;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Starts the app on a Robolectric device with Google Play services installed and, when
 * -Dctlongitude.account=NAME is given, that Google account; prints the toasts that appear.
 * Left out of the plain test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
		final String account = System.getProperty("ctlongitude.account");
		if (account != null) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 20; i++) {	// lets the main looper run for two seconds, for tasks in the background
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		final Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast toast : shadowOf(app).getShownToasts()) {
			System.out.println("Toast: " + text.get(Shadow.extract(toast)));
		}
	}
}
