/*
 * Launches the app the way the launcher would, then waits until the card spinner has an adapter as
 * a sign the first screen has loaded. The screen is then laid out at 480×800 and its visible text
 * views are printed, showing the hint in brackets when a view is empty. Finally, the same layout
 * is drawn into a PNG.
 */
package vn.com.renlera.idd1714;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as Android does, under Robolectric, against the server stand-in.
 * Left out of the default test run; run it with `mvn test -Dtest=Start`. It prints the texts on
 * the launcher screen and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Host.install();
		Host.addContact("Alice Tan", "+65 9876 5432");
		Host.addContact("Bao Nguyen", "+84 90 123 4567");

		// The class comes from the launch intent's component, so the test follows whatever
		// activity the manifest marks as launcher; this is why the cast is unchecked.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch)
				.setup().get();
		Host.waitFor(() -> ((Spinner) activity.findViewById(R.id.spinChooseCard)).getAdapter() != null);

		View screen = activity.getWindow().getDecorView();
		// An exact measure and layout give every view a size; without it, nothing is drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		printTexts(screen);

		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the file.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
	}

	private static void printTexts(View view) {
		// Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
		// children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text prints its hint in brackets, e.g. "[null]" when the view has no hint.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: "[" + text.getHint() + "]";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
