/*
 * Swaps the query field inside a framework SearchView for a SearchAutoComplete subclass and then
 * re-creates, on that new field, the behaviour SearchView had wired to its own field. The parent's
 * private state is read and written by name through the Reflection helper. That state includes the
 * iconified flags, adapter, listeners, user query, buttons and runnables, so this class and the
 * inherited code keep working on the same fields. Input on the new field goes through the listener
 * fields declared below into onQueryTextChanged, submitQuery, launchSuggestionAt and the click
 * handlers, which call the parent's private launchQuerySearch and launchSuggestion. Each
 * reflective helper logs through GDLog on a lookup failure and returns null, false or 0, which
 * callers treat as absent. The new field exists only after the super constructor returns, which is
 * why several overrides check it for null.
 */
package com.solmetro.gd.widget;

import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.utils.Reflection;

import java.util.WeakHashMap;

/**
 * A {@link SearchView} whose query field is replaced by a {@link GDAutoCompleteTextView}.
 */
public class GDSearchView extends SearchView {
    /**
     * Prefix for every message written by the four log helpers at the end of the class.
     */
    private final static String TAG = GDSearchView.class.getSimpleName();

    /**
     * Stays null while SearchView's constructor runs and calls the overrides below. setImeOptions,
     * setInputType, updateIconifiedViews and updateHint check for that and do nothing (or defer to
     * super) until it is set.
     */
    private final SearchAutoComplete searchAutoComplete;
    /**
     * Posted by scheduleFocusUpdate and removed again in onDetachedFromWindow, so a focus refresh
     * queued before detach does not run afterwards.
     */
    private final Runnable focusUpdateRunnable = new Runnable() {
        public void run() {
            updateFocusedState();
        }
    };

    /**
     * Highlighting a row, for example with the D-pad, rewrites the query text through
     * onSuggestionSelected, unless the suggestion listener consumes the selection.
     */
    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            onSuggestionSelected(position);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * One listener serves the four parent buttons and the field itself. The target is matched by
     * identity against the button views, which are read from the parent's fields on each click.
     * Clicking the field re-runs AutoCompleteTextView's before/after text hooks, so filtering and
     * the drop-down are re-evaluated for the current text.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == getSearchButton()) {
                onSearchClicked();
            } else if (v == getCloseButton()) {
                onCloseClicked();
            } else if (v == getSubmitButton()) {
                submitQuery();
            } else if (v == getVoiceButton()) {
                callOnVoiceClicked();
            } else if (v == searchAutoComplete) {
                notifyTextChanged();
            }
        }
    };

    /**
     * Every editor action, whatever its actionId, submits the query. Returning true stops the
     * default editor action handling.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
            submitQuery();
            return true;
        }
    };

    /**
     * A tap on a row launches it with KEYCODE_UNKNOWN and no action message, the same values a
     * plain launch uses elsewhere.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            launchSuggestionAt(position, KeyEvent.KEYCODE_UNKNOWN, null);
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        // The query is handled in onTextChanged, so listeners see the new text before
        // afterTextChanged runs; s is the full changed text.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChanged(s);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns false, so the key is not consumed, when no searchable is set. While the drop-down is
     * showing with a row selected, keys are handed to handleSuggestionKey.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (getSearchable() == null) {
                return false;
            }
            if (searchAutoComplete.isPopupShowing() && searchAutoComplete.getListSelection() != AdapterView.INVALID_POSITION) {
                return handleSuggestionKey(keyCode, event);
            }

            // Only a query with non-whitespace text and no modifier keys pressed reaches the
            // launch paths. Enter launches on key up; configured action keys launch on key down.
            if (!searchAutoComplete.isQueryEmpty() && event.hasNoModifiers()) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Cancels any pending long press on the field before the search is launched
                    // from the Enter release.
                    v.cancelLongPress();

                    launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null, searchAutoComplete.getText().toString());
                    return true;
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // findActionKey yields null both when no action key is configured for this key
                    // code and when the reflective lookup fails; either way the key falls through
                    // to return false.
                    Object actionKey = findActionKey(getSearchable(), keyCode);
                    if (actionKey != null && getQueryActionMsg(actionKey) != null) {
                        launchQuerySearch(keyCode, getQueryActionMsg(actionKey), searchAutoComplete.getText().toString());

                        return true;
                    }
                }


            }
            return false;
        }
    };

    public GDSearchView(Context context) {
        // The super constructor builds the framework view tree first; the new field is then
        // created and given its owner before replaceQueryView wires it in.
        super(context);

        searchAutoComplete = new SearchAutoComplete(context);
        searchAutoComplete.attachOwner(this);

        replaceQueryView();
    }

    public GDSearchView(Context context, AttributeSet attrs) {
        // Same order as the single-argument constructor, but the XML attributes are passed to both
        // the parent and the new field.
        super(context, attrs);
        searchAutoComplete = new SearchAutoComplete(context, attrs);
        searchAutoComplete.attachOwner(this);

        replaceQueryView();
    }

    /**
     * Inserts the new field at the same child index of the same parent that held the old one, so
     * its layout position is kept. If the old field cannot be read, nothing is replaced and the
     * framework field stays in use.
     */
    private void replaceQueryView() {
        AutoCompleteTextView queryTextView = getQueryTextView();

        if (queryTextView == null) {
            return;
        }

        queryTextView.setVisibility(View.GONE);

        ViewGroup parentView = (ViewGroup) queryTextView.getParent();

        int childIndex = parentView.indexOfChild(queryTextView);
        parentView.removeView(queryTextView);
        super.removeView(queryTextView);

        // Copying runs before addView, so the layout params taken from the old field apply when
        // the new one is inserted.
        copyViewAttributes(queryTextView, searchAutoComplete);
        parentView.addView(searchAutoComplete, childIndex);

        // Repeats the visibility and hint updates now that the field exists; the calls made during
        // the super constructor returned early because the field was still null.
        updateIconifiedViews(isIconifiedByDefault());
        updateHint();
    }

    /**
     * Besides copying attributes, this method installs every listener on the new field and the
     * parent's buttons. Reusing the old field's id lets the parent's id-based lookups and the
     * drop-down anchor still resolve. The old field's focus-change listener is moved over as well.
     */
    private void copyViewAttributes(AutoCompleteTextView queryTextView, SearchAutoComplete searchAutoComplete) {

        searchAutoComplete.setId(queryTextView.getId());
        searchAutoComplete.setOnFocusChangeListener(queryTextView.getOnFocusChangeListener());

        ViewGroup.LayoutParams layoutParams = queryTextView.getLayoutParams();
        searchAutoComplete.setLayoutParams(layoutParams);
        searchAutoComplete.setPadding(queryTextView.getPaddingLeft(), queryTextView.getPaddingTop(), queryTextView.getPaddingRight(), queryTextView.getPaddingBottom());

        // Forced to single line rather than copied from the old field.
        searchAutoComplete.setSingleLine(true);
        searchAutoComplete.setEllipsize(queryTextView.getEllipsize());
        searchAutoComplete.setInputType(queryTextView.getInputType());
        searchAutoComplete.setImeOptions(queryTextView.getImeOptions());
        searchAutoComplete.setDropDownHeight(queryTextView.getDropDownHeight());
        searchAutoComplete.setDropDownAnchor(queryTextView.getDropDownAnchor());
        searchAutoComplete.setDropDownVerticalOffset(queryTextView.getDropDownVerticalOffset());
        searchAutoComplete.setDropDownHorizontalOffset(queryTextView.getDropDownHorizontalOffset());
        searchAutoComplete.setContentDescription(queryTextView.getContentDescription());

        // The field draws no background of its own.
        searchAutoComplete.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Goes through the override below, which returns early when the flag already holds true
        // and otherwise refreshes the views and hint.
        setIconifiedByDefault(true);

        // Each button getter returns null when its field lookup fails, so each one is checked. The
        // shared clickListener takes the place of the parent's own listener on each button found.
        if (getSearchButton() != null) {
            getSearchButton().setOnClickListener(clickListener);
        }
        if (getCloseButton() != null) {
            getCloseButton().setOnClickListener(clickListener);

        }

        if (getSubmitButton() != null) {
            getSubmitButton().setOnClickListener(clickListener);

        }

        if (getVoiceButton() != null) {
            getVoiceButton().setOnClickListener(clickListener);
        }

        searchAutoComplete.setOnClickListener(clickListener);
        // Hardware key handling for the query and for selected suggestions runs through
        // keyListener.
        searchAutoComplete.setOnKeyListener(keyListener);

        searchAutoComplete.setOnItemClickListener(itemClickListener);
        searchAutoComplete.addTextChangedListener(textWatcher);
        searchAutoComplete.setOnEditorActionListener(editorActionListener);
        searchAutoComplete.setOnItemSelectedListener(itemSelectedListener);

        // The anchor is found by the id returned from getDropDownAnchor. Each layout change of the
        // anchor recomputes the drop-down offset and width in updateDropDownLayout.
        View dropDownAnchor = getAnchorView();
        if (dropDownAnchor != null) {
            dropDownAnchor.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateDropDownLayout();
                }
            });
        }
    }

    @Override
    public void setSearchableInfo(SearchableInfo searchable) {
        // super stores the SearchableInfo in mSearchable. Suggestions and hint are then rebuilt
        // for the new field, which the parent's own setup does not reach.
        super.setSearchableInfo(searchable);
        if (searchable != null) {
            setupSuggestions();
            updateHint();
        }

        // Voice availability is recomputed and written back into the parent's flag. When the
        // button is enabled, the field also gets the private IME option string.
        setVoiceButtonEnabled(isVoiceSearchAvailable());
        if (isVoiceButtonEnabled()) {
            searchAutoComplete.setPrivateImeOptions("nm");
        }

        // Re-applied with the current iconified state, because the voice and submit buttons may
        // have changed.
        updateIconifiedViews(isIconified());
    }

    @Override
    public void setImeOptions(int imeOptions) {
        // IME and input type live on the replacement field; the original field is detached, so
        // setting them there would have no effect.
        // From SearchView's constructor they go to the framework field, which copyViewAttributes copies.
        if (searchAutoComplete == null) { super.setImeOptions(imeOptions); return; }
        searchAutoComplete.setImeOptions(imeOptions);
    }

    @Override
    public int getImeOptions() {
        // Reads the options from the new field, which holds them after construction.
        return searchAutoComplete.getImeOptions();

    }

    @Override
    public void setInputType(int inputType) {
        if (searchAutoComplete == null) { super.setInputType(inputType); return; }
        searchAutoComplete.setInputType(inputType);
    }

    @Override
    public int getInputType() {
        // Reads from the new field, matching setInputType.
        return searchAutoComplete.getInputType();

    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // mClearingFocus is true only while clearFocus below is running, so focus cannot be taken
        // back in the middle of clearing it.
        if (isClearingFocus()) {
            return false;
        }
        if (!isFocusable()) {
            return false;
        }
        // When expanded, focus goes straight to the query field, and a successful request
        // re-applies the expanded layout. When iconified, normal ViewGroup focus search runs
        // through super.
        if (!isIconified()) {
            boolean result = searchAutoComplete.requestFocus(direction, previouslyFocusedRect);
            if (result) {
                updateIconifiedViews(false);
            }
            return result;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }

    @Override
    public void clearFocus() {
        // The flag makes requestFocus refuse during the steps below. The IME is hidden before the
        // field loses focus. super.clearFocus is not called.
        setClearingFocus(true);
        updateImeVisibility(false);
        searchAutoComplete.clearFocus();
        setClearingFocus(false);
    }

    @Override
    public CharSequence getQuery() {
        // Returns the field's live Editable, not a copy, so later typing changes the returned
        // object.
        return searchAutoComplete.getText();
    }

    @Override
    public void setQuery(CharSequence query, boolean submit) {
        // For example, setQuery("abc", true) sets the text, moves the cursor to 3, stores "abc" as
        // mUserQuery and submits. A null query sets the text but skips the cursor and mUserQuery;
        // an empty query is never submitted.
        searchAutoComplete.setText(query);
        if (query != null) {
            searchAutoComplete.setSelection(searchAutoComplete.length());
            setUserQuery(query);
        }

        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery();
        }
    }

    @Override
    public void setQueryHint(CharSequence hint) {
        // Refreshes the hint after super stores it, so the icon span is applied to the new field.
        super.setQueryHint(hint);
        updateHint();
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        // Stored in the parent's field so its inherited code sees the same adapter, then attached
        // to the new field that actually shows it.
        setSuggestionsAdapterField(adapter);

        searchAutoComplete.setAdapter(adapter);
    }

    @Override
    public void setSubmitButtonEnabled(boolean enabled) {
        // Writes the parent's flag directly, then refreshes the button visibility for the current
        // state.
        setSubmitButtonEnabledField(enabled);
        updateIconifiedViews(isIconified());
    }

    @Override
    public void setIconifiedByDefault(boolean iconified) {
        // No-op when the value is unchanged. Otherwise the views are laid out as iconified exactly
        // when the new default is true.
        if (isIconifiedByDefault() == iconified) return;

        setIconifiedByDefaultField(iconified);
        updateIconifiedViews(iconified);
        updateHint();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending focus refresh, then queues the parent's cursor-release runnable if it
        // could be read, before the framework detach logic runs.
        removeCallbacks(focusUpdateRunnable);

        Runnable releaseCursorRunnable = getReleaseCursorRunnable();
        if (releaseCursorRunnable != null) {
            post(releaseCursorRunnable);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a searchable, the key is reported as not handled and super is skipped.
        if (getSearchable() == null) {
            return false;
        }

        // An action key with a query message launches a search of the current text with that key
        // code; any other key goes to the default handling.
        Object actionKey = findActionKey(getSearchable(), keyCode);
        if ((actionKey != null) && getQueryActionMsg(actionKey) != null) {
            launchQuerySearch(keyCode, getQueryActionMsg(actionKey), searchAutoComplete.getText().toString());

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateIconifiedViews(boolean iconified) {
        // Reached from SearchView's constructor before the field exists, so it returns early then.
        if (searchAutoComplete == null) return;

        // Writes mIconified first, then recomputes each child. For example, iconified true gives a
        // VISIBLE search button and a GONE edit frame. The hint icon depends only on
        // iconifiedByDefault, not on the current state.
        setIconifiedField(iconified);
        int visibility = iconified ? View.VISIBLE : View.GONE;
        boolean hasText = !TextUtils.isEmpty(searchAutoComplete.getText());

        if (getSearchButton() != null) {
            getSearchButton().setVisibility(visibility);
        }

        refreshSubmitButton(hasText);

        if (getSearchEditFrame() != null) {

            getSearchEditFrame().setVisibility(iconified ? GONE : VISIBLE);
        }

        if (getSearchHintIcon() != null) {
            getSearchHintIcon().setVisibility(isIconifiedByDefault() ? GONE : VISIBLE);
        }

        updateCloseButton();

        // The parent's voice-button update is given whether the field is empty, so the button can
        // give way to the submit area once text is typed.
        updateVoiceButtonState(!hasText);

        updateSubmitArea();
    }

    /**
     * Requires both a searchable that enables voice search and an activity that resolves the
     * chosen intent with MATCH_DEFAULT_ONLY. The web-search intent wins when both launch flags are
     * set. Returns false when neither flag is set or the intent field cannot be read.
     */
    private boolean isVoiceSearchAvailable() {
        SearchableInfo searchable = getSearchable();
        if (searchable == null || !searchable.getVoiceSearchEnabled()) {
            return false;
        }

        Intent testIntent = null;
        if (searchable.getVoiceSearchLaunchWebSearch()) {
            testIntent = getVoiceWebSearchIntent();
        } else if (searchable.getVoiceSearchLaunchRecognizer()) {
            testIntent = getVoiceAppSearchIntent();
        }
        if (testIntent == null) {
            return false;
        }

        if (getContext().getPackageManager().resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return false;
        }
        return true;
    }

    private void updateCloseButton() {
        ImageView closeButton = getCloseButton();
        if (closeButton == null) {
            return;
        }

        boolean hasText = !TextUtils.isEmpty(searchAutoComplete.getText());

        // Shown whenever there is text, or when empty but iconified by default and not expanded as
        // an action view. For example, empty text with iconifiedByDefault true outside an action
        // bar shows the button so it can collapse the view.
        boolean showClose = hasText || (isIconifiedByDefault() && !isExpandedInActionView());
        closeButton.setVisibility(showClose ? VISIBLE : GONE);

        final Drawable closeButtonImg = closeButton.getDrawable();
        // The enabled state is given to the drawable only while there is text, so its look can
        // follow whether clicking it clears the text.
        closeButtonImg.setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
    }

    private void scheduleFocusUpdate() {
        // Posting defers the refresh until the current focus event has returned, so hasFocus
        // reflects the settled state.
        post(focusUpdateRunnable);
    }

    /**
     * Sets the focused or empty drawable state on the search plate and submit area backgrounds
     * from the field's focus, then redraws.
     */
    private void updateFocusedState() {
        final boolean hasFocus = searchAutoComplete.hasFocus();

        View view = getSearchPlate();

        if (view != null) {
            view.getBackground().setState(hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        }

        view = getSubmitArea();

        if (view != null) {
            view.getBackground().setState(hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        }

        invalidate();
    }


    /**
     * Showing posts the parent's own show-IME runnable. Hiding cancels a pending show and asks
     * InputMethodManager to hide the keyboard for this window. If the runnable cannot be read,
     * neither happens.
     */
    private void updateImeVisibility(boolean visible) {
        Runnable showImeRunnable = getShowImeRunnable();

        if (showImeRunnable == null) {
            return;
        }

        if (visible) {
            post(showImeRunnable);
        } else {
            removeCallbacks(showImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    private boolean handleSuggestionKey(int keyCode, KeyEvent event) {
        if (getSearchable() == null) {
            return false;
        }

        CursorAdapter suggestionsAdapterField = getSuggestionsAdapter();
        if (suggestionsAdapterField == null) {
            return false;
        }

        // Only key-down events without modifiers are handled; releases and modified keys return
        // false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.hasNoModifiers()) {
            if (keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_TAB ||
                    keyCode == KeyEvent.KEYCODE_SEARCH) {

                // Enter, Tab and Search all launch the highlighted row with no action key or
                // message.
                int nPosition = searchAutoComplete.getListSelection();
                return launchSuggestionAt(nPosition, KeyEvent.KEYCODE_UNKNOWN, null);
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left moves the cursor to 0 and Right to the end of the text. For example, with
                // "cat" Right places it at 3, and the list is left with no row selected while the
                // IME stays shown.
                int selPoint = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? 0 : searchAutoComplete.length();
                searchAutoComplete.setSelection(selPoint);
                searchAutoComplete.setListSelection(0);
                searchAutoComplete.clearListSelection();
                searchAutoComplete.callEnsureImeVisible();
                return true;
            }

            // Up on the first row is left unhandled so default handling can take it out of the
            // list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && 0 == searchAutoComplete.getListSelection()) {
                return false;
            }

            // An action key only applies to suggestions when it defines a suggest message or a
            // suggest column.
            Object actionKey = findActionKey(getSearchable(), keyCode);

            if ((actionKey != null) && (getSuggestActionMsg(actionKey) != null || getSuggestActionMsgColumn(actionKey) != null)) {
                int position = searchAutoComplete.getListSelection();

                if (position == AdapterView.INVALID_POSITION) {
                    return false;
                }

                Cursor cursor = getSuggestionsAdapterField().getCursor();
                if (cursor == null) {
                    return false;
                }

                // Rows are read by list position, so the cursor row must exist; the launch needs
                // non-empty text from the column or the fixed message.
                if (cursor.moveToPosition(position)) {
                    String suggestQuery = getSuggestionText(cursor, actionKey);

                    if (suggestQuery != null && (suggestQuery.length() > 0)) {
                        return launchSuggestionAt(position, keyCode, suggestQuery);
                    }
                }
            }
        }

        return false;

    }

    /**
     * Returns false when the suggestion listener consumes the click, leaving its handling in
     * place. Otherwise the parent's launchSuggestion runs, then the IME is hidden and the
     * drop-down closed, and true is returned.
     */
    private boolean launchSuggestionAt(int index, int actionKey, String actionMsg) {
        OnSuggestionListener onSuggestionListener = getOnSuggestionListener();

        if ((onSuggestionListener != null) && onSuggestionListener.onSuggestionClick(index)) {
            return false;
        }

        callLaunchSuggestion(index, actionKey, actionMsg);

        updateImeVisibility(false);
        dismissSuggestions();
        return true;
    }

    /**
     * A value read from the row's column takes precedence. The fixed suggest message is used when
     * no column is configured, or when the cell read returns null.
     */
    private static String getSuggestionText(Cursor cursor, Object actionKey) {
        String query = null;

        String column = getSuggestActionMsgColumn(actionKey);
        if (column != null) {
            query = getColumnString(cursor, column);
        }

        if (query == null) {
            query = getSuggestActionMsg(actionKey);
        }
        return query;
    }

    /**
     * Changes the hint only when iconified by default. Three spaces are prepended and an ImageSpan
     * covers index 1 to 2, the middle space. The icon is 1.25 times the text size, so 32px text
     * gives a 40px square. With icon id 0, only the spaces are added.
     */
    private CharSequence applyIconSpan(CharSequence text) {
        if (!isIconifiedByDefault()) {
            return text;
        }

        final SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
        ssb.append(text);

        if (getSearchIconId() != 0) {
            final Drawable searchIcon = getContext().getResources().getDrawable(getSearchIconId());
            int textSize = (int) (searchAutoComplete.getTextSize() * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);
            ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    private void updateHint() {
        if (searchAutoComplete == null) {
            return;
        }
        // From Jelly Bean on, an explicit query hint wins. Otherwise the searchable's hint
        // resource is used, and with no searchable an empty hint keeps just the icon. A searchable
        // with hint id 0 leaves the current hint as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getQueryHint() != null) {
            CharSequence hint = getQueryHint();
            searchAutoComplete.setHint(applyIconSpan(hint));
        } else if (getSearchable() != null) {
            CharSequence hint = null;
            int hintId = getSearchable().getHintId();
            if (hintId != 0) {
                hint = getContext().getString(hintId);
            }
            if (hint != null) {
                searchAutoComplete.setHint(applyIconSpan(hint));
            }
        } else {
            searchAutoComplete.setHint(applyIconSpan(""));
        }
    }

    /**
     * Applies the searchable's threshold, IME options and input type to the new field, closes the
     * old adapter's cursor, and then installs a new adapter when a suggest authority exists.
     */
    private void setupSuggestions() {
        if (getSearchable() == null) {
            return;
        }
        searchAutoComplete.callSetDropDownAnimationStyle();

        searchAutoComplete.setThreshold(getSearchable().getSuggestThreshold());

        searchAutoComplete.setImeOptions(getSearchable().getImeOptions());
        int inputType = getSearchable().getInputType();

        // Text-class inputs lose the auto-complete flag, and regain it together with
        // no-suggestions only when a suggest authority is set, so the keyboard's own suggestions
        // stay off while the list is in use. Other input classes are passed through unchanged.
        if ((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
            inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;

            if (getSearchable().getSuggestAuthority() != null) {
                inputType |= EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE
                        | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        }
        searchAutoComplete.setInputType(inputType);

        if (getSuggestionsAdapter() != null) {
            // changeCursor(null) closes the previous cursor before the adapter is replaced.
            getSuggestionsAdapter().changeCursor(null);
        }

        if (getSearchable().getSuggestAuthority() != null) {
            Object searchableAdapter = createSuggestionsAdapter();
            // When the adapter cannot be created, the old adapter stays in the fields with its
            // cursor now cleared.
            if (searchableAdapter == null) {
                return;
            }
            CursorAdapter ca = (CursorAdapter) searchableAdapter;
            setSuggestionsAdapterField(ca);
            searchAutoComplete.setAdapter(ca);

            // Both refinement values are static fields read from the adapter class; each is 0 when
            // the read fails.
            int refinementMode = isQueryRefinement() ? getRefineAllValue(searchableAdapter) : getRefineByEntryValue(searchableAdapter);

            setAdapterQueryRefinement(searchableAdapter, refinementMode);
        }
    }

    private void onQueryTextChanged(CharSequence newText) {
        // Reads the field's full text for mUserQuery and the button states; newText is used only
        // for the listener comparison.
        Editable text = searchAutoComplete.getText();
        setUserQuery(text);
        boolean hasText = !TextUtils.isEmpty(text);
        refreshSubmitButton(hasText);
        updateVoiceButtonState(!hasText);
        updateCloseButton();
        updateSubmitArea();

        // The listener fires only when the text differs from the last value seen. For example,
        // typing "a" then "ab" reports "ab" once, and mOldQueryText is updated afterwards in every
        // case.
        if (getOnQueryChangeListener() != null && !TextUtils.equals(newText, getOldQueryText())) {
            getOnQueryChangeListener().onQueryTextChange(newText.toString());
        }

        setOldQueryText(newText.toString());
    }

    private void submitQuery() {
        CharSequence query = searchAutoComplete.getText();
        // Whitespace-only text such as "   " has trimmed length 0 and submits nothing.
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // A listener returning true handles the submit on its own. Otherwise a search is
            // launched only when a searchable exists, but the drop-down is closed either way.
            if (getOnQueryChangeListener() == null ||
                    !getOnQueryChangeListener().onQueryTextSubmit(query.toString())) {

                if (getSearchable() != null) {
                    launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null, query.toString());
                    updateImeVisibility(false);
                }
                dismissSuggestions();
            }
        }
    }

    private void dismissSuggestions() {
        searchAutoComplete.dismissDropDown();
    }

    private void onCloseClicked() {
        // Empty text collapses the view, only when iconified by default and not vetoed by the
        // close listener. Non-empty text is cleared instead, keeping focus and the keyboard up.
        if (TextUtils.isEmpty(searchAutoComplete.getText())) {
            if (isIconifiedByDefault() && (getOnCloseListener() == null || !getOnCloseListener().onClose())) {

                clearFocus();
                updateIconifiedViews(true);
            }
        } else {
            searchAutoComplete.setText("");
            searchAutoComplete.requestFocus();
            updateImeVisibility(true);
        }
    }

    private void onSearchClicked() {
        // Expands, focuses the field and shows the IME before telling the search-click listener,
        // which receives this view.
        updateIconifiedViews(false);
        searchAutoComplete.requestFocus();
        updateImeVisibility(true);

        if (getOnSearchClickListener() != null) {
            getOnSearchClickListener().onClick(this);
        }
    }

    /**
     * Called from the field's onFocusChanged. On gaining focus, the text hooks re-run so
     * suggestions filter for the current text.
     */
    private void onAutoCompleteFocusChanged() {
        updateIconifiedViews(isIconified());
        scheduleFocusUpdate();

        if (searchAutoComplete.hasFocus()) {
            notifyTextChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Re-posts the background state refresh after window focus changes.
        scheduleFocusUpdate();
    }

    @Override
    public void onActionViewCollapsed() {
        // Clears the query without submitting, then restores the IME options saved when the view
        // was expanded.
        setQuery("", false);
        clearFocus();
        updateIconifiedViews(true);
        searchAutoComplete.setImeOptions(getCollapsedImeOptions());
        setExpandedInActionView(false);
    }

    @Override
    public void onActionViewExpanded() {
        // Ignored if already expanded, so the saved IME options are not overwritten by the
        // no-fullscreen variant.
        if (isExpandedInActionView()) {
            return;
        }
        setExpandedInActionView(true);
        // The current options are saved for onActionViewCollapsed, then NO_FULLSCREEN is added
        // while expanded.
        setCollapsedImeOptions(searchAutoComplete.getImeOptions());
        searchAutoComplete.setImeOptions(getCollapsedImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchAutoComplete.setText("");
        setIconified(false);
    }

    /**
     * Routes to the click handlers, so the listeners fire as if a button were pressed. Iconifying
     * while there is text only clears it, and the view stays expanded.
     */
    public void setIconified(boolean iconify) {
        if (iconify) {
            onCloseClicked();
        } else {
            onSearchClicked();
        }
    }

    private void updateDropDownLayout() {
        View anchorView = getAnchorView();
        // Skipped until the anchor is laid out wider than 1px.
        if (anchorView.getWidth() > 1) {
            final int anchorPadding = getSearchPlate() != null
                    ? getSearchPlate().getPaddingLeft()
                    : 0;
            Rect dropDownPadding = new Rect();
            final boolean isLayoutRtl = isRtlLayout();
            // Icon offset example: at density 2, 32*2 + 8*2 = 80.
            final int iconOffset = isIconifiedByDefault()
                    ? scaleByDensity(32) + scaleByDensity(8)
                    : 0;
            searchAutoComplete.getDropDownBackground().getPadding(dropDownPadding);
            int offset;
            if (isLayoutRtl) {
                offset = -dropDownPadding.left;
            } else {
                // Worked values: plate padding 10, background padding 4 on each side, icon offset
                // 80. LTR then gives offset 10 - (4 + 80) = -74 and width 400 + 4 + 4 + 80 - 10 =
                // 478 for a 400px anchor. RTL uses -4 as the offset with the same width.
                offset = anchorPadding - (dropDownPadding.left + iconOffset);
            }
            searchAutoComplete.setDropDownHorizontalOffset(offset);
            final int width = anchorView.getWidth() + dropDownPadding.left + dropDownPadding.right + iconOffset - anchorPadding;
            searchAutoComplete.setDropDownWidth(width);
        }
    }

    // Multiplies the value by the display density (dp to pixels).
    private int scaleByDensity(int value) {
        // Truncates, e.g. 8 at density 1.33 gives 10.
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the anchor id among this view's descendants; the result is null when no view with
     * that id is found here.
     */
    private View getAnchorView() {
        return findViewById(searchAutoComplete.getDropDownAnchor());
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        // The direction is forwarded to the field on API 17 and later; super is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            searchAutoComplete.setLayoutDirection(layoutDirection);
        }
    }

    /**
     * Row text comes from the adapter's convertToString. The current text is kept when the row is
     * missing or converts to null. The adapter is read without a null check, so it must already be
     * set.
     */
    private void setQueryFromSuggestion(int index) {
        Editable query = searchAutoComplete.getText();
        Cursor cursor = getSuggestionsAdapter().getCursor();

        if (cursor == null) {
            return;
        }

        if (cursor.moveToPosition(index)) {
            CharSequence stringResult = getSuggestionsAdapter().convertToString(cursor);
            if (stringResult != null) {
                setQueryText(stringResult);
            } else {
                setQueryText(query);
            }
        } else {
            setQueryText(query);
        }
    }

    private boolean onSuggestionSelected(int position) {
        OnSuggestionListener onSuggestionListener = getOnSuggestionListener();

        // A listener returning true consumes the highlight and the query is left unchanged.
        if ((onSuggestionListener != null) && onSuggestionListener.onSuggestionSelect(position)) {
            return false;
        }

        setQueryFromSuggestion(position);
        return true;
    }

    private void setQueryText(CharSequence text) {
        // Before API 17 plain setText is used. Later the two-argument form with filter true is
        // used, so the new text also filters the list. The cursor then moves to the end, or to 0
        // for empty text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            searchAutoComplete.setText(text);
        } else {
            searchAutoComplete.setText(text, true);
        }
        searchAutoComplete.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());
    }

    private void notifyTextChanged() {
        // Calls AutoCompleteTextView's private text hooks by name, in before-then-after order,
        // with no real edit between them.
        searchAutoComplete.callDoBeforeTextChanged();
        searchAutoComplete.callDoAfterTextChanged();
    }


    /**
     * The owner is dereferenced on focus, key and window events, so attachOwner must run before
     * the field is shown. That is why both constructors call it right after creating the field.
     */
    private static class SearchAutoComplete extends GDAutoCompleteTextView {
        private GDSearchView owner;
        /**
         * Mirrors the threshold locally, since enoughToFilter below needs the last value set. The
         * initialiser runs after the super constructor, so it starts from the parent's default.
         */
        private int threshold = getThreshold();

        private SearchAutoComplete(Context context) {
            super(context);
        }

        private SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private void attachOwner(GDSearchView owner) {
            this.owner = owner;
        }

        @Override
        public boolean enoughToFilter() {
            // A threshold of 0 or less lets even empty text show suggestions; otherwise the normal
            // length check applies.
            return threshold <= 0 || super.enoughToFilter();
        }

        @Override
        public void setThreshold(int threshold) {
            super.setThreshold(threshold);
            this.threshold = threshold;
        }

        private boolean isQueryEmpty() {
            // Whitespace-only text counts as empty.
            return TextUtils.getTrimmedLength(getText()) == 0;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the first Back down, not repeats, starts tracking, and it is consumed so
                // the IME does not react to it first.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                    KeyEvent.DispatcherState state = getKeyDispatcherState();

                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {

                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.handleUpEvent(event);
                    }

                    // A tracked, uncanceled Back release clears the owner's focus and hides the
                    // keyboard. Untracked releases fall through to the default handling.
                    if (event.isTracking() && !event.isCanceled()) {
                        owner.clearFocus();
                        owner.updateImeVisibility(false);
                        return true;
                    }
                }
            }
            return super.onKeyPreIme(keyCode, event);
        }

        // Intentionally empty: the text is not replaced when a suggestion is clicked,
        // suggestion clicks are handled by the item click listener.
        @Override
        protected void replaceText(CharSequence text) {
        }

        /**
         * Keyboard-driven completion does nothing here; launching a selected row runs through the
         * owner's key handling.
         */
        @Override
        public void performCompletion() {

        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Reopens the soft keyboard when the window regains focus while the owner holds focus
            // and this field is visible.
            if (hasWindowFocus && owner.hasFocus() && getVisibility() == VISIBLE) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(this, 0);
                // If in landscape mode, then make sure that the ime is in front of the dropdown.
                if (isLandscape()) {
                    callEnsureImeVisible();
                }
            }
        }

        private boolean isLandscape() {
            return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // Forwards every focus change to the owner after the framework has updated the field.
            owner.onAutoCompleteFocusChanged();
        }


        private void callSetDropDownAnimationStyle() {
            try {
                // Passes 0 as the style argument; a failed lookup is logged and the style is left
                // unchanged.
                Reflection.invokeVoidMethod(AutoCompleteTextView.class, this, "setDropDownAnimationStyle",
                        new Class[]{Integer.class}, 0);
            } catch (Reflection.MethodLookupException e) {
                logMethodAccessError("setDropDownAnimationStyle(..)");
            }
        }

        private void callEnsureImeVisible() {
            try {
                // Calls the private ensureImeVisible with true.
                Reflection.invokeVoidMethod(AutoCompleteTextView.class, this, "ensureImeVisible",
                        new Class[]{boolean.class}, true);
            } catch (Reflection.MethodLookupException e) {
                logMethodAccessError("ensureImeVisible(..)");
            }
        }

        private void callDoBeforeTextChanged() {
            try {
                // No-argument private hook; a failed lookup is only logged.
                Reflection.invokeVoidMethod(AutoCompleteTextView.class, this, "doBeforeTextChanged", null);
            } catch (Reflection.MethodLookupException e) {
                logMethodAccessError("doBeforeTextChanged()");
            }
        }

        private void callDoAfterTextChanged() {
            try {
                Reflection.invokeVoidMethod(AutoCompleteTextView.class, this, "doAfterTextChanged", null);
            } catch (Reflection.MethodLookupException e) {
                logMethodAccessError("doAfterTextChanged()");
            }
        }
    }

    /* Reflection areas */

    private static Object findActionKey(SearchableInfo searchable, int keyCode) {

        // Delegates to SearchableInfo's findActionKey by name; null on lookup failure, the same as
        // no action key for the code.
        try {
            return Reflection.invokeMethod(SearchableInfo.class, searchable,
                    "findActionKey",
                    new Class[]{Integer.class},
                    keyCode);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("findActionKey(..)");
        }
        return null;
    }


    /**
     * This and the two getters below call a no-argument method on the action key's runtime class
     * by name, returning null on failure, which callers treat as not configured.
     */
    private static String getQueryActionMsg(Object actionKey) {
        try {
            return (String) Reflection.invokeMethod(actionKey.getClass(), actionKey,
                    "getQueryActionMsg",
                    null, new Object[0]);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("getQueryActionMsg()");
        }
        return null;
    }

    private static String getSuggestActionMsg(Object actionKey) {
        try {
            return (String) Reflection.invokeMethod(actionKey.getClass(), actionKey,
                    "getSuggestActionMsg",
                    null, new Object[0]);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("getSuggestActionMsg()");
        }
        return null;

    }

    private static String getSuggestActionMsgColumn(Object actionKey) {
        try {
            return (String) Reflection.invokeMethod(actionKey.getClass(), actionKey,
                    "getSuggestActionMsgColumn",
                    null, new Object[0]);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("getSuggestActionMsgColumn()");
        }

        return null;
    }


    /**
     * Returns null without a searchable, or when the parent's drawable cache cannot be read. The
     * framework's SuggestionsAdapter is built with this view as its SearchView; the instance is
     * returned as Object and cast by setupSuggestions.
     */
    private Object createSuggestionsAdapter() {
        SearchableInfo searchableInfo = getSearchable();
        if (searchableInfo == null) {
            return null;
        }

        WeakHashMap<String, Drawable.ConstantState> drawablesCache = getOutsideDrawablesCache();
        if (drawablesCache == null) {
            return null;
        }
        Object adapter = null;

        try {
            adapter = Reflection.newInstance("android.widget.SuggestionsAdapter",
                    new Class[]{Context.class, SearchView.class, SearchableInfo.class, WeakHashMap.class},
                    getContext(),
                    this,
                    getSearchable(),
                    getOutsideDrawablesCache());
        } catch (Reflection.ClassLookupException e) {
            logConstructorAccessError("android.widget.SuggestionsAdapter");
        }

        return adapter;
    }


    /**
     * Calls SuggestionsAdapter's static getColumnString with a null receiver. The parameter type
     * is taken from the column's runtime class. null on either lookup failure.
     */
    private static String getColumnString(Cursor cursor, Object column) {
        try {
            Class clazz = Reflection.findClass("android.widget.SuggestionsAdapter");
            return (String) Reflection.invokeMethod(clazz, null,
                    "getColumnString",
                    new Class[]{Cursor.class, column.getClass()},
                    cursor, column);

        } catch (Reflection.ClassLookupException e) {
            logClassAccessError("android.widget.SuggestionsAdapter");
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("getColumnString(..)");
        }

        return null;
    }

    /**
     * Applies the refinement mode on the adapter's runtime class; a failure leaves the adapter's
     * own mode in place.
     */
    private static void setAdapterQueryRefinement(Object adapter, int refinementMode) {
        try {
            Reflection.invokeVoidMethod(adapter.getClass(), adapter,
                    "setQueryRefinement",
                    new Class[]{Integer.class},
                    refinementMode);

        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("setQueryRefinement(..)");
        }
    }

    /**
     * Static field read with a null receiver; 0 when the field cannot be read, as in
     * getRefineAllValue.
     */
    private static int getRefineByEntryValue(Object adapter) {
        int value = 0;
        try {
            value = (Integer) Reflection.getFieldValue(adapter.getClass(), null,
                    "REFINE_BY_ENTRY");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("REFINE_BY_ENTRY");
        }

        return value;
    }

    private static int getRefineAllValue(Object adapter) {
        int value = 0;
        try {
            value = (Integer) Reflection.getFieldValue(adapter.getClass(), null,
                    "REFINE_ALL");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("REFINE_ALL");
        }

        return value;
    }

    /**
     * Reads the parent's field holding its own query view; null makes replaceQueryView leave the
     * framework field in place.
     */
    private AutoCompleteTextView getQueryTextView() {
        AutoCompleteTextView result = null;

        try {
            result = (AutoCompleteTextView) Reflection.getFieldValue(SearchView.class, this, "mSearchSrcTextView");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSearchSrcTextView");
        }

        return result;
    }

    /**
     * false when unreadable, so refinement then uses the by-entry value.
     */
    private boolean isQueryRefinement() {
        boolean value = false;
        try {
            value = (Boolean) Reflection.getFieldValue(SearchView.class, this, "mQueryRefinement");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mQueryRefinement");
        }

        return value;
    }

    /**
     * Read by requestFocus and written by clearFocus around its steps; false when unreadable.
     */
    private boolean isClearingFocus() {
        boolean clearingFocusValue = false;

        try {
            clearingFocusValue = (Boolean) Reflection.getFieldValue(SearchView.class,
                    this, "mClearingFocus");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mClearingFocus");
        }
        return clearingFocusValue;
    }

    private void setClearingFocus(boolean value) {
        try {
            Reflection.setFieldValue(SearchView.class,
                    this, "mClearingFocus", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mClearingFocus");
        }
    }

    /**
     * The parent's cache of drawables, passed into the suggestions adapter; null stops adapter
     * creation.
     */
    private WeakHashMap<String, Drawable.ConstantState> getOutsideDrawablesCache() {
        WeakHashMap<String, Drawable.ConstantState> drawablesCache = null;

        try {
            drawablesCache = (WeakHashMap<String, Drawable.ConstantState>)
                    Reflection.getFieldValue(SearchView.class,
                            this, "mOutsideDrawablesCache");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOutsideDrawablesCache");
        }

        return drawablesCache;
    }

    /**
     * Writes the same field that getSuggestionsAdapterField reads, so both stay in step with
     * setSuggestionsAdapter.
     */
    private void setSuggestionsAdapterField(CursorAdapter value) {
        try {
            Reflection.setFieldValue(SearchView.class,
                    this, "mSuggestionsAdapter", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSuggestionsAdapter");
        }
    }

    private CursorAdapter getSuggestionsAdapterField() {
        CursorAdapter suggestionsAdapterValue = null;

        try {
            suggestionsAdapterValue = (CursorAdapter) Reflection.getFieldValue(SearchView.class,
                    this, "mSuggestionsAdapter");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSuggestionsAdapter");
        }

        return suggestionsAdapterValue;
    }

    /**
     * Read after setVoiceButtonEnabled, so it reports the value just written unless the field
     * access failed.
     */
    private boolean isVoiceButtonEnabled() {
        boolean value = false;

        try {
            value = (Boolean) Reflection.getFieldValue(SearchView.class,
                    this, "mVoiceButtonEnabled");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mVoiceButtonEnabled");
        }

        return value;
    }

    private void setVoiceButtonEnabled(boolean value) {
        try {
            Reflection.setFieldValue(SearchView.class,
                    this, "mVoiceButtonEnabled", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mVoiceButtonEnabled");
        }
    }

    /**
     * Called on every text change and from setQuery.
     */
    private void setUserQuery(CharSequence value) {
        try {

            Reflection.setFieldValue(SearchView.class,
                    this, "mUserQuery", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mUserQuery");
        }
    }

    private void setSubmitButtonEnabledField(boolean value) {
        try {

            Reflection.setFieldValue(SearchView.class,
                    this, "mSubmitButtonEnabled", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSubmitButtonEnabled");
        }
    }

    private void setIconifiedByDefaultField(boolean value) {
        try {
            Reflection.setFieldValue(SearchView.class,
                    this, "mIconifiedByDefault", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mIconifiedByDefault");
        }
    }

    /**
     * Written by updateIconifiedViews before it recomputes the children.
     */
    private void setIconifiedField(boolean value) {
        try {

            Reflection.setFieldValue(SearchView.class,
                    this, "mIconified", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mIconified");
        }
    }

    /**
     * Returns the parent's search button view, null when unreadable.
     */
    private View getSearchButton() {
        View searchButtonValue = null;

        try {

            searchButtonValue = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mSearchButton");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSearchButton");
        }

        return searchButtonValue;
    }

    /**
     * Calls the parent's private updateSubmitButton with whether the field has text.
     */
    private void refreshSubmitButton(boolean value) {
        try {

            Reflection.invokeVoidMethod(SearchView.class, this,
                    "updateSubmitButton",
                    new Class[]{boolean.class},
                    value);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("updateSubmitButton(..)");
        }
    }

    private View getSearchEditFrame() {
        View searchEditFrameValue = null;

        try {

            searchEditFrameValue = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mSearchEditFrame");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSearchEditFrame");
        }

        return searchEditFrameValue;
    }

    /**
     * The hint icon lives in the parent's mCollapsedIcon field.
     */
    private ImageView getSearchHintIcon() {
        ImageView searchHintIconValue = null;

        try {

            searchHintIconValue = (ImageView) Reflection.getFieldValue(SearchView.class,
                    this, "mCollapsedIcon");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mCollapsedIcon");
        }

        return searchHintIconValue;
    }

    /**
     * Reads the parent's flag directly; false when unreadable.
     */
    public boolean isIconifiedByDefault() {
        boolean iconifiedByDefaultValue = false;

        try {

            iconifiedByDefaultValue = (Boolean) Reflection.getFieldValue(SearchView.class,
                    this, "mIconifiedByDefault");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mIconifiedByDefault");

        }

        return iconifiedByDefaultValue;
    }

    /**
     * Calls the parent's private updateVoiceButton; callers pass whether the field is empty.
     */
    private void updateVoiceButtonState(boolean value) {
        try {

            Reflection.invokeVoidMethod(SearchView.class, this,
                    "updateVoiceButton",
                    new Class[]{boolean.class},
                    value);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("updateVoiceButton");
        }
    }

    private void updateSubmitArea() {
        try {

            Reflection.invokeVoidMethod(SearchView.class, this,
                    "updateSubmitArea", null);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("updateSubmitArea");
        }
    }

    /**
     * null when unset or unreadable, and most entry points above then return early.
     */
    private SearchableInfo getSearchable() {
        SearchableInfo searchableInfo = null;

        try {

            searchableInfo = (SearchableInfo) Reflection.getFieldValue(SearchView.class,
                    this, "mSearchable");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSearchable");
        }

        return searchableInfo;
    }

    /**
     * Web-search intent checked by isVoiceSearchAvailable.
     */
    private Intent getVoiceWebSearchIntent() {
        Intent intent = null;

        try {
            intent = (Intent) Reflection.getFieldValue(SearchView.class,
                    this, "mVoiceWebSearchIntent");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mVoiceWebSearchIntent");
        }

        return intent;
    }

    /**
     * App-search intent checked when the recognizer flag is set.
     */
    private Intent getVoiceAppSearchIntent() {
        Intent intent = null;

        try {
            intent = (Intent) Reflection.getFieldValue(SearchView.class,
                    this, "mVoiceAppSearchIntent");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mVoiceAppSearchIntent");
        }

        return intent;
    }

    private void setExpandedInActionView(boolean value) {
        try {

            Reflection.setFieldValue(SearchView.class,
                    this, "mExpandedInActionView", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mExpandedInActionView");
        }
    }

    /**
     * false when unreadable, which lets updateCloseButton and onActionViewExpanded proceed as if
     * not expanded.
     */
    private boolean isExpandedInActionView() {
        boolean expandedInActionView = false;

        try {

            expandedInActionView = (Boolean) Reflection.getFieldValue(SearchView.class,
                    this, "mExpandedInActionView");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mExpandedInActionView");
        }

        return expandedInActionView;
    }

    /**
     * Close button, also used for its drawable state in updateCloseButton.
     */
    private ImageView getCloseButton() {
        ImageView image = null;

        try {

            image = (ImageView) Reflection.getFieldValue(SearchView.class,
                    this, "mCloseButton");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mCloseButton");
        }

        return image;
    }

    /**
     * Search plate background and its left padding are used by updateFocusedState and
     * updateDropDownLayout.
     */
    private View getSearchPlate() {
        View res = null;

        try {
            res = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mSearchPlate");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSearchPlate");
        }

        return res;
    }

    private View getSubmitArea() {
        View res = null;

        try {
            res = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mSubmitArea");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mSubmitArea");
        }

        return res;
    }

    /**
     * Posted in onDetachedFromWindow when readable.
     */
    private Runnable getReleaseCursorRunnable() {
        Runnable runnable = null;
        try {

            runnable = (Runnable) Reflection.getFieldValue(SearchView.class,
                    this, "mReleaseCursorRunnable");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mReleaseCursorRunnable");
        }

        return runnable;
    }

    /**
     * Runs the parent's own voice click handling.
     */
    private void callOnVoiceClicked() {
        try {

            Reflection.invokeVoidMethod(SearchView.class, this,
                    "onVoiceClicked", null);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("onVoiceClicked()");
        }
    }

    /**
     * The submit button is held in the parent's mGoButton field.
     */
    private View getSubmitButton() {
        View view = null;

        try {

            view = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mGoButton");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mGoButton");
        }

        return view;
    }

    private View getVoiceButton() {
        View button = null;

        try {

            button = (View) Reflection.getFieldValue(SearchView.class,
                    this, "mVoiceButton");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mVoiceButton");
        }

        return button;
    }

    /**
     * Consulted before a row is launched or applied.
     */
    private SearchView.OnSuggestionListener getOnSuggestionListener() {
        SearchView.OnSuggestionListener listener = null;

        try {

            listener = (SearchView.OnSuggestionListener) Reflection.getFieldValue(SearchView.class,
                    this, "mOnSuggestionListener");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOnSuggestionListener");
        }

        return listener;
    }

    /**
     * Calls the parent's private launchSuggestion with the row, key code and message.
     */
    private void callLaunchSuggestion(int position, int actionKey, String actionMsg) {
        try {

            // A plain launch passes action key 0 (KEYCODE_UNKNOWN) and no action message.
            Reflection.invokeVoidMethod(SearchView.class, this,
                    "launchSuggestion",
                    new Class[]{Integer.class, Integer.class, String.class},
                    position, actionKey, actionMsg);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("launchSuggestion(..)");
        }
    }

    /**
     * 0 when the call fails, which applyIconSpan treats as no icon.
     */
    private int getSearchIconId() {
        int res = 0;
        try {
            res = (Integer) Reflection.invokeMethod(SearchView.class,
                    this, "getSearchIconId", null, new Object[0]);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("getSearchIconId()");
        }

        return res;
    }

    /**
     * Last text reported to the query listener, compared against the new text in
     * onQueryTextChanged.
     */
    private CharSequence getOldQueryText() {
        CharSequence text = null;
        try {

            text = (CharSequence) Reflection.getFieldValue(SearchView.class,
                    this, "mOldQueryText");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOldQueryText");
        }
        return text;
    }

    private void setOldQueryText(CharSequence value) {
        try {
            Reflection.setFieldValue(SearchView.class,
                    this, "mOldQueryText", value);
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOldQueryText");
        }
    }

    /**
     * Calls the parent's private launchQuerySearch with key code, optional action message and
     * query text.
     */
    private void launchQuerySearch(int actionKeyCode, String actionKeyMsg, String query) {
        try {
            Reflection.invokeVoidMethod(SearchView.class, this,
                    "launchQuerySearch", new Class[]{Integer.class, String.class, String.class},
                    actionKeyCode, actionKeyMsg, query);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("launchQuerySearch(..)");
        }
    }

    /**
     * The listener kept in the parent's mOnQueryChangeListener field.
     */
    private SearchView.OnQueryTextListener getOnQueryChangeListener() {
        SearchView.OnQueryTextListener listener = null;

        try {

            listener = (SearchView.OnQueryTextListener)
                    Reflection.getFieldValue(SearchView.class, this, "mOnQueryChangeListener");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOnQueryChangeListener");
        }

        return listener;
    }

    /**
     * Told after the view expands from the search button.
     */
    private View.OnClickListener getOnSearchClickListener() {
        View.OnClickListener listener = null;

        try {

            listener = (View.OnClickListener) Reflection.getFieldValue(SearchView.class,
                    this, "mOnSearchClickListener");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOnSearchClickListener");
        }

        return listener;
    }

    /**
     * A true result from onClose keeps the view from collapsing.
     */
    private SearchView.OnCloseListener getOnCloseListener() {
        SearchView.OnCloseListener listener = null;

        try {

            listener = (SearchView.OnCloseListener) Reflection.getFieldValue(SearchView.class,
                    this, "mOnCloseListener");

        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mOnCloseListener");
        }

        return listener;
    }

    /**
     * Saved IME options; 0 when unreadable, which onActionViewCollapsed would then apply.
     */
    private int getCollapsedImeOptions() {
        int options = 0;

        try {

            options = (Integer) Reflection.getFieldValue(SearchView.class,
                    this, "mCollapsedImeOptions");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mCollapsedImeOptions");
        }

        return options;
    }

    private void setCollapsedImeOptions(int value) {
        try {
            Reflection.setFieldValue(SearchView.class, this, "mCollapsedImeOptions", value);

        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mCollapsedImeOptions");
        }
    }

    /**
     * Calls View's isLayoutRtl by name; false when the call fails, so the left-to-right drop-down
     * math is used.
     */
    private boolean isRtlLayout() {
        boolean result = false;

        try {
            result = (Boolean) Reflection.invokeMethod(View.class, this, "isLayoutRtl", null, new Object[0]);
        } catch (Reflection.MethodLookupException e) {
            logMethodAccessError("isLayoutRtl()");
        }

        return result;
    }

    /**
     * The parent's show-IME runnable; null disables both paths of updateImeVisibility.
     */
    private Runnable getShowImeRunnable() {
        Runnable showImeRunnable = null;
        try {
            showImeRunnable = (Runnable) Reflection.getFieldValue(SearchView.class,
                    this, "mShowImeRunnable");
        } catch (Reflection.FieldLookupException e) {
            logFieldAccessError("mShowImeRunnable");
        }
        return showImeRunnable;
    }

    // END REFLECTION

    private static void logFieldAccessError(String fieldName) {
        // The four log helpers share the TAG prefix and the same GDLog level, and differ only in
        // the message text.
        GDLog.log(12, TAG + ": Can't access " + fieldName + " field. " +
                "Make sure that field exists and given type and actual field types are the same");
    }

    private static void logMethodAccessError(String methodName) {
        GDLog.log(12, TAG + ": Can't access " + methodName + " method. " +
                "Make sure that method name exists and parameter and return types are valid.");
    }

    private static void logClassAccessError(String className) {
        GDLog.log(12, TAG + ": Can't access " + className + " class. " +
                "Make sure that class exists ");
    }

    private static void logConstructorAccessError(String className) {
        GDLog.log(12, TAG + ": Can't access " + className + " class. " +
                "Make sure that class exists and constructor name and parameters are valid.");
    }
}
