/*
 * Tests the managed text widgets' context-menu actions in the started app. By default, cut and
 * copy keep text off the system clipboard, yet it still pastes into another managed widget. After
 * Settings.use turns copyPasteOn off, copies reach the system clipboard. The file also checks that
 * a turned-off edit action does nothing and that GDWebView consumes long clicks.
 */
package com.solmetro.gd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.solmetro.gd.cordova.Settings;
import com.solmetro.gd.cordova.example.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The managed text widgets' edit actions, and GDWebView's long clicks. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @After
    public void resetSettings() {
        // Settings.use changes the configuration for the whole process, so it is reset after each
        // test to give the next one the default.
        Settings.reset();
    }

    private static void select(TextView view, int start, int end) {
        view.requestFocus();
        // The casts rely on the widgets' text being Spannable, which holds for editable text and
        // for a TextView given a SPANNABLE buffer.
        android.text.Selection.setSelection((android.text.Spannable) view.getText(), start, end);
    }

    private static ClipboardManager systemClipboard(App app) {
        return (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void cutAndPasteGoThroughTheManagedClipboard() throws Exception {
        App app = App.start();
        GDEditText source = new GDEditText(app.activity);
        app.activity.setContentView(source);
        source.setText("hello world");
        select(source, 6, 11);
        assertTrue(source.onTextContextMenuItem(android.R.id.cut));
        assertEquals("hello ", source.getText().toString());
        // The cut removed "world" from the view, but the system clipboard is still empty.
        assertNull(systemClipboard(app).getPrimaryClip());

        GDEditText target = new GDEditText(app.activity);
        // The target replaces the source as the content view, so the later paste cannot come from
        // the source view itself.
        app.activity.setContentView(target);
        target.setText("sayit");
        // A collapsed selection at offset 3 puts the cursor between "say" and "it". The expected
        // text has a space added on each side of the pasted "world".
        select(target, 3, 3);
        assertTrue(target.onTextContextMenuItem(android.R.id.paste));
        assertEquals("say world it", target.getText().toString());
    }

    @Test
    public void withDataProtectionOffTheSystemClipboardIsUsed() throws Exception {
        // The setting is applied before App.start, so the app starts with data protection for copy
        // and paste turned off.
        Settings.use("{'config': {'copyPasteOn': false}}");
        App app = App.start();
        GDTextView view = new GDTextView(app.activity);
        // A SPANNABLE buffer lets selectAll set a selection on this non-editable view.
        view.setText("plain text", TextView.BufferType.SPANNABLE);
        assertTrue(view.onTextContextMenuItem(android.R.id.selectAll));
        assertTrue(view.onTextContextMenuItem(android.R.id.copy));
        assertEquals("plain text", systemClipboard(app).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void autoCompleteViewCopiesItsSelection() throws Exception {
        App app = App.start();
        GDAutoCompleteTextView view = new GDAutoCompleteTextView(app.activity);
        app.activity.setContentView(view);
        view.setText("one two");
        select(view, 0, 3);
        assertTrue(view.onTextContextMenuItem(android.R.id.copy));
        GDEditText target = new GDEditText(app.activity);
        app.activity.setContentView(target);
        assertTrue(target.onTextContextMenuItem(android.R.id.paste));
        assertEquals("one", target.getText().toString());
        // Undo is not performed and reports false.
        assertFalse(view.onTextContextMenuItem(android.R.id.undo));
    }

    @Test
    public void turnedOffActionIsNotPerformed() throws Exception {
        App app = App.start();
        GDEditText view = new GDEditText(app.activity);
        view.setText("keep");
        view.setEditActionEnabled(EditAction.CUT, false);
        // With CUT turned off, the action reports false and the text stays as it was.
        assertFalse(view.onTextContextMenuItem(android.R.id.cut));
        assertEquals("keep", view.getText().toString());
        view.setEditActionEnabled(EditAction.CUT, true);
        // The view has neither focus nor a selection, and once CUT is turned back on the cut
        // removes the whole text.
        assertTrue(view.onTextContextMenuItem(android.R.id.cut));
        assertEquals("", view.getText().toString());
    }

    @Test
    public void webViewSwallowsLongClicksOnceInflated() throws Exception {
        GDWebView view = new GDWebView(App.start().activity);
        // The view is built in code, so onFinishInflate is called by hand to run its
        // inflation-time setup.
        view.onFinishInflate();
        assertFalse(view.isLongClickable());
        // The long-click listener returns true, consuming the long click.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
    }
}
