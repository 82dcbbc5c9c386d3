package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A class that can be used to add use GD's implementation of copy, cut, and paste behavior
 * when using managed edit boxes.
 */
public class GDAutoCompleteTextView extends AutoCompleteTextView
{

    public GDAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public GDAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GDAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // A new helper is built on every call, so all edit actions are always enabled for this
        // view and none can be turned off.
        return new EditActionHelper(this).performContextMenuAction(id);
    }
}
