package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.tordedex.qiu.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in its host, Robolectric; not a test, surefire runs it only when asked (-Dtest=StartApp).
 * It builds AppActivity, runs the main looper for start.seconds (10 by default) while the version check and
 * any download go on, prints what the screen shows, and presses the dialog's button that start.button names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws InterruptedException {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.textView1);
		String shown = null;
		AlertDialog answered = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!status.getText().toString().equals(shown)) {
				shown = status.getText().toString();
				System.out.println("Screen: " + shown);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != answered && dialog.isShowing()) {
				answered = dialog;
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
					Button button = dialog.getButton(which);
					if (button.getText().toString().equals(System.getProperty("start.button"))) {
						System.out.println("Pressed: " + button.getText());
						button.performClick();
					}
				}
			}
			Thread.sleep(50);
		}
	}
}
