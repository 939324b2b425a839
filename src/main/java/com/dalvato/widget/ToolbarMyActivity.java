package com.dalvato.widget;

/**
 * A page with a toolbar: ListMyActivity keeps calling its onPrepareOptionsMenu while the page is
 * not on display.
 */
public class ToolbarMyActivity extends MyActivity
{
}
