/*
 * Tests a GDSearchView placed as an activity's content in the started app. Its inner views are
 * reached by their framework "android" id names, since the platform search view builds them. The
 * checks cover the replacement query field and its attributes, the drop-down width, how text
 * changes and submissions reach the listener, copy and paste, and the stepwise close behaviour.
 */
package com.solmetro.gd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import com.solmetro.gd.cordova.example.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GDSearchView in the started app: its managed query field, submit, copy and paste, clear and close. */
@RunWith(RobolectricTestRunner.class)
public class GDSearchViewTest {

    private static View child(View view, String name) {
        // The inner views of the platform search view have no public id constants, so each id is
        // looked up by name in the "android" package at run time.
        return view.findViewById(view.getResources().getIdentifier(name, "id", "android"));
    }

    private static GDAutoCompleteTextView field(GDSearchView view) {
        // The cast succeeds only because the query field has been replaced by the managed
        // GDAutoCompleteTextView.
        return (GDAutoCompleteTextView) child(view, "search_src_text");
    }

    private static GDSearchView openSearch(App app) {
        GDSearchView view = new GDSearchView(app.activity);
        app.activity.setContentView(view);
        // Expanding the view shows the edit frame and the query field, which a new view keeps
        // hidden while iconified.
        view.setIconified(false);
        return view;
    }

    @Test
    public void layoutGetsTheManagedQueryField() throws Exception {
        App app = App.start();
        GDSearchView view = new GDSearchView(app.activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.imeOptions, "actionSearch").addAttribute(android.R.attr.inputType, "textUri").build());
        app.activity.setContentView(view);
        // The replacement field must sit in the search plate, where the platform's own field would
        // be.
        assertEquals(child(view, "search_plate"), field(view).getParent());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, field(view).getImeOptions());
        // The XML value "textUri" becomes the text class with the URI variation on the replacement
        // field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, field(view).getInputType());
        assertTrue(view.isIconified());
        assertEquals(View.VISIBLE, child(view, "search_button").getVisibility());
        assertEquals(View.GONE, child(view, "search_edit_frame").getVisibility());
        view.setQuery("maps", false);
        assertEquals("maps", field(view).getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dropDownReachesUnderTheSearchIconOnADenseScreen() throws Exception {
        GDSearchView view = openSearch(App.start());
        // The idle lets layout run, so the anchor has a measured width.
        shadowOf(Looper.getMainLooper()).idle();
        View anchor = view.findViewById(field(view).getDropDownAnchor());
        Rect padding = new Rect();
        field(view).getDropDownBackground().getPadding(padding);
        // (32 + 8) scaled by the xhdpi factor of 2 gives 80 px. The expected width is the anchor
        // width plus the background's left and right padding plus 80, minus the plate's left
        // padding.
        int iconOffset = (32 + 8) * 2;
        assertEquals(anchor.getWidth() + padding.left + padding.right + iconOffset
                - child(view, "search_plate").getPaddingLeft(), field(view).getDropDownWidth());
    }

    @Test
    public void typedQueryIsSubmittedToTheListener() throws Exception {
        GDSearchView view = openSearch(App.start());
        List<String> calls = new ArrayList<>();
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return calls.add("submit " + query);
            }

            public boolean onQueryTextChange(String text) {
                return calls.add("change " + text);
            }
        });
        // A blank query fires a change but is not submitted: the expected list has "change  " and
        // no matching submit.
        field(view).setText(" ");
        field(view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field(view).setText("coffee");
        field(view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Enabling the submit button shows the go button. Clicking it submits the current "coffee"
        // again, which is why the submit appears twice.
        view.setSubmitButtonEnabled(true);
        assertEquals(View.VISIBLE, child(view, "search_go_btn").getVisibility());
        assertTrue(child(view, "search_go_btn").performClick());
        assertEquals(List.of("change  ", "change coffee", "submit coffee", "submit coffee"), calls);
    }

    @Test
    public void copyAndPasteInTheQueryGoThroughTheManagedClipboard() throws Exception {
        App app = App.start();
        GDAutoCompleteTextView field = field(openSearch(app));
        field.setText("hello world");
        // Offsets 6 to 11 select "world".
        Selection.setSelection(field.getText(), 6, 11);
        assertTrue(field.onTextContextMenuItem(android.R.id.copy));
        // The copy is reported as handled, yet the system clipboard stays empty. The later paste
        // still yields "world", so the copied text is held outside the system clipboard.
        assertNull(((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
        field.setText("");
        assertTrue(field.onTextContextMenuItem(android.R.id.paste));
        assertEquals("world", field.getText().toString());
    }

    @Test
    public void closeClearsTheQueryThenCollapsesUnlessTheListenerKeepsItOpen() throws Exception {
        GDSearchView view = openSearch(App.start());
        // The close listener consumes one answer per call, true then false. True keeps the view
        // open and false lets it collapse, so the list shows how many times the listener ran.
        List<Boolean> answers = new ArrayList<>(List.of(true, false));
        view.setOnCloseListener(() -> answers.remove(0));
        view.setQuery("abc", false);
        View close = child(view, "search_close_btn");
        // While the query has text, the first close click only clears it, and the listener is not
        // called (both answers remain).
        assertTrue(close.performClick());
        assertEquals("", view.getQuery().toString());
        assertEquals(2, answers.size());
        // With an empty query the listener runs and returns true, so the view stays expanded.
        assertTrue(close.performClick());
        assertFalse(view.isIconified());
        // The listener now returns false, so the view collapses, hiding the edit frame.
        assertTrue(close.performClick());
        assertTrue(view.isIconified());
        assertTrue(answers.isEmpty());
        assertEquals(View.GONE, child(view, "search_edit_frame").getVisibility());
    }
}
