package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nibiru.lib.controller.ControllerServiceException;
import com.tordedex.qiu.game.R;
import com.tordedex.tv.sdk.TVSDKClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private static final String GAME_STARTS = "Cocos2dx: the game starts with ";
	/**
	 * Collects everything printed during a test; printed() decodes it, and reset() empties it so a
	 * check sees only later output.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private ServerSocket server;

	@Before
	public void setUp() throws Exception {
		stdout = System.out;
		// Autoflush makes each println reach the buffer at once, and UTF-8 matches printed(),
		// which must read back the Chinese status texts.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// Port 0 lets the system pick a free port, which is then handed to the proxy properties
		// below.
		server = GameServer.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		// The server reads these at each request: versions 3 count as up to date here, upgrade()
		// raises versionSO to 4, and server.dir is the folder served under /libs/.
		System.setProperty("server.versionCode", "3");
		System.setProperty("server.versionSO", "3");
		System.setProperty("server.zip", "libcocos2dlua.zip");
		System.setProperty("server.cdn", "https://cdn.example/");
		System.setProperty("server.dir", "stubs/cdn");
	}

	@After
	public void tearDown() throws Exception {
		// Closing the proxy socket also stops the HTTPS server behind it, so the next test can
		// start its own.
		server.close();
		System.setOut(stdout);
		TVSDKClient.setPayAnswer(TVSDKClient.UNPAID);
	}

	private String printed() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds with a 50 ms sleep after each, about 10 seconds in all; idling first
		// lets results posted to the main looper run before the check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private static String status(AppActivity activity) {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private static SharedPreferences prefs() {
		// The prefs file where the app keeps version_so, the library version it last unpacked.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	/** Starts the app with the server up to date, and waits for the engine to start. */
	private ActivityController<AppActivity> startGame() throws InterruptedException {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		waitFor(() -> printed().contains(GAME_STARTS));
		return controller;
	}

	/** Starts the app, waits for the upgrade dialog and presses "升级". */
	private AppActivity upgrade() throws InterruptedException {
		// A newer library version than the one in setUp makes the app ask to upgrade.
		System.setProperty("server.versionSO", "4");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the label first makes the test fail at once if some other dialog came up.
		assertEquals("升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return activity;
	}

	private static KeyEvent padKey(int action, int keyCode) {
		return new KeyEvent(0, 0, action, keyCode, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	private static MotionEvent stick(float x, float y) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
				new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void startShowsLoadingScreenSignsInAndChecksTheVersion() throws Exception {
		AppActivity activity = startGame().get();
		assertNotNull(activity.findViewById(R.id.imageView1));
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Both flags are masked out of the window flags, so the check passes only if both are set,
		// whatever other flags there are.
		assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
		assertTrue(activity.isControllerServiceEnable());
		assertTrue(printed().contains("GetLatestVersions account=guest&platform=local&verCode=3"));
	}

	@Test
	public void upToDateStartsTheBundledGame() throws Exception {
		AppActivity activity = startGame().get();
		assertFalse(printed().contains(GAME_STARTS + activity.getFilesDir()));
	}

	@Test
	public void networkFailureShowsTheFailureText() throws Exception {
		// Closing the server before the activity is built makes the version check fail.
		server.close();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		waitFor(() -> status(activity).equals("网络连接失败，请检查您的网络"));
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
		assertFalse(printed().contains(GAME_STARTS));
	}

	@Test
	public void upgradeDownloadsUnzipsAndStartsTheNewGame() throws Exception {
		AppActivity activity = upgrade();
		File so = new File(activity.getFilesDir(), "libcocos2dlua.so");
		waitFor(() -> printed().contains(GAME_STARTS + so.getPath()));
		assertTrue(so.length() > 0);
		assertTrue(status(activity).endsWith("100%"));
		// The downloaded zip is expected to be deleted once it has been unpacked.
		assertFalse(new File(activity.getFilesDir(), "libcocos2dlua.zip").exists());
		assertEquals(4, prefs().getInt("version_so", 0));
	}

	@Test
	public void failedDownloadShowsTheFailureText() throws Exception {
		System.setProperty("server.zip", "missing.zip");
		AppActivity activity = upgrade();
		waitFor(() -> status(activity).equals("梦想足球经理 版本升级失败"));
		assertFalse(printed().contains(GAME_STARTS));
	}

	@Test
	public void brokenZipDoesNotStartTheGame() throws Exception {
		File cdn = Files.createTempDirectory("cdn").toFile();
		// A file that is not a zip makes unpacking throw; the game must not start and version_so
		// must stay unset.
		Files.write(new File(cdn, "libcocos2dlua.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		System.setProperty("server.dir", cdn.getPath());
		upgrade();
		waitFor(() -> printed().contains("unzip SO Fail"));
		assertFalse(printed().contains(GAME_STARTS));
		assertFalse(prefs().contains("version_so"));
	}

	@Test
	public void cachedNewerLibraryStartsWhenPresentElseIsDownloadedAgain() throws Exception {
		// version_so already says 4 but no library file exists yet, so a dialog is still expected;
		// once the file is created, a fresh start uses it.
		prefs().edit().putInt("version_so", 4).commit();
		System.setProperty("server.versionSO", "4");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		File so = new File(activity.getFilesDir(), "libcocos2dlua.so");
		assertTrue(so.createNewFile());
		startGame();
		assertTrue(printed().contains(GAME_STARTS + so.getPath()));
	}

	@Test
	public void initGetGivesTheSignedInUserAndVersions() throws Exception {
		startGame();
		assertEquals("guest@local@https://server.example/api/@0@3@1.1.0", AppActivity.tvsdk_init_get());
	}

	@Test
	public void loginExitAndManagerReachTheSdk() throws Exception {
		startGame();
		AppActivity.tvsdk_login();
		AppActivity.tvsdk_exit();
		AppActivity.tvsdk_openManager();
		waitFor(() -> printed().contains("TVSDK: login"));
		assertTrue(printed().contains("TVSDK: close"));
		assertTrue(printed().contains("TVSDK: openManager"));
	}

	private static int pay() throws Exception {
		// tvsdk_pay is not public, so it is reached by reflection; it returns 0 at once, and the
		// outcome arrives later through tvsdk_pay_get, which gives -1 until then.
		Method pay = AppActivity.class.getDeclaredMethod("tvsdk_pay", String.class, String.class, String.class);
		pay.setAccessible(true);
		assertEquals(0, pay.invoke(null, "gold", "order1", "http://notify.example/"));
		// An array, since the lambda cannot assign a local variable.
		int[] result = {-1};
		waitFor(() -> (result[0] = AppActivity.tvsdk_pay_get()) != -1);
		return result[0];
	}

	@Test
	public void payOutcomesReachTheScripts() throws Exception {
		startGame();
		// Expected codes: unpaid, a null answer and an answer that is not JSON give 1; payResult
		// true gives 0; false with another info text gives 2. After a read, tvsdk_pay_get gives -1
		// again.
		assertEquals(1, pay());
		assertEquals(-1, AppActivity.tvsdk_pay_get());
		TVSDKClient.setPayAnswer("{\"payResult\":\"true\",\"payResultInfo\":\"\"}");
		assertEquals(0, pay());
		TVSDKClient.setPayAnswer("{\"payResult\":\"false\",\"payResultInfo\":\"wait for the bank\"}");
		assertEquals(2, pay());
		TVSDKClient.setPayAnswer(null);
		assertEquals(1, pay());
		TVSDKClient.setPayAnswer("not json");
		assertEquals(1, pay());
	}

	@Test
	public void checkPackageTellsWhatIsInstalled() throws Exception {
		startGame();
		assertEquals(1, AppActivity.checkPackage("com.tordedex.qiu.game"));
		assertEquals(0, AppActivity.checkPackage("com.example.none"));
		assertEquals(0, AppActivity.checkPackage(""));
	}

	@Test
	public void lifecycleReachesTheSdkAndTheGamepadService() throws Exception {
		ActivityController<AppActivity> controller = startGame();
		AppActivity activity = controller.get();
		controller.pause();
		// Pausing is expected to clear keep-screen-on and resuming to set it again.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controller.newIntent(new Intent("game.AGAIN"));
		activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
		controller.resume();
		assertTrue(activity.hasDeviceConnected());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.stop().destroy();
		for (String call : new String[] {"TVSDK: onPause", "Controller: onPause", "TVSDK: onNewIntent game.AGAIN",
				"TVSDK: onResume", "Controller: onResume", "Controller: onStart", "Controller: onStop", "Controller: unregister"})
			assertTrue(call, printed().contains(call));
	}

	@Test
	public void gamepadButtonsMapToTheGamesKeys() throws Exception {
		AppActivity activity = startGame().get();
		// Pairs of the pad button pressed and the key code the engine is expected to receive.
		int[][] mapping = {{KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DPAD_CENTER},
				{KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK}, {KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_START},
				{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK}};
		for (int[] keys : mapping) {
			out.reset();
			assertTrue(activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, keys[0])));
			assertTrue(printed(), printed().contains("key down " + keys[1] + " to the game"));
		}
		out.reset();
		activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		// SELECT has no mapping, so nothing may reach the engine.
		assertFalse(printed().contains("to the game"));
		activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
		assertTrue(printed().contains("key up " + KeyEvent.KEYCODE_BUTTON_X + " to the game"));
		activity.dispatchKeyEvent(padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(printed().contains("key up " + KeyEvent.KEYCODE_BACK + " to the game"));
	}

	@Test
	public void leftStickPressesAndReleasesTheDpad() throws Exception {
		AppActivity activity = startGame().get();
		// x 1 and y -1 mean right and up, so both DPAD_RIGHT and DPAD_UP go down; centring the
		// stick at 0, 0 releases both.
		assertTrue(activity.dispatchGenericMotionEvent(stick(1, -1)));
		assertTrue(printed().contains("key down " + KeyEvent.KEYCODE_DPAD_UP + " to the game"));
		assertTrue(printed().contains("key down " + KeyEvent.KEYCODE_DPAD_RIGHT + " to the game"));
		activity.dispatchGenericMotionEvent(stick(0, 0));
		assertTrue(printed().contains("key up " + KeyEvent.KEYCODE_DPAD_UP + " to the game"));
		assertTrue(printed().contains("key up " + KeyEvent.KEYCODE_DPAD_RIGHT + " to the game"));
	}

	@Test
	public void controllerCallsReachTheGamepadService() throws Exception {
		ActivityController<AppActivity> controller = startGame();
		AppActivity activity = controller.get();
		activity.startCursorMode(5);
		assertEquals(5, activity.getControllerService().getCursorService().getCursorResource());
		activity.setArrowResId(7);
		assertEquals(7, activity.getControllerService().getCursorService().getCursorResource());
		activity.showGameGuide(true);
		assertTrue(printed().contains("Controller: game guide shown"));
		// No pad event has been sent in this test, so no device counts as connected.
		assertFalse(activity.hasDeviceConnected());
		controller.pause().stop().destroy();
		// After destroy the service is expected to be disabled, and asking for a device must throw
		// instead of answering.
		assertFalse(activity.isControllerServiceEnable());
		try {
			activity.hasDeviceConnected();
			fail("no service, no answer");
		} catch (ControllerServiceException expected) {
		}
	}
}
