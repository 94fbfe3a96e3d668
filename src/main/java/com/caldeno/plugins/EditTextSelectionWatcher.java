/*
 * An EditText that forwards every selection or cursor change to any number of registered
 * listeners, in the order they were added.
 */
package com.caldeno.plugins;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

class EditTextSelectionWatcher extends EditText {
    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove drops one
     * occurrence.
     */
    private List<OnSelectionChangedListener> listeners = new ArrayList<>();

    public EditTextSelectionWatcher(Context context) {
        super(context);
    }

    public EditTextSelectionWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSelectionWatcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addOnSelectionChangedListener(OnSelectionChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnSelectionChangedListener(OnSelectionChangedListener listener) {
        listeners.remove(listener);
    }
    
  @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // EditText's constructor can trigger onSelectionChanged before this subclass's field
        // initializer runs, so listeners may still be null then.
        if (listeners == null) {
            return;
        }

        for (OnSelectionChangedListener l: listeners) {
            // When selStart equals selEnd, nothing is selected and the value is just the cursor
            // position.
            l.onSelectionChanged(selStart, selEnd);
        }
	}

	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int selStart, int selEnd);
	}
}
