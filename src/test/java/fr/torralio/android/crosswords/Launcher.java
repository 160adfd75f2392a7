package fr.torralio.android.crosswords;

import static org.junit.Assert.assertTrue;
import static fr.torralio.android.crosswords.PackCatalogueTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command (mvn -B -q test -Dtest=Launcher), not a test: surefire's default run
 * leaves it out by its name. Starts the stand-in game server, launches the app as Android would
 * (the Application, then the activity the launcher intent resolves to), waits for the pack
 * catalogue, writes the screen (a 360x800 dp phone, tall enough for the whole catalogue) to
 * target/launcher.png and prints the rows it lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Launcher {
	@Test
	public void run() throws Exception {
		final GameServer server = GameServer.start();
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Game server (stand-in): http://127.0.0.1:" + server.getPort() + "/");
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Launcher intent: " + main);
		final Activity activity = Robolectric.buildActivity(
				Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		final ExpandableListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("no catalogue listed", list.getChildCount() > 0);

		final View screen = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final File png = new File("target/launcher.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		final ExpandableListAdapter ad = list.getExpandableListAdapter();
		System.out.println(activity.getTitle() + " - pack catalogue:");
		for (int g = 0; g < ad.getGroupCount(); g++) {
			System.out.println(text(ad.getGroupView(g, list.isGroupExpanded(g), null, list), R.id.txt)
					+ (list.isGroupExpanded(g) ? "" : " (collapsed)"));
			for (int c = 0; list.isGroupExpanded(g) && c < ad.getChildrenCount(g); c++) {
				final View row = ad.getChildView(g, c, false, null, list);
				System.out.println("    " + text(row, R.id.name) + " | " + text(row, R.id.details1) + " | " + text(row, R.id.details2));
			}
		}
		System.out.println("Screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png.getAbsolutePath());
	}
}
