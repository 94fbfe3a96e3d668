/*
 * Checks WBInputField, the hidden EditText behind Unity's native keyboard. It looks at the field's
 * state, the shadowed input method manager and the JSON lines sent to Amount's
 * OnNativeKeyboardAction. Each test shows the field for object Amount with id 7 and text 12 and
 * finds the EditText by its tag. It then types through an InputConnection, presses the action key
 * or shrinks the window as a keyboard would. Expected messages carry action 0 for a keyboard
 * height, 1 for text and selection and 2 for the action key, each with goID 7. Calls naming Other
 * with id 8 must have no effect.
 */
package com.caldeno.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.caldeno.UnityHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class WBInputFieldTest extends UnityHost {
    /**
     * Each expected line is this prefix followed by one JSON object.
     */
    private static final String SENT = "Amount OnNativeKeyboardAction ";
    private WBInputField inputField;
    private EditText editText;

    @Before
    public void createField() {
        inputField = new WBInputField();
    }

    /**
     * The EditText is looked up again after every show, since a show after inputDispose builds a
     * new one.
     */
    private void show(int keyboardType, int imeAction, boolean allowEnters, boolean allowAutosuggest) {
        inputField.showNativeKeyboard("Amount", 7, keyboardType, "12", 2, 2, imeAction, allowEnters, allowAutosuggest);
        editText = inputFieldEditText(activity);
    }

    /**
     * Robolectric's input method manager records the plug-in's show and hide requests, so this
     * reads whether the last one was a show.
     */
    private boolean keyboardShown() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void showNativeKeyboardSetsUpTheHiddenFieldAndAsksForTheKeyboard() {
        show(WBInputField.KBTYPE_DecimalPad, WBInputField.IME_ACTION_DONE, false, false);
        // A decimal pad without autosuggest gets the number class, the decimal flag and the
        // no-suggestions flag. Without allowEnters there is no multi-line flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, editText.getInputType());
        // IME_FLAG_NO_EXTRACT_UI is added to the chosen action in every case checked in this
        // class.
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, editText.getImeOptions());
        assertEquals("12", editText.getText().toString());
        assertEquals(2, editText.getSelectionStart());
        assertTrue(keyboardShown());

        // A game view with no view group above it gets no field, and the show does not crash.
        activity.setContentView(new FrameLayout(activity));
        // The new content has no game view, so no tagged EditText may appear and the call must not
        // throw.
        new WBInputField().showNativeKeyboard("Amount", 7, WBInputField.KBTYPE_Text, "12", 2, 2, WBInputField.IME_ACTION_DONE, false, true);
        assertNull(inputFieldEditText(activity));
    }

    @Test
    public void eachKeyboardTypeAndImeActionGivesItsInputTypeAndOptions() {
        int text = InputType.TYPE_CLASS_TEXT, number = InputType.TYPE_CLASS_NUMBER;
        // Indexed by keyboard type value 0 to 9; index 7 gives plain text, the same as index 0.
        int[] inputTypes = {text, text | InputType.TYPE_TEXT_VARIATION_URI, number, InputType.TYPE_CLASS_PHONE,
                text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, number | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                number | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, text,
                text | InputType.TYPE_TEXT_FLAG_CAP_WORDS, text | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES};
        // Indexed by IME action value 0 to 5. The loop uses type % 6, so types 6 to 9 reuse
        // actions 0 to 3.
        int[] imeActions = {EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE};
        for (int type = 0; type < inputTypes.length; type++) {
            // With allowEnters true every type also carries TYPE_TEXT_FLAG_MULTI_LINE, and
            // allowAutosuggest true keeps the no-suggestions flag off.
            show(type, type % imeActions.length, true, true);
            assertEquals(inputTypes[type] | InputType.TYPE_TEXT_FLAG_MULTI_LINE, editText.getInputType());
            assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeActions[type % imeActions.length], editText.getImeOptions());
        }
        // Unknown values give plain text and no action.
        show(42, 42, false, true);
        // 42 is outside both tables, and with allowEnters false the result is the bare text class.
        assertEquals(text, editText.getInputType());
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI, editText.getImeOptions());
        // Unity's own text on each show is not echoed.
        assertEquals(List.of(), sent());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void typingAndSelectingAreSentWithTheLocalesSeparatorOnDecimalPadsOnly() {
        // Under de-DE the decimal separator is a comma.
        show(WBInputField.KBTYPE_DecimalPad, WBInputField.IME_ACTION_DONE, false, false);
        InputConnection keyboard = editText.onCreateInputConnection(new EditorInfo());
        // .5 at caret 2 gives 12.5 with caret 4, sent as 12,5 because a decimal pad reports the
        // locale's separator.
        keyboard.commitText(".5", 1);
        keyboard.setSelection(1, 3);
        // The committed state only has to appear somewhere among the lines, but the line for the
        // 1..3 selection must be the last.
        List<String> sent = sent();
        assertTrue(sent.contains(SENT + "{\"text\":\"12,5\",\"caretPos\":4,\"selectPos\":4,\"action\":1,\"goID\":7}"));
        assertEquals(SENT + "{\"text\":\"12,5\",\"caretPos\":1,\"selectPos\":3,\"action\":1,\"goID\":7}", sent.get(sent.size() - 1));

        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, false);
        // On a text keyboard the dot is kept: 12 plus . at caret 2 is sent as 12. with caret 3.
        editText.onCreateInputConnection(new EditorInfo()).commitText(".", 1);
        sent = sent();
        assertEquals(SENT + "{\"text\":\"12.\",\"caretPos\":3,\"selectPos\":3,\"action\":1,\"goID\":7}", sent.get(sent.size() - 1));
    }

    @Test
    public void theActionKeySendsTheShownImeAction() {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_GO, false, true);
        // imeAction 1 is the plug-in's GO value given at show time, not the EditorInfo DONE passed
        // here.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of(SENT + "{\"imeAction\":1,\"action\":2,\"goID\":7}"), sent());
    }

    @Test
    public void theKeyboardHeightIsSentOnlyWhenItChanges() {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        // The first shrink reports 200. The extra global layout, with no size change, must send
        // nothing. The second shrink takes 100 more and is reported as the total, 300.
        shrinkWindow(editText, 200);
        editText.getViewTreeObserver().dispatchOnGlobalLayout();
        shrinkWindow(editText, 100);
        assertEquals(List.of(SENT + "{\"height\":200,\"action\":0,\"goID\":7}", SENT + "{\"height\":300,\"action\":0,\"goID\":7}"), sent());
    }

    @Test
    public void aHeightSuppressedByATextUpdateIsSentOnTheNextLayoutAndARotationIsNoKeyboard() throws InterruptedException {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        // Unity's thread sets the text while the keyboard's layout comes in.
        Thread unity = new Thread(() -> inputField.setTextAndSelection("Amount", 7, "42", 2, 2));
        // The thread is joined before the resize, so the text update lands first; the 100-pixel
        // height must still be sent on the following layout.
        unity.start();
        unity.join();
        shrinkWindow(editText, 100);
        assertEquals(List.of(SENT + "{\"height\":100,\"action\":0,\"goID\":7}"), sent());

        // The keyboard closes as the device turns; the landscape frame is no keyboard.
        RuntimeEnvironment.setQualifiers("+land");
        // After the switch to landscape and no further shrink, the report is height 0, the second
        // line sent in this test.
        shrinkWindow(editText, 0);
        assertEquals(SENT + "{\"height\":0,\"action\":0,\"goID\":7}", sent().get(1));
    }

    @Test
    public void setTextAndSelectionUpdatesTheShownFieldOnlyAndEchoesNothing() {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        // Sets a 0..2 selection on the shown field. The update for Other with id 8 must leave it
        // alone, and neither call may send a line.
        inputField.setTextAndSelection("Amount", 7, "42", 0, 2);
        inputField.setTextAndSelection("Other", 8, "99", 1, 1);
        assertEquals("42", editText.getText().toString());
        assertEquals(0, editText.getSelectionStart());
        assertEquals(2, editText.getSelectionEnd());
        assertEquals(List.of(), sent());
    }

    @Test
    public void inputHideHidesTheKeyboardForTheShownFieldOnly() {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        // A hide for another object or id leaves the keyboard up; only Amount with id 7 closes it.
        inputField.inputHide("Other", 8);
        assertTrue(keyboardShown());
        inputField.inputHide("Amount", 7);
        assertFalse(keyboardShown());
    }

    @Test
    public void inputDisposeSendsHeightZeroOnceAndRemovesTheFieldUntilTheNextShow() {
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        // No height was reported before this dispose, so it sends nothing.
        inputField.inputDispose();
        assertEquals(List.of(), sent());
        assertNull(inputFieldEditText(activity));

        // Kept to show that the next show builds a new EditText.
        EditText disposed = editText;
        show(WBInputField.KBTYPE_Text, WBInputField.IME_ACTION_DONE, false, true);
        assertNotSame(disposed, editText);
        shrinkWindow(editText, 200);
        // After 200 was reported, disposing sends height 0 exactly once.
        inputField.inputDispose();
        assertEquals(List.of(SENT + "{\"height\":200,\"action\":0,\"goID\":7}", SENT + "{\"height\":0,\"action\":0,\"goID\":7}"), sent());
        assertNull(inputFieldEditText(activity));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theDecimalSeparatorIsTheLocales() {
        // Under de-DE the returned separator is the same comma the typing test sends.
        assertEquals(',', WBInputField.getDecimalSeperator());
    }
}
