/*
 * Implements cut, copy, paste and select-all for a TextView's context menu, moving text through
 * the clipboard handler from ClipboardProvider and editing the view's text directly.
 * performContextMenuAction works out the range to act on and checks the action against a set of
 * enabled actions, which starts with every EditAction value. It then dispatches to helpers that
 * read the selection from the view's transformed text, strip suggestion spans, and edit the view's
 * Editable in place. Paste first fixes up spacing around the insertion point through
 * prepareInsertion, which returns the shifted range packed into one long. Several helpers reach
 * private TextView members by reflection and carry on quietly when those members are absent.
 */
package com.solmetro.gd.widget;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuggestionSpan;
import android.view.ActionMode;
import android.widget.TextView;

import com.solmetro.gd.ndkproxy.clipboard.ClipboardHandler;
import com.solmetro.gd.ndkproxy.clipboard.ClipboardProvider;
import com.solmetro.gd.ndkproxy.clipboard.GDClipData;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is necessary to prevent code duplication in GDEditText and GDTextView.
 */
final class EditActionHelper
{
    /**
     * Cut, paste and select-all cast this view's text to Editable or Spannable, so they need the
     * view to hold such text.
     */
    private final TextView textView;
    private final Context context;
    private final ClipboardHandler clipboard;
    /**
     * Membership alone decides whether a menu id is handled; a disabled action falls through to
     * return false.
     */
    private final Set<EditAction> enabledActions;

    public EditActionHelper(final TextView textView)
    {
        this.textView = textView;
        this.context = textView.getContext();
        this.clipboard = ClipboardProvider.getInstance().getClipboard();
        this.enabledActions = new HashSet<EditAction>();
        this.enabledActions.addAll(Arrays.asList(EditAction.values()));
    }

    /**
     * Returns true only for the select-all, cut, copy and paste ids whose action is enabled; any
     * other id, or a disabled action, returns false without doing anything.
     */
    public final boolean performContextMenuAction(int id)
    {
        // An unfocused view acts on its whole text, so copy on an unfocused view holding "hello"
        // copies all five characters.
        int selectionStart = 0;
        int selectionEnd = textView.getText().length();

        if (textView.isFocused()) {
            final int selStart = textView.getSelectionStart();
            final int selEnd = textView.getSelectionEnd();

            // The two ends may come back reversed when a selection is dragged backwards, and as -1
            // when there is no selection; min and max order them and the clamp keeps both at 0 or
            // more, so start 7 and end 3 give the range 3..7.
            selectionStart = Math.max(0, Math.min(selStart, selEnd));
            selectionEnd = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id) {
        case android.R.id.selectAll:
            if (enabledActions.contains(EditAction.SELECT_ALL)) {
                selectAll();
                return true;
            }
            break;
        case android.R.id.cut:
            if (enabledActions.contains(EditAction.CUT)) {
                // Copying comes before deleting because getSelectedText reads the live transformed
                // text; deleting first would copy the characters that moved into the range.
                copyToClipboard(getSelectedText(selectionStart, selectionEnd));
                deleteRange(selectionStart, selectionEnd);
                hideSelectionActionMode();
                return true;
            }
            break;
        case android.R.id.copy:
            if (enabledActions.contains(EditAction.COPY)) {
                copyToClipboard(getSelectedText(selectionStart, selectionEnd));
                hideSelectionActionMode();
                return true;
            }
            break;
        case android.R.id.paste:
            if (enabledActions.contains(EditAction.PASTE)) {
                // pasteFromClipboard hides the selection action mode itself, and only when the
                // clipboard holds a clip.
                pasteFromClipboard(selectionStart, selectionEnd);
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * Adding an action that is already enabled, or removing one that is not, leaves the set
     * unchanged.
     */
    public final void setActionEnabled(EditAction action, boolean enabled)
    {
        if (enabled) {
            enabledActions.add(action);
        } else {
            enabledActions.remove(action);
        }
    }

    /**
     * Uses the appropriate clipboard variation depending on if GDClipboard (manaaged) or compatible with
     * regular Android clipboard
     */
    private void copyToClipboard(final CharSequence text)
    {
        final ClipData clip;
        // A managed clipboard gets GDClipData; any other gets a plain-text ClipData with an empty
        // label.
        if (clipboard.isManaged()) {
            clip = GDClipData.fromText(text);
        } else {
            clip = ClipData.newPlainText("", text);
        }
        clipboard.setPrimaryClip(clip);
    }

    private boolean selectAll()
    {
        final CharSequence text = textView.getText();
        final int length = text.length();
        // Selects 0..length; the result is true only when there was text to select.
        Selection.setSelection((Spannable) text, 0, length);
        return length > 0;
    }

    private CharSequence getSelectedText(int selectionStart, int selectionEnd)
    {
        // Reads from the transformed text rather than getText, then drops suggestion spans so
        // spelling suggestions are not carried into the clip.
        return stripSuggestionSpans(getTransformedText().subSequence(selectionStart, selectionEnd));
    }

    /**
     * Removes suggestion spans, copying the text into a SpannableString first if it is not spannable.
     */
    private static CharSequence stripSuggestionSpans(CharSequence text)
    {
        // Text with no spans is returned as it is; a Spannable has its spans removed in place, and
        // a Spanned that is not Spannable is first copied into a SpannableString whose spans can
        // be removed.
        if (text instanceof Spanned) {
            Spannable spannable;
            if (text instanceof Spannable) {
                spannable = (Spannable) text;
            } else {
                spannable = new SpannableString(text);
                text = spannable;
            }
            SuggestionSpan[] spans = spannable.getSpans(0, text.length(), SuggestionSpan.class);
            for (int i = 0; i < spans.length; i++) {
                spannable.removeSpan(spans[i]);
            }
        }
        return text;
    }

    /**
     * Pastes the clipboard items into the text, the first replacing the selection and the rest
     * each on a new line after it.
     */
    private void pasteFromClipboard(int selectionStart, int selectionEnd)
    {
        // With no primary clip nothing is inserted and the action mode stays open.
        final ClipData clip = clipboard.getPrimaryClip();
        if (clip != null) {
            boolean didFirst = false;
            for (int i = 0; i < clip.getItemCount(); i++) {
                // coerceToText turns each item into text; items for which it returns null are
                // skipped, so the first non-null item is the one that replaces the selection.
                CharSequence paste = clip.getItemAt(i).coerceToText(context);
                if (paste != null) {
                    if (!didFirst) {
                        // prepareInsertion may add or remove a space before the range, so the
                        // start and end it returns replace the original ones.
                        long minMax = prepareInsertion(selectionStart, selectionEnd, paste);
                        selectionStart = unpackStart(minMax);
                        selectionEnd = unpackEnd(minMax);
                        // Puts the caret at the end of the range just before replacing it; each
                        // later item goes on a new line at whatever the selection end is at that
                        // point.
                        Selection.setSelection((Spannable) textView.getText(), selectionEnd);
                        ((Editable) textView.getText()).replace(selectionStart, selectionEnd, paste);
                        didFirst = true;
                    } else {
                        ((Editable) textView.getText()).insert(textView.getSelectionEnd(), "\n");
                        ((Editable) textView.getText()).insert(textView.getSelectionEnd(), paste);
                    }
                }
            }
            // Runs once, after every item has been inserted.
            hideSelectionActionMode();
        }
    }

    /**
     * Finishes the text view's selection action mode, if one is running.
     */
    private void hideSelectionActionMode()
    {
        try {
            // A missing field switches to the editor fallback, while an access failure is ignored.
            final Field f = TextView.class.getDeclaredField("mSelectionActionMode");
            f.setAccessible(true);
            final Object mSelectionActionMode = f.get(textView);

            // instanceof already rules out null, so a null field finishes nothing.
            if (mSelectionActionMode != null && mSelectionActionMode instanceof ActionMode) {
                final ActionMode actionMode = (ActionMode) mSelectionActionMode;
                actionMode.finish();
            }
        }
        catch (NoSuchFieldException e) {
            stopSelectionActionModeFallback();
        }
        catch (IllegalAccessException e) {
            // Do nothing, we're pretty much done anyways.
        }
    }

    /**
     * Used when TextView has no mSelectionActionMode field: stops the selection action mode through its editor.
     */
    private void stopSelectionActionModeFallback()
    {
        try {
            final Field f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object mEditor = f.get(textView);
            // Any failure here, such as a null editor or a missing method, is swallowed.
            mEditor.getClass().getDeclaredMethod("stopSelectionActionMode").invoke(mEditor);
        } catch (Exception e) {
            // The fallback failed, this is last place we can try if action mode is not being hidden
        }
    }

    /**
     * Reads the text view's transformed text through reflection; empty if it cannot be read.
     */
    private CharSequence getTransformedText()
    {
        try {
            // Any failure to read the field yields an empty string.
            final Field f = TextView.class.getDeclaredField("mTransformed");
            f.setAccessible(true);
            return (CharSequence) f.get(textView);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Adds or removes spaces around the insertion point so the pasted text is separated by exactly one space.
     */
    private long prepareInsertion(int selectionStart, int selectionEnd, final CharSequence text)
    {
        // Delta is measured from the real change in length instead of being assumed to be one.
        int delta;
        if (text.length() > 0) {
            if (selectionStart > 0) {
                final char before = getTransformedText().charAt(selectionStart - 1);
                final char first = text.charAt(0);

                // isSpaceChar is true for Unicode space separators but not for line breaks, so the
                // extra '\n' tests in the next branch keep a space from being added beside a
                // newline. Two spaces meeting collapse to one, for example caret 2 in "a b" with "
                // c" pasted deletes index 1 and moves the range to 1..1.
                if (Character.isSpaceChar(before) && Character.isSpaceChar(first)) {
                    int oldLength = textView.getText().length();
                    deleteRange(selectionStart - 1, selectionStart);
                    delta = textView.getText().length() - oldLength;
                    selectionStart += delta;
                    selectionEnd += delta;
                }
                else if (!Character.isSpaceChar(before) && before != '\n' &&
                        !Character.isSpaceChar(first) && first != '\n') {
                    // For example, with text "ab", the caret at 2 and "cd" pasted, "b" and "c" are
                    // both non-space, so a space goes in at 2 and the range becomes 3..3, giving
                    // "ab cd".
                    int oldLength = textView.getText().length();
                    replaceRange(selectionStart, selectionStart, " ");
                    delta = textView.getText().length() - oldLength;
                    selectionStart += delta;
                    selectionEnd += delta;
                }
            }

            // On the trailing side, the space is added or removed at or after selectionEnd, so the
            // range returned to the caller does not move.
            if (selectionEnd < textView.getText().length()) {
                final char last = text.charAt(text.length() - 1);
                final char after = getTransformedText().charAt(selectionEnd);

                if (Character.isSpaceChar(last) && Character.isSpaceChar(after)) {
                    deleteRange(selectionEnd, selectionEnd + 1);
                }
                else if (!Character.isSpaceChar(last) && last != '\n' &&
                        !Character.isSpaceChar(after) && after != '\n') {
                    replaceRange(selectionEnd, selectionEnd, " ");
                }
            }
        }

        // We return the range of text that should be replaced.
        return packRange(selectionStart, selectionEnd);
    }

    /**
     * Deletes the given range of the text.
     */
    private void deleteRange(int start, int end)
    {
        ((Editable) textView.getText()).delete(start, end);
    }

    /**
     * Replaces the given range of the text.
     */
    private void replaceRange(int start, int end, CharSequence text)
    {
        ((Editable) textView.getText()).replace(start, end, text);
    }

    /**
     * Puts start in the high 32 bits and end in the low 32, so start 3 and end 5 unpack back to 3
     * and 5. Both must be non-negative, as the selection indices here are, since a negative end
     * would be sign-extended over the high half.
     */
    private static long packRange(int start, int end)
    {
        return ((long) start) << 32 | end;
    }

    private static int unpackStart(final long range)
    {
        // The unsigned shift brings the high half down without any sign bits from the low half.
        return (int) (range >>> 32);
    }

    private static int unpackEnd(final long range)
    {
        // The mask keeps only the low 32 bits, which hold end.
        return (int) (range & 0xFFFFFFFFL);
    }
}
