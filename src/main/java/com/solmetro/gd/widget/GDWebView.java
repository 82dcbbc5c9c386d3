package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that consumes long clicks, so no text selection or copy menu is started from it.
 */
public class GDWebView extends WebView
{

    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context)
     */
    public GDWebView(Context context)
    {
        super(context);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet)
     */
    public GDWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet, int)
     */
    public GDWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet, int, boolean)
     */
    public GDWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Consumes long clicks and turns off long-clickable so no selection menu appears.
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        // This runs only when the view is inflated from XML; a view built in code keeps the
        // default long-click handling.
        super.onFinishInflate();
        // The listener returns true, so every long click is consumed before WebView can start a
        // selection from it.
        this.setOnLongClickListener(
                new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        return true;
                    }
                }
        );
        // This must come after setting the listener, because setOnLongClickListener makes the view
        // long-clickable again.
        this.setLongClickable(false);
    }
}
