/*
 * Provides Unicode-aware string helpers that first convert text to NFC composed form and then
 * count or change case one code point at a time. customLengthFunction and toTitleCase share one
 * grouping rule: a nonspacing mark, a combining spacing mark, a control or an other symbol joins
 * the group of the code point before it, and any other code point starts a new group.
 */
package com.solmetro.gd.utils;

import java.text.Normalizer;

public class StringUtils
{
    
    /**
     * Composes decomposed sequences, e.g. 'e' followed by U+0301 becomes U+00E9, so the counting
     * below sees one code point; a null argument makes Normalizer throw NullPointerException.
     */
    public static String normalize(String strText)
    {
        return  Normalizer.normalize(strText, Normalizer.Form.NFC);
    }
    
    /**
     * Counts groups rather than chars; e.g. 'x', U+0301, 'y' has no precomposed form, so 'x' and
     * the mark form one group and 'y' a second, giving 2.
     */
    public static int customLengthFunction(String strText)
    {
        strText = StringUtils.normalize(strText);
        int ilength = 0;
        StringBuilder output = new StringBuilder();
        // Stepping by charCount moves past both halves of a surrogate pair, so a supplementary
        // code point is read once.
        for (int j = 0; j < strText.length(); j += Character.charCount(strText.codePointAt(j)))
        {
            int n = strText.codePointAt(j);
            int type = Character.getType(n);
            // The first code point always opens a group, even a mark, because nothing precedes it.
            if (output.length() > 0)
            {
                // marks, controls and other symbols stay with the preceding character
                switch (type)
                {
                    case Character.NON_SPACING_MARK:
                    case Character.COMBINING_SPACING_MARK:
                    case Character.CONTROL:
                    case Character.OTHER_SYMBOL:
                        {
                            break;
                        }
                    default:
                        {
                            ilength++;
                            output.delete(0, output.length());
                            break;
                        }
                }
            }
            output.appendCodePoint(n);
        }
        // The last group is never closed inside the loop, so it is counted here; an empty string
        // leaves the buffer empty and returns 0.
        if (output.length() > 0)
        {
            ilength++;
        }
        return ilength;
    }
    
    /**
     * String.toUpperCase() applies the JVM default locale, so results can vary between locales.
     */
    public static String toUpperCase(String s)
    {
        return StringUtils.normalize(s).toUpperCase();
    }
    
    public static String toLowerCase(String s)
    {
        return StringUtils.normalize(s).toLowerCase();
    }
    
    /**
     * Each group is written out when the next base code point arrives; e.g. "hELLO wORLD" yields
     * "Hello World".
     */
    public static String toTitleCase(String s)
    {
        s = StringUtils.normalize(s);
        String output = "";
        StringBuilder word = new StringBuilder();
        boolean first = true;
        for (int j = 0; j < s.length(); j += Character.charCount(s.codePointAt(j)))
        {
            int n = s.codePointAt(j);
            int type = Character.getType(n);
            if (word.length() > 0)
            {
                // marks, controls and other symbols stay with the preceding character
                switch (type)
                {
                    case Character.NON_SPACING_MARK:
                    case Character.COMBINING_SPACING_MARK:
                    case Character.CONTROL:
                    case Character.OTHER_SYMBOL:
                        {
                            break;
                        }
                    default:
                        {
                            if (first)
                            {
                                // A lone code point uses Character.toTitleCase, which differs from
                                // uppercase for digraphs such as U+01C6 becoming U+01C5; a group
                                // with marks is uppercased whole.
                                if (1 == word.length())
                                {
                                    for (char c : Character.toChars(Character.toTitleCase(word.codePointAt(0))))
                                    {
                                        output += c;
                                    }
                                }
                                else
                                {
                                    output += word.toString().toUpperCase();
                                }
                                first = false;
                            }
                            else
                            {
                                output += word.toString().toLowerCase();
                            }
                            // A group starting with a space character sets first again, so the
                            // word after it is capitalized.
                            if (Character.isSpaceChar(word.codePointAt(0)))
                            {
                                first = true;
                            }
                            word.delete(0, word.length());
                            break;
                        }
                }
            }
            word.appendCodePoint(n);
        }
        // The trailing group is never written out inside the loop, so the same capitalization rule
        // is applied to it here.
        if (word.length() > 0)
        {
            if (first)
            {
                if (1 == word.length())
                {
                    output += Character.toTitleCase(word.charAt(0));
                }
                else
                {
                    output += word.toString().toUpperCase();
                }
            }
            else
            {
                output += word.toString().toLowerCase();
            }
        }
        return output;
    }
}
