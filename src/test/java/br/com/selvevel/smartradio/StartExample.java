/*
 * Drives the app from a cold start to the first screen past the launcher, then prints that
 * screen's visible texts and saves a picture of it. TestSupport.freshApp resets the shared state,
 * startApp follows the launcher and puts off the survey if it shows, launch brings up the screen
 * it opened, and settle lets pending main-looper work finish. Only then is the view tree measured
 * at a fixed 720 by 1280 pixels, laid out, walked by printTexts and drawn into a bitmap.
 */
package br.com.selvevel.smartradio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not a test): runs the stub server and LauncherActivity up to the first
 * screen after the splash, prints what that screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        TestSupport.freshApp();
        Intent next = TestSupport.startApp();
        Activity screen = TestSupport.launch(next);
        // One second of main-looper running lets callbacks posted after creation reach the screen
        // before it is read.
        TestSupport.settle(1000);

        View root = screen.getWindow().getDecorView();
        System.out.println("First screen: " + screen.getClass().getSimpleName() + " — " + screen.getTitle());
        // The decor view is measured and laid out by hand at 720x1280 px, which matches the
        // w360dp-h640dp-xhdpi qualifier (360 and 640 dp at density 2), so both the text walk and
        // the drawing see real sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist,
        // or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    /**
     * Prints each non-empty TextView text depth-first; a view that isn't VISIBLE is skipped with
     * all of its children, so invisible or gone sections print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
