package com.solmetro.gd.cordova;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Gives the runtime stand-in the settings of one test instead of the example's own. */
public final class Settings {
    private Settings() {
    }

    public static void use(String json) throws IOException {
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty("gd.settings", file.getPath());
    }

    public static void reset() {
        System.clearProperty("gd.settings");
    }
}
