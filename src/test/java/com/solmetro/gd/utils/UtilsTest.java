/*
 * Checks StringUtils' Unicode handling on composed and decomposed accents and on a character
 * outside the basic plane, and the text the activation-delegation error table gives for a known,
 * an empty and an unknown code.
 */
package com.solmetro.gd.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void stringUtilsNormalizeCountAndCase() {
        // NFC composition turns "e" plus a combining acute accent into the single precomposed
        // character.
        assertEquals("\u00e9", StringUtils.normalize("e\u0301"));
        // The string holds five chars but three perceived characters: e with an acute, a with a
        // diaeresis, and b.
        assertEquals(3, StringUtils.customLengthFunction("e\u0301a\u0308b"));
        assertEquals(0, StringUtils.customLengthFunction(""));
        // Case mapping returns the composed form even though the input is decomposed.
        assertEquals("\u00c9T\u00c9", StringUtils.toUpperCase("e\u0301te\u0301"));
        assertEquals("\u00e9t\u00e9", StringUtils.toLowerCase("E\u0301TE\u0301"));
        // Title case also lowercases the rest of each word, so "hELLO" becomes "Hello".
        assertEquals("Hello World A", StringUtils.toTitleCase("hELLO wORLD a"));
        // a character outside the basic plane is one character, kept whole
        assertEquals(3, StringUtils.customLengthFunction("hi \uD83D\uDE00"));
        // A surrogate pair passes through title-casing unchanged.
        assertEquals("Hi \uD83D\uDE00", StringUtils.toTitleCase("hi \uD83D\uDE00"));
    }

    @Test
    public void activationErrorsHaveTheirDescriptions() {
        assertEquals("Unable to connect. Try again", ActivationDelegationErrorUtils.getErrorDescription(502));
        // Code 507 maps to an empty string, which is distinct from the "Unspecified error"
        // fallback that code 999 gets.
        assertEquals("", ActivationDelegationErrorUtils.getErrorDescription(507));
        assertEquals("Unspecified error", ActivationDelegationErrorUtils.getErrorDescription(999));
    }
}
