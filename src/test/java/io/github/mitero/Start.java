package io.github.mitero;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the app on its host, Robolectric, and saves the bottom screen's pages (README). Left out
 * of the normal test run: {@code mvn test -Dtest=Start -Dgame.dir=FOLDER -Dgame.state=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException {
        ShadowLog.stream = System.out;
        // The handheld's bottom screen, then the extracted game where GameArt looks for it.
        TestGame.addBottomDisplay();
        Path from = new File(System.getProperty("game.dir")).toPath();
        Path to = new File(TestGame.app().getExternalFilesDir(null), "game").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        Robolectric.buildActivity(ShadowActivity.class).create().start().resume();
        BottomScreenView view = TestGame.view();

        GameArt art = GameArt.get(TestGame.app());
        waitFor(() -> art.ready);
        GameState state = new GameState();
        if (state.update() && state.routeCount > 0) {
            int stage = state.route[state.routeCount - 1];
            art.stageTitle(stage);
            art.missionIcons(stage);
            waitFor(() -> art.stageTitle(stage) != null && art.missionIcons(stage) != null);
        }

        String[] pages = {"route", "status", "radar"};
        for (int i = 0; i < pages.length; i++) {
            File png = new File("target/page-" + (i + 1) + "-" + pages[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                TestGame.render(view).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
            TestGame.tap(view);
        }
    }

    /** The art loads on its own thread; a piece the game folder lacks never comes. */
    private static void waitFor(BooleanSupplier loaded) {
        long end = System.currentTimeMillis() + 10_000;
        while (!loaded.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }
}
