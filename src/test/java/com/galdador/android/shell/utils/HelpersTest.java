package com.galdador.android.shell.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void theDefaultWorkspaceFillsTheHotseatSlots() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName[] slots = new ComponentName[4];
        Settings.mAcerResources = null;
        Settings.loadShortcutFromDefaultWorkspace(app, slots);
        assertArrayEquals(new ComponentName[4], slots);

        PackageInfo wallpaper = new PackageInfo();
        wallpaper.packageName = Settings.mAcerResPkg;
        wallpaper.applicationInfo = new ApplicationInfo();
        wallpaper.applicationInfo.packageName = Settings.mAcerResPkg;
        wallpaper.applicationInfo.sourceDir = new File("target/wallpaper.apk").getAbsolutePath();
        wallpaper.applicationInfo.publicSourceDir = wallpaper.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(wallpaper);
        ShadowPackageManager.resources.put(Settings.mAcerResPkg,
                app.createPackageContext(Settings.mAcerResPkg, 0).getResources());
        Settings.mAcerResources = null;
        Settings.loadShortcutFromDefaultWorkspace(app, slots);
        assertArrayEquals(new ComponentName[] {
                new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity"),
                new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"),
                new ComponentName("com.android.email", "com.android.email.activity.Welcome"),
                new ComponentName("com.android.camera", "com.android.camera.Camera")}, slots);
    }

    @Test
    public void theScreenMetricsComeFromTheFrameworkAndTheDisplay() {
        assertEquals(144, Utils.getNavigationBarHeight());
        assertEquals(72, Utils.getStatusBarHeight());
        assertEquals(new Point(1080, 1920), Utils.getScreenshotSize(RuntimeEnvironment.getApplication()));
    }
}
