/*
 * Runs the voice-file download end to end against StubServer. After starting the Device service
 * and the startup screen, it confirms SoundfilesDownloadWorkflow's dialog and waits until that
 * screen finishes. It then checks the OK result and the soundfilesInstalled flag. It also checks
 * that each name listed in tables/sounds.txt, plus Attention.mp3, exists as a non-empty file in
 * the app's files directory.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zentatec.main.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class SoundfilesDownloadWorkflowTest {

    @Test
    public void confirmedDownloadInstallsEveryVoiceFileAndHandsBackOk() throws Exception {
        StubServer.startOnce();
        // The Device service and a created StartupWorkflow come first, so the download screen runs
        // in the state an app start leaves behind.
        Robolectric.buildService(Device.class).create().startCommand(0, 1);
        Robolectric.buildActivity(StartupWorkflow.class).create();

        Activity download = Robolectric.buildActivity(SoundfilesDownloadWorkflow.class).setup().get();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls for the end of the download: each round sleeps 100 ms and runs the main looper's
        // pending tasks, for at most 200 rounds (20 s). The assertion after the loop fails if the
        // screen never finished.
        for (int i = 0; i < 200 && !download.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(download.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        assertTrue(UserPreferences.getInstance().getBooleanPreference("soundfilesInstalled"));
        List<String> names = Files.readAllLines(Paths.get("tables/sounds.txt"), StandardCharsets.UTF_8);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : names) {
            // Each listed name is trimmed of surrounding spaces, and the name is the assertion
            // message, so a failure tells which file is missing or empty.
            assertTrue(name, new File(files, name.trim()).length() > 0);
        }
        assertTrue(new File(files, "Attention.mp3").length() > 0);
    }
}
