package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A class that can be used to add use GD's implementation of copy, cut, and paste behavior.
 */
public class GDTextView extends TextView
{
    public GDTextView(Context context)
    {
        super(context);
    }

    public GDTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GDTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // A new helper per call keeps every action enabled; ids other than select all, cut, copy
        // and paste return false.
        return new EditActionHelper(this).performContextMenuAction(id);
    }
}
