/*
 * Drives the viewer app's screens under Robolectric against a separate backend process, started
 * once per class, that serves player feeds and an icon zip over HTTP. Each test launches the start
 * activity through the package's launch intent and types a name. It then starts whichever activity
 * the app asked for by hand, because Robolectric only records started intents. Background work is
 * waited out by idling the main looper until no progress dialog is showing. Each test gets a fresh
 * image folder, set in the app's static folder field, which it fills by copying icons or by
 * letting the app download them.
 */
package com.dorritec.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Native graphics mode makes bitmaps hold real decoded pixels, which the pixel and background
 * checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest
{
	/**
	 * Relative path, so the tests must run with the project root as working directory, as the
	 * backend process must too.
	 */
	static final Path ICONS = Paths.get("stubs", "icons");
	/**
	 * The icons that copyIcons places and that the download test compares byte for byte.
	 */
	static final String[] ICON_NAMES = {"hat.png", "rocket.png", "scattergun.png"};
	/**
	 * Shared by all tests in the class; the feed failure test stops it and starts it again.
	 */
	static Process backend;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File images;

	@BeforeClass public static void startBackend() throws Exception
	{
		// Runs the source file directly with the same JDK as the tests; inheritIO sends its output
		// into the test log.
		backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackpackStub.java")
				.inheritIO().start();
		// Polls until the port accepts a connection: a failure sleeps 100 ms, and the 102nd
		// failure (i = 101, about 10 s) is rethrown and fails the class.
		for (int i = 0; ; i++)
			try (Socket s = new Socket("127.0.0.1", 80)) { break; }
			catch (Exception e) { if (i > 100) throw e; Thread.sleep(100); }
	}

	@AfterClass public static void stopBackend() { backend.destroy(); }

	@Before public void imageFolder() throws Exception
	{
		images = tmp.newFolder("images");
		// The field is static, so it is reset before every test to that test's own folder, keeping
		// one test's images out of the next.
		BackpackActivity.baseImageFolder = images + "/";
	}

	static Activity start(Intent intent) throws Exception
	{
		// Builds whatever activity the intent names, so the same helper serves both the launch
		// intent and the intents the app starts.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static UsernameActivity launch() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The cast fails unless the package's launcher activity is UsernameActivity.
		return (UsernameActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static void submit(Activity a, String name)
	{
		((TextView) a.findViewById(R.id.SteamField)).setText(name);
		a.findViewById(R.id.SubmitButton).performClick();
	}

	static void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of 20 ms, about 10 s. The condition is checked first, so one that
		// already holds costs nothing. Idling runs callbacks the app posted to the main thread,
		// such as the results of background work.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the wait ran out.
		assertTrue(done.getAsBoolean());
	}

	static BackpackActivity openBackpack(String name) throws Exception
	{
		UsernameActivity a = launch();
		submit(a, name);
		// Robolectric records the started intent without acting on it, so the backpack activity is
		// built here from that intent.
		BackpackActivity b = (BackpackActivity) start(shadowOf(a).getNextStartedActivity());
		awaitProgress();
		return b;
	}

	static void awaitProgress() throws InterruptedException
	{
		// Also returns at once if no progress dialog was ever shown.
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	void copyIcons() throws Exception
	{
		// Files.copy throws if the target exists, so this runs at most once per test, into that
		// test's fresh folder.
		for (String icon : ICON_NAMES)
			Files.copy(ICONS.resolve(icon), images.toPath().resolve(icon));
	}

	static CharSequence message(Dialog d)
	{
		return ((TextView) d.findViewById(android.R.id.message)).getText();
	}

	static boolean isPlaceholder(Drawable d)
	{
		Context app = RuntimeEnvironment.getApplication();
		// Drawables loaded separately are different objects but share a ConstantState when they
		// come from the same resource, so that is what is compared.
		return d.getConstantState().equals(app.getDrawable(R.drawable.unkown_image).getConstantState());
	}

	@Test public void startScreenKeepsLastNameAndWelcomesOnlyOnce() throws Exception
	{
		UsernameActivity first = launch();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(message(welcome).toString().contains("Download Images"));
		assertEquals("", ((TextView) first.findViewById(R.id.SteamField)).getText().toString());
		welcome.dismiss();
		submit(first, "bob");

		// Clearing the dialog record makes the null check below prove that the second launch
		// showed no welcome dialog.
		ShadowDialog.reset();
		UsernameActivity again = launch();
		assertEquals("bob", ((TextView) again.findViewById(R.id.SteamField)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test public void submitNeedsAConnection() throws Exception
	{
		UsernameActivity a = launch();
		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		// Both network types are marked disconnected, so neither can count as a connection.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		submit(a, "alice");
		assertTrue(message(ShadowDialog.getLatestDialog()).toString().contains("not currently connected"));
		// Without a connection no activity is started.
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		submit(a, "alice");
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(BackpackActivity.class.getName(), opened.getComponent().getClassName());
		// The name is stored in the activity's private preferences under "username".
		assertEquals("alice", a.getPreferences(Context.MODE_PRIVATE).getString("username", null));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio, as on a wifi-only tablet
		submit(a, "bob");
		// A missing network entry for one type does not stop submitting when another type is
		// connected.
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test public void downloadImagesUnpacksTheZipIntoTheImageFolder() throws Exception
	{
		launch().findViewById(R.id.ResetButton).performClick();
		// The progress dialog is reached through a static field of UsernameActivity.
		assertTrue(UsernameActivity.downloadingImages.isShowing());
		awaitProgress();
		for (String icon : ICON_NAMES)
			assertArrayEquals(Files.readAllBytes(ICONS.resolve(icon)), Files.readAllBytes(images.toPath().resolve(icon)));
	}

	@Test public void zipEntryLeadingOutsideTheImageFolderIsSkipped() throws Exception
	{
		File outside = tmp.newFile("outside.png");
		// hat.png is a symbolic link to a file outside the image folder, so writing the zip's
		// hat.png entry through it would fill that outside file.
		Files.createSymbolicLink(images.toPath().resolve("hat.png"), outside.toPath());
		launch().findViewById(R.id.ResetButton).performClick();
		awaitProgress();
		// The outside file stays empty, so the link was not written through.
		assertEquals(0, outside.length());
		// Other entries are still unpacked, so skipping one does not stop the rest.
		assertTrue(new File(images, "rocket.png").length() > 0);
	}

	@Test public void backpackShowsItemsSortedByPositionOnTheirColours() throws Exception
	{
		copyIcons();
		GridView grid = (GridView) openBackpack("alice").findViewById(R.id.gridview);
		TF2ItemAdapter adapter = (TF2ItemAdapter) grid.getAdapter();
		String[] names = {"Party Hat", "Scattergun", "Mystery Box", "Rocket Launcher"};
		assertEquals(names.length, adapter.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TF2Item) adapter.getItem(i)).name);

		ImageView hat = (ImageView) grid.getChildAt(0);
		ImageView box = (ImageView) grid.getChildAt(2);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getDrawable(R.drawable.newitem).getConstantState(), hat.getBackground().getConstantState());
		// The hat's file was copied, so it shows a real icon, while the third cell shows the
		// placeholder.
		assertFalse(isPlaceholder(hat.getDrawable()));
		assertTrue(isPlaceholder(box.getDrawable()));
		assertEquals(0xFF4D7455, ((ColorDrawable) box.getBackground()).getColor());
		assertEquals(0xFF456292, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
		assertEquals(0xFF2A2725, ((ColorDrawable) grid.getChildAt(3).getBackground()).getColor());
	}

	@Test public void feedFailureShowsTheReasonAndOkClosesTheBackpack() throws Exception
	{
		BackpackActivity b = openBackpack("nobody");
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		// An unknown player gets the backend's plain-text message, shown with surrounding
		// whitespace trimmed.
		assertEquals("No backpack found for player nobody", message(failure).toString().trim());
		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's click handling run before the activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());

		stopBackend();
		// Waiting for the exit frees the port, so the next connection is refused rather than
		// answered.
		backend.waitFor();
		try
		{
			openBackpack("alice");
			assertTrue(message(ShadowDialog.getLatestDialog()).toString().contains("refused"));
		}
		finally
		{
			// Restarted even if the check fails, so later tests still have a backend; startBackend
			// blocks until it answers.
			startBackend();
		}
	}

	@Test public void tappingACellShowsTheItemsDetails() throws Exception
	{
		copyIcons();
		GridView grid = (GridView) openBackpack("alice").findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Party Hat", d.getWindow().getAttributes().getTitle().toString());
		assertEquals("Level 20 Hat\nGift\n\"Happy birthday\"", ((TextView) d.findViewById(R.id.dialogtext)).getText().toString());
		ImageView icon = (ImageView) d.findViewById(R.id.dialogimage);
		// Reads a real pixel from the decoded hat icon, which needs the native graphics mode.
		assertEquals(0xFF2E9E3E, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(8, 8));
	}

	@Test public void refreshReadsTheFeedAgain() throws Exception
	{
		BackpackActivity b = openBackpack("bob");
		GridView grid = (GridView) b.findViewById(R.id.gridview);
		Object before = grid.getAdapter();
		// RoboMenu gives the activity a menu to inflate into without a real action bar.
		Menu menu = new RoboMenu(b);
		assertTrue(b.onCreateOptionsMenu(menu));
		assertTrue(b.onOptionsItemSelected(menu.findItem(R.id.refresh)));
		awaitProgress();
		// Refreshing installs a new adapter, here holding bob's one item.
		assertNotSame(before, grid.getAdapter());
		assertEquals(1, grid.getAdapter().getCount());
	}
}
