package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A class that can be used to add use GD's implementation of copy, cut, and paste behavior
 * when using managed edit boxes.
 */
public class GDEditText extends EditText
{

    public GDEditText(Context context)
    {
        super(context);
    }

    public GDEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GDEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * One helper lives as long as the view, so actions turned off through setEditActionEnabled
     * stay off across context menu calls.
     */
    private final EditActionHelper editHelper = new EditActionHelper(this);

    /**
     * Enables or disables one of the edit actions.
     */
    public void setEditActionEnabled(EditAction action, boolean enabled)
    {
        editHelper.setActionEnabled(action, enabled);
    }

    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // Unknown or disabled ids return false without reaching TextView's own handling.
        return editHelper.performContextMenuAction(id);
    }
}
