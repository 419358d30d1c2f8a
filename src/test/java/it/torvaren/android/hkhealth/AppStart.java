/*
 * Robolectric run that starts MainActivity, lets about ten seconds of looper time pass, and can
 * open the side menu. It then prints the title and menu entries and renders the screen to a PNG.
 */
package it.torvaren.android.hkhealth;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric (see README): -Dportal=host:port sets the portal address,
 * -Dmenu=true opens the side menu; prints the page title and the menu entries, writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The portal address is set before the activity is built, so its first requests go to that
		// address.
		if (System.getProperty("portal") != null)
			HKApplication.getInstance().setPortalAddress(System.getProperty("portal"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One hundred steps of 100 ms give the main looper ten seconds of its clock. The 20 ms
		// real sleeps let background threads, such as network calls, finish their work.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		if (Boolean.getBoolean("menu")) {
			((DrawerLayout) activity.findViewById(R.id.DL_main)).openDrawer(Gravity.START, false);
			// Runs the drawer work that was posted, so the open menu appears in the screenshot.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Page shown: " + activity.getTitle());
		ListView menu = (ListView) activity.findViewById(R.id.LV_drawer);
		for (int i = 0; i < menu.getCount(); i++)
			System.out.println("Menu: " + ((TextView) menu.getAdapter().getView(i, null, menu)).getText());

		View root = activity.getWindow().getDecorView();
		// There is no real window to give the views a size, so the decor view is measured and laid
		// out at exactly 1080×1920.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
