/*
 * Installs Browser and Calendar as launcher activities and registers PhoneProvider. It then starts
 * HomeActivity and polls up to 100 times, 50 ms apart, for a non-empty application list before
 * idling the main looper. start also saves a screenshot and prints the centre desktop's blocks and
 * the menu titles.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.belsalin.home.Block;
import com.belsalin.home.SectorLayout;
import com.belsalin.preview1.HomeActivity;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;

/**
 * The phone's part in starting the app under Robolectric: it installs a few launcher
 * applications and the stand-in providers, starts HomeActivity as the phone would, saves the
 * screen to target/home.png and prints the centre desktop's blocks and the options menu.
 * Run with: mvn test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/** Installs what the phone brings: launcher applications and the content providers. */
	public static void setUp() {
		addApplication("com.android.browser", "Browser");
		addApplication("com.android.calendar", "Calendar");
		PhoneProvider.register();
	}

	public static void addApplication(String packageName, String label) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = packages.addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.applicationInfo.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, filter);
	}

	/** Starts the home screen and waits until its application list is loaded. */
	public static HomeActivity startHome() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int i = 0; i < 100 && HomeApplication.get(home).getAlm().getAppList().isEmpty(); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void start() throws Exception {
		setUp();
		HomeActivity home = startHome();
		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Centre desktop:");
		for (Block block : ((SectorLayout) home.findViewById(R.id.center)).getBlocks()) {
			System.out.println("  " + block.getName() + ": " + block.title.get());
		}
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		System.out.println("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  " + item.getTitle());
		}
		System.out.println("Screen saved to target/home.png");
	}
}
