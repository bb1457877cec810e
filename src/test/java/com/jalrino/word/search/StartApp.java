package com.jalrino.word.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the game under Robolectric, this project's Android host: mvn -B test -Dtest=StartApp.
 * It launches the manifest's launcher activity as a tap on its icon would, lets the main looper
 * run until the puzzle is ready, prints the letters and the words to find, and saves a picture of
 * the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The launcher activity from the manifest, started, resumed and shown, with its puzzle ready.
     */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        waitForGrid(controller.get());
        return controller;
    }

    /**
     * Runs the main looper until the splash is hidden, the puzzle being made on its own thread.
     */
    static void waitForGrid(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        for (GridCell[] row : grid.cells) {
            StringBuilder line = new StringBuilder();
            for (GridCell cell : row)
                line.append(cell).append(' ');
            System.out.println(line);
        }
        System.out.println("Words to find: " + grid.getWords());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
