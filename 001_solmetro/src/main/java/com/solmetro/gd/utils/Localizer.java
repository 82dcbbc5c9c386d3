package com.solmetro.gd.utils;

/**
 * Localizes the runtime's user interface texts. The English text is the key; with no translation
 * tables in the app, the English text is the text shown.
 */
public final class Localizer {
    private Localizer() {
    }

    public static String localize(String text) {
        return text;
    }
}
