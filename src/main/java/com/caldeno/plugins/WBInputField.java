/*
 * Connects an invisible Android EditText to a Unity game object, so that a field drawn by Unity
 * can use the platform soft keyboard. The constructor finds the parent ViewGroup of the first leaf
 * view under the content root and builds the listeners. showNativeKeyboard then runs on the UI
 * thread: it creates or reuses a transparent EditText, sets its input type and IME action, and
 * opens the keyboard. Text, selection, editor-action and layout changes become JSON that SendData
 * passes to UnitySendMessage, tagged with the current goID. A suppress flag, guarded by this
 * object's monitor, silences these messages while text set from Unity is applied, and inputDispose
 * removes the listener and the view.
 */
package com.caldeno.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one EditText at a time, and m_goID decides which Unity field currently owns
 * it; public calls may come from any thread, while view work is posted to the UI thread.
 */
public class WBInputField
{
    private static final String LOG_TAG = "Unity Java ABOT WBInputField";

    /**
     * ACTION_* codes are written into each outgoing JSON as "action", so the receiver can tell
     * keyboard height, text/selection and editor-action messages apart.
     */
    public final static int ACTION_KB_HEIGHT = 0;
    public final static int ACTION_TEXT_SELECT_CHANGED = 1;
    public final static int ACTION_IME_ACTION = 2;

    /**
     * These values come from the caller and are mapped to InputType bits in showNativeKeyboard;
     * any value not listed falls back to plain text.
     */
    public final static int KBTYPE_Text = 0;
	public final static int KBTYPE_URL = 1;
    public final static int KBTYPE_NumberPad = 2;
    public final static int KBTYPE_PhonePad = 3;
    public final static int KBTYPE_Email = 4;
    public final static int KBTYPE_DecimalPad = 5;
    public final static int KBTYPE_NumbersAndPunctuation = 6;
    public final static int KBTYPE_Simple = 7;
    public final static int KBTYPE_CapWords = 8;
    public final static int KBTYPE_CapSentences = 9;

    /**
     * These values come from the caller and are mapped to EditorInfo actions; the raw value is
     * also echoed back unchanged by SendIMEAction.
     */
    public final static int IME_ACTION_NONE = 0;
    public final static int IME_ACTION_GO = 1;
    public final static int IME_ACTION_SEARCH = 2;
    public final static int IME_ACTION_SEND = 3;
    public final static int IME_ACTION_NEXT = 4;
    public final static int IME_ACTION_DONE = 5;

    private String m_goName;
    /**
     * Stays -1 until the first showNativeKeyboard call; setTextAndSelection and inputHide ignore
     * calls whose id differs from it.
     */
    private int m_goID = -1;
    /**
     * Holds the last height passed on to Unity, so SendKeyboardHeight can forward changes only.
     */
    private int m_lastKeyboardHeight = 0;

    private int m_imeAction = IME_ACTION_DONE;

    /**
     * Holds the InputType bits last applied; SendTextChanged checks them for the decimal flag.
     */
    private int m_native_keyboardtype;
    private Activity m_unityActivity;
    private InputMethodManager m_inputMethodManager;
    private ViewTreeObserver.OnGlobalLayoutListener m_globalLayoutListener;
    private ViewGroup m_topViewGroup;
    /**
     * Created lazily on the UI thread by showNativeKeyboard and set to null by inputDispose; null
     * means no field is active and makes setTextAndSelection, inputHide and inputDispose return
     * early.
     */
    private EditTextSelectionWatcher m_editText;
    private TextWatcher m_OnTextChangedListener;
    private TextView.OnEditorActionListener m_OnEditorActionListener;
    private EditTextSelectionWatcher.OnSelectionChangedListener m_OnSelectionChangedListener;

    /**
     * Set before work is posted to the UI thread and cleared at the end of that work, so watcher
     * events raised by setText and setSelection are not echoed back to Unity.
     */
    private boolean m_suppresscallbacks = false; // used to suppress the call backs to unity

    /**
     * Stays null until the first show; it holds the visible window frame with the keyboard closed
     * and is the baseline for the layout listener, recorded together with the rotation it was
     * taken in.
     */
    private Rect m_defaultFrameRect = null;
    private int m_defaultFrameRotation;

    /**
     * Needs UnityPlayer.currentActivity to be set. If any lookup fails, it returns early and
     * leaves the input manager and listeners null; later calls then stop at their m_topViewGroup
     * or m_editText checks.
     */
    public WBInputField()
    {
        m_unityActivity = UnityPlayer.currentActivity;
        ViewGroup rootView = m_unityActivity.findViewById(android.R.id.content);
        if(rootView == null )
        {
            Log.e(LOG_TAG, "can't get root View");    
        }
        else
        {
            // Returns null when the tree holds only empty ViewGroups.
            View topMostView = getLeafView(rootView);
            if(topMostView == null )
            {
                Log.e(LOG_TAG, "can't get top most View");
            }
            else
            {
                // we want the top ViewGroup here
                m_topViewGroup = (ViewGroup) topMostView.getParent();
            }
        }

        if(m_topViewGroup == null )
        {
            Log.e(LOG_TAG, "can't get top ViewGroup");
            return;
        }

        m_inputMethodManager = (InputMethodManager) m_unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs on each layout pass once attached. It can rely on m_defaultFrameRect being non-null
        // because showNativeKeyboard captures the frame before it adds this listener.
        m_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // only send rectangle for the top
                m_topViewGroup.getWindowVisibleDisplayFrame(r);

                // A rotation changes the frame with no keyboard, so the frame is saved again for
                // the new rotation.
                int rotation = m_unityActivity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation != m_defaultFrameRotation)
                {
                    m_defaultFrameRect.set(r);
                    m_defaultFrameRotation = rotation;
                }

                // The keyboard size is how much the visible frame shrank compared with the frame
                // saved for this rotation. For example, a default height of 1920 and a visible
                // height of 1100 sends 820. If the height did not shrink but the width did, the
                // width difference is sent as the height.
                if (m_defaultFrameRect.height() > r.height())
                {
                    int h = m_defaultFrameRect.height() - r.height();
                    SendKeyboardHeight(h);
                }
                else if (m_defaultFrameRect.width() > r.width())
                {
                    int w = m_defaultFrameRect.width() - r.width();
                    SendKeyboardHeight(w);
                }
                else
                {
                    SendKeyboardHeight(0);
                }

            }
        };

        // Reads the whole text and the selection from the EditText rather than from the event
        // arguments; an exception here silently drops that one message.
        m_OnTextChangedListener =
        new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    WBInputField.this.SendTextChanged(m_editText.getText().toString(), m_editText.getSelectionStart(),m_editText.getSelectionEnd());
                }
                catch (Exception ex) {}
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
        };

        // Returning true marks every action as handled, so TextView's own handling of it is
        // skipped. Unity receives the configured m_imeAction, not actionId.
        m_OnEditorActionListener =
        new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                WBInputField.this.SendIMEAction();
                return true;
            }
        };

        // Sends the same message as the text watcher, so one keystroke that moves the caret can
        // produce two messages.
        m_OnSelectionChangedListener =
                new EditTextSelectionWatcher.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(int selStart, int selEnd) {
                        try
                        {
                            WBInputField.this.SendTextChanged(m_editText.getText().toString(), m_editText.getSelectionStart(), m_editText.getSelectionEnd());
                        }
                        catch (Exception ex) {}
                    }
                };
    }

    /**
     * selStart and selEnd must lie within initialText, because setSelection rejects positions
     * outside the text.
     */
    public void showNativeKeyboard(
        final String goname,
        final int goID,
        final int wbKeyboardType,
        final String initialText,
        final int selStart,
        final int selEnd,
        final int imeaction,
        final boolean allowenters,
        final boolean allowautosuggest)
    {

        // The owner is switched at once, so any message sent after this point carries the new
        // goID. The flag drops messages until the posted work has finished.
        synchronized (this) {
            m_suppresscallbacks = true;
            this.m_goName = goname;
            this.m_goID = goID;
        }

        m_unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {

                // m_topViewGroup is null only when the constructor failed; the flag is cleared
                // here because otherwise every later callback would stay blocked.
                if(m_topViewGroup == null )
                {
                    Log.e(LOG_TAG, "can't get top ViewGroup");
                    synchronized (WBInputField.this)
                    {
                        m_suppresscallbacks = false;
                    }
                    return;
                }

                // The frame is captured on the first show, before showSoftInput below, so it
                // stands for the window with no keyboard. Every later layout in the same
                // rotation is measured against it.
                if (m_defaultFrameRect == null) {
                    m_defaultFrameRect = new Rect();
                    m_topViewGroup.getWindowVisibleDisplayFrame(m_defaultFrameRect);
                    m_defaultFrameRotation = m_unityActivity.getWindowManager().getDefaultDisplay().getRotation();
                }

                // should we create the edit text?
                boolean updateHandlers = false;
                // One EditText is reused across shows for different fields; listeners are attached
                // only when it is newly created, as marked by updateHandlers.
                if( m_editText == null )
                {
                    updateHandlers = true;
                    m_editText = new EditTextSelectionWatcher(m_unityActivity);
                    // A 10x10 pixel view with transparent text and background stays invisible but
                    // can still take focus and IME input.
                    m_topViewGroup.addView(m_editText, 10, 10);
                    m_editText.setSingleLine(false);
                    m_editText.setTextSize(0.2f);
                    m_editText.setEms(10);
                    m_editText.setTag("com.caldeno.plugins.WBInputField");
                    m_editText.setBackgroundColor( Color.TRANSPARENT );
                    m_editText.setTextColor(Color.TRANSPARENT);
                    m_editText.setFocusableInTouchMode(true);
                }

                // Keyboard type
                m_native_keyboardtype = InputType.TYPE_CLASS_TEXT;
                switch (wbKeyboardType)
                {
                    // Unknown values share this branch; for example, a type of 42 gives a plain
                    // text keyboard.
                    case KBTYPE_Text:
                    default:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT;
                        break;
                        
                    case KBTYPE_URL:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                        break;

                    case KBTYPE_NumberPad:
                        m_native_keyboardtype = InputType.TYPE_CLASS_NUMBER;
                        break;

                    case KBTYPE_PhonePad:
                        m_native_keyboardtype = InputType.TYPE_CLASS_PHONE;
                        break;

                    case KBTYPE_Email:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;

                    case KBTYPE_DecimalPad:
                        m_native_keyboardtype = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        break;

                    case KBTYPE_NumbersAndPunctuation:
                        // This maps to a signed decimal number pad, which accepts input such as
                        // "-3.5".
                        m_native_keyboardtype = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                        break;

                    case KBTYPE_Simple:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT;
                        break;

                    case KBTYPE_CapWords:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                        break;

                    case KBTYPE_CapSentences:
                        m_native_keyboardtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                        break;
                }

                // These flags are ORed in whatever the class is; for example, Email with both
                // options false gives TEXT | EMAIL_ADDRESS | NO_SUGGESTIONS.
                if (allowenters)
                    m_native_keyboardtype |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

                if (!allowautosuggest)
                    m_native_keyboardtype |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                m_editText.setInputType(m_native_keyboardtype);

                // imeaction - default option we handle
                m_imeAction = imeaction;
                // IME_FLAG_NO_EXTRACT_UI keeps the IME out of its fullscreen extract editor, which
                // would otherwise show the hidden field's text.
                int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                switch(imeaction) 
                {
                    // NONE and unknown values keep only the no-extract flag, leaving the choice of
                    // action to the IME.
                    case IME_ACTION_NONE:
                    default:
                        break;
                    case IME_ACTION_DONE:
                        imeOptions |= EditorInfo.IME_ACTION_DONE;
                        break;
                    case IME_ACTION_NEXT:
                        imeOptions |= EditorInfo.IME_ACTION_NEXT;
                        break;
                    case IME_ACTION_SEND:
                        imeOptions |= EditorInfo.IME_ACTION_SEND;
                        break;
                    case IME_ACTION_SEARCH:
                        imeOptions |= EditorInfo.IME_ACTION_SEARCH;
                        break;
                    case IME_ACTION_GO:
                        imeOptions |= EditorInfo.IME_ACTION_GO;
                        break;
                };


                m_editText.setImeOptions(imeOptions);
                // The EditText must hold focus for showSoftInput to connect the keyboard to it.
                m_editText.requestFocus();

                m_editText.setCursorVisible(false);
                m_inputMethodManager.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);

                // On later shows the listeners are already attached, so these calls fire watcher
                // events, and those are dropped because the flag is still set.
                m_editText.setText(initialText);
                m_editText.setSelection(selStart,selEnd);
                // After inputDispose a new EditText is created, and it gets fresh listeners and
                // re-adds the layout listener that inputDispose removed.
                if( updateHandlers && m_editText != null )
                {
                    m_editText.addTextChangedListener(m_OnTextChangedListener);
                    m_editText.setOnEditorActionListener(m_OnEditorActionListener);
                    m_editText.addOnSelectionChangedListener(m_OnSelectionChangedListener);

                    // this keeps track of keyboard width/height
                    ViewTreeObserver viewTreeObserver = m_topViewGroup.getViewTreeObserver();
                    if (viewTreeObserver != null) {
                        viewTreeObserver.addOnGlobalLayoutListener(m_globalLayoutListener);
                    }
                }

                // The flag is cleared last, so every step above stays silent.
                synchronized (WBInputField.this)
                {
                    m_suppresscallbacks = false;
                }

            }
        });
    }

    /**
     * Does nothing when no EditText exists or when goID is not the current owner. Exceptions, such
     * as a selection beyond the text, are swallowed, and the flag is still cleared afterwards.
     */
    public void setTextAndSelection(final String goName, final int goID, final String initialText, final int selStart, final int selEnd)
    {
        if( m_editText == null )
            return;
        synchronized (this)
        {
            // The id is checked under the lock because showNativeKeyboard changes m_goID from
            // another thread.
            if( m_goID != goID )
                return;
            m_suppresscallbacks = true;
        }

        m_unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {

                if(m_topViewGroup == null)
                {
                    Log.e(LOG_TAG, "can't get top ViewGroup");
                    synchronized (WBInputField.this)
                    {
                        m_suppresscallbacks = false;
                    }
                    return;
                }
           
                try
                {
                    // setText is skipped when the text already matches, so an unchanged text keeps
                    // its current selection; setSelection runs only if either end differs.
                    if (!initialText.equals(m_editText.getText().toString()))
                        m_editText.setText(initialText);
                    if( (selStart != m_editText.getSelectionStart()) || (selEnd != m_editText.getSelectionEnd()) )
                        m_editText.setSelection(selStart, selEnd);
                }
                catch(Exception ex) {}

                synchronized (WBInputField.this)
                {
                    m_suppresscallbacks = false;
                }

            }
        });
    }

    // return the decimal point character "." or "," depending on countrys format
    public static char getDecimalSeperator()
    {
        // Uses the default locale, for example ',' where commas mark decimals.
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    // get the first leaf widget on the view tree
    private static View getLeafView(View v)
    {
        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                View leaf = getLeafView(vg.getChildAt(i));
                if (leaf != null)
                    return leaf;
            }
        } else
        {
            return v;
        }
        return null;
    }

    // calls from unity to native code

    public void inputHide(String goName, int fieldID)
    {
        if( m_goID != fieldID )
            return;
        if(m_editText == null )
            return;
        
        if(m_topViewGroup == null)
            return;

        m_inputMethodManager.hideSoftInputFromWindow( m_editText.getWindowToken(), 0);
    }

    /**
     * Sets m_editText to null, so the next show builds a new EditText; m_goID keeps its value.
     * Removing the view is deferred to the UI thread.
     */
    public void inputDispose()
    {
        // Cleared first so the SendKeyboardHeight(0) below is not suppressed.
        m_suppresscallbacks = false;


        if(m_editText == null )
            return;

        if(m_topViewGroup == null )
        {
            m_editText = null;
            return;
        }

        m_inputMethodManager.hideSoftInputFromWindow( m_editText.getWindowToken(), 0);

        // since the keyboard is going away no need to track the height anymore
        SendKeyboardHeight(0);

        ViewTreeObserver viewTreeObserver = m_topViewGroup.getViewTreeObserver();
        viewTreeObserver.removeOnGlobalLayoutListener(m_globalLayoutListener);
        final EditText editText = m_editText; // copy for the runnable below - to run on the main ui thread to remove it
        m_editText = null; // wipe the instance

        m_unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( editText != null )
                {
                    m_topViewGroup.removeView(editText);
                }
            }
        });
    }


    // Callbacks

    private void SendKeyboardHeight(int h)
    {
        // Only changes are forwarded, so repeated layouts at the same height send nothing. The
        // stored value starts at 0, so an initial 0 is never sent. A height that comes while
        // callbacks are suppressed is not stored either, so the next layout sends it.
        synchronized (this)
        {
            if (m_lastKeyboardHeight == h || m_suppresscallbacks)
                return;

            m_lastKeyboardHeight = h;
        }

        // If building the JSON fails, the message is dropped, but the new height has already been
        // stored, so it will not be resent.
        JSONObject json = new JSONObject();
        try {
            json.put("height", m_lastKeyboardHeight);
        } catch (JSONException e) {
            json = null;
        }

        SendData(ACTION_KB_HEIGHT, json);
    }

    /**
     * The decimal flag is set by both DecimalPad and NumbersAndPunctuation, and
     * m_native_keyboardtype reflects the most recent show.
     */
    private void SendTextChanged(String changedText, int selStart, int selEnd)
    {
        // is it a decimal keypad and the OS version hard codes period.
        if ((m_native_keyboardtype & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) 
        {
            // make sure the decimal point char is correct for this country
            char decimalChar = getDecimalSeperator();
            if (decimalChar != '.') 
            {
                // For example, with ',' as the separator, "3.5" is sent as "3,5".
                changedText = changedText.replace('.',decimalChar );
            }
        }

        JSONObject json = new JSONObject();
        try {
            // caretPos carries the selection start and selectPos the selection end; when nothing
            // is selected, both are equal.
            json.put("text", changedText);
            json.put("caretPos", selStart);
            json.put("selectPos", selEnd);
        } catch (JSONException e) {
            json = null;
        }

        SendData(ACTION_TEXT_SELECT_CHANGED, json);
    }

    /**
     * Sends the configured action rather than the one the IME reported; for example, Enter with
     * SEARCH configured still sends 2.
     */
    private void SendIMEAction()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("imeAction", m_imeAction);
        } catch (JSONException e) {
            json = null;
        }

        SendData(ACTION_IME_ACTION, json);
    }

    // general function to send the callback into unity
    void SendData(int action, JSONObject json)
    {
        if( json == null )
            return; // exit if there are no json data

        synchronized (this)
        {
            if( m_suppresscallbacks )
                return; // suppress callbacks until set is finished

            try
            {
                json.put("action", action);
                json.put("goID", m_goID);
            } catch (JSONException e) {
                json = null;
            }

            if(json == null )
                return;

            UnityPlayer.UnitySendMessage(m_goName, "OnNativeKeyboardAction", json.toString());
        }
    }
}
