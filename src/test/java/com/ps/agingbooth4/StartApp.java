package com.ps.agingbooth4;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (README), not part of the test suite: starts the app in Robolectric as
 * Android starts the manifest's launcher and writes the screen it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.installCascade();
        Activity activity = Host.launch();
        File png = new File("target/start.png");
        Host.savePng(Host.screen(activity), png);
        System.out.println("The app shows " + activity.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }
}
