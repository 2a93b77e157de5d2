/*
 * Launches Tactics under Robolectric with native graphics, waits for its delayed startup, prints
 * the window's class, the title screen mode, the map size and player count and the options menu as
 * a tree, then renders the window to a PNG file. The waits are real time followed by looper
 * idling, because the window is built from another thread.
 */
package com.larvalabs.tactics;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app on the Robolectric host, prints what its window holds and writes it as a PNG.
 * Not a test: run it with mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through its full start of life, up to being shown.
        Tactics tactics = Robolectric.buildActivity(Tactics.class).setup().get();
        // Startup waits 1 s on its own thread before it builds the window.
        Thread.sleep(1100);
        // Runs the main looper's work posted during the wait, including building the window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The main window is the first child of the activity's content view.
        MainWindow window = (MainWindow) ((ViewGroup) tactics.findViewById(android.R.id.content)).getChildAt(0);
        Game game = tactics.gameView.getGame();
        System.out.println("Window: " + window.getClass().getSimpleName() + ", title screen mode: " + window.isTitleScreenMode()
                + ", map: " + game.getWidth() + "x" + game.getHeight() + " tiles, " + game.getActivePlayerCount() + " players");
        // MenuBuilder is a working Menu implementation that onCreateOptionsMenu can fill.
        Menu menu = new MenuBuilder(tactics);
        tactics.onCreateOptionsMenu(menu);
        printMenu(menu, "  ");

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under a Maven
        // run.
        File png = new File("target/tactics-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    /**
     * Recurses into submenus, adding two spaces of indent for each level.
     */
    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(indent + item.getTitle());
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }
}
