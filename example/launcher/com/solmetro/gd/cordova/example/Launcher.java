/*
 * Runs the example app as a command-line tool. main runs the nested Run class through JUnit so
 * that Robolectric's runner provides the Android environment, prints each failure's trace, and
 * exits with 0 on success or 1 otherwise. Run.run starts the app, then handles input lines in
 * order. "@policy" and "@block" lines push into the runtime, and other lines are bridge calls
 * whose callbacks are printed. After each line, later callbacks of kept calls are drained.
 */
package com.solmetro.gd.cordova.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solmetro.gd.GDAndroid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the example app under Robolectric, prints the URL its web view loads, then reads bridge
 * calls, one a line ({@code Service action [JSON args]}), from the file named by -Dcalls or from
 * standard input, sends each as cordova.exec does and prints every callback it gets.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            App app = App.start();
            System.out.println("loaded " + app.loadedUrl());
            Map<String, String> labels = new HashMap<String, String>();
            String calls = System.getProperty("calls", "");
            BufferedReader in = new BufferedReader(calls.isEmpty()
                    ? new InputStreamReader(System.in) : new FileReader(calls));
            for (String line; (line = in.readLine()) != null; ) {
                // Splitting into at most three parts keeps JSON arguments with spaces whole: "Echo
                // echo [1, 2]" gives Echo, echo and "[1, 2]".
                String[] parts = line.trim().split("\\s+", 3);
                // Lines with fewer than two words, and comment lines starting with #, are skipped,
                // so a bare "@policy" is skipped too.
                if (parts.length < 2 || parts[0].startsWith("#")) {
                    continue;
                }
                if (parts[0].equals("@policy")) {
                    // substring(8) drops "@policy " (eight characters) and pushes the rest as the
                    // policy; the block line below drops "@block " the same way.
                    GDAndroid.getInstance().pushApplicationPolicy(line.trim().substring(8));
                } else if (parts[0].equals("@block")) {
                    GDAndroid.getInstance().pushBlock(line.trim().substring(7));
                    // Idles the main looper so that anything the block queued runs before the
                    // latest dialog is read.
                    shadowOf(Looper.getMainLooper()).idle();
                    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("block -> " + shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());
                } else {
                    String args = parts.length > 2 ? parts[2] : "[]";
                    for (App.Result result : app.exec(parts[0], parts[1], args)) {
                        System.out.println(parts[0] + "." + parts[1] + " -> " + result);
                    }
                    // Labels the call by its callback id, so that results drained later print as
                    // Service.action.
                    labels.put(app.lastCallbackId, parts[0] + "." + parts[1]);
                }
                for (Map.Entry<String, List<App.Result>> later : app.drain().entrySet()) {
                    for (App.Result result : later.getValue()) {
                        System.out.println(labels.get(later.getKey()) + " -> " + result);
                    }
                }
            }
        }
    }
}
