/*
 * Robolectric tests of app start-up and of ConnectionCheckService's threads. With no active
 * network, MainActivity first shows IntroFragment in FL_main, then LoginFragment once the main
 * looper's clock moves on. That switch must also happen when the activity is stopped and restarted
 * during the wait. The third test checks that the service's threads end after the service is
 * destroyed.
 */
package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import it.torvaren.android.hkhealth.core.util.services.ConnectionCheckService;
import it.torvaren.android.hkhealth.ui.IntroFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenLoginWithoutUserAndNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to any code that asks
		// ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() runs create through resume; idling then runs what that queued on the main looper
		// before FL_main is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FL_main) instanceof IntroFragment);

		// Virtual time moves 4 s and tasks due in that window run, so the switch to LoginFragment
		// must be scheduled within 4 s of start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FL_main) instanceof LoginFragment);
	}

	@Test
	public void splashLeftAndTakenUpAgainGoesOn() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop(); // the user leaves during the splash
		// The splash delay runs out while the activity is stopped; the assertion needs the switch
		// still to happen after start and resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.FL_main) instanceof LoginFragment);
	}

	@Test
	public void theConnectionCheckEndsWithItsService() throws Exception {
		Robolectric.buildService(ConnectionCheckService.class).create().destroy();
		// Matching by class-name prefix also covers nested classes such as
		// ConnectionCheckService$1; each match gets up to 2 s to finish.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(ConnectionCheckService.class.getName())) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
	}
}
