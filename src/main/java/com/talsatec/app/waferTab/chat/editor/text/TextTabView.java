/*
 * Runs the chat editor's text tab, which has two views: an editable field for typing, and a
 * preview label that shows the trimmed text in user-chosen colors and takes rotate, translate and
 * scale gestures. Tab selection, the keyboard toggle label, the back key and the settings dialog
 * callbacks all change the same state: whether the keyboard is open, whether the field or the
 * preview is visible, and whether the header buttons and gestures are active. Each text edit
 * refreshes the quick-send, settings and clear controls. The trimmed field contents are the tab's
 * data, cached into a RecentChat and restored from it. onTabCreated must run first, because it
 * looks up the views and creates the field, preview and dialog that every other method uses.
 */
package com.talsatec.app.waferTab.chat.editor.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.app.waferTab.chat.editor.multitouch.MultiTouchListener;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TextTabView extends ComposingTabView
        implements TextWatcher, View.OnClickListener,
        TextEditorSettingsDialog.OnTextSettingChangeListener, EditTextEx.OnKeyBoardListener {

    private static final COLOR DEFAULT_TEXT_COLOR = COLOR.WHITE;
    private static final int DEFAULT_TEXT_BACKGROUND_COLOR = COLOR.CUSTOM_TEXT_TAB_BG.get();

    /**
     * Only openKeyBoard sets this true, and hideKeyBoard and forcefullyHideKeyBoard set it false;
     * openHideKeyboard and the back key use it to choose between opening and hiding.
     */
    private boolean isKeyOpen;

    private MultiTouchListener multiTouch;
    private RelativeLayout rel_text_main;
    private EditTextEx editText;
    /**
     * repositionTextView replaces this with a newly inflated instance, so anything attached to the
     * old instance is lost.
     */
    private GesturedTextView textView;
    private TextView tv_hide_and_show_keyboard;
    private Button mBtnQuickSend;

    /**
     * The preview's colors change only through the settings dialog callbacks; the edit field
     * ignores them.
     */
    private COLOR COLOR_TEXT = DEFAULT_TEXT_COLOR;
    private int color_text_background = DEFAULT_TEXT_BACKGROUND_COLOR;

    private final InputMethodManager inputMethodManager;

    private TextEditorSettingsDialog settingsDialog;

    public TextTabView(ChatActivity chatActivity) {
        super(chatActivity, EditorTabType.TAB_TEXT);
        inputMethodManager = (InputMethodManager) chatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onTabCreated() {
        tabLayout = getLayoutInflater().inflate(R.layout.include_chat_text_layout, null);

        // The header controls and tab selector live in the activity layout, not in tabLayout, so
        // they are looked up through the activity.
        mBtnQuickSend = (Button) getActivity().findViewById(R.id.btnquick_send);
        tv_hide_and_show_keyboard = (TextView) getActivity().findViewById(R.id.tv_hide_and_show_keyborad);

        rl_selector = getActivity().findViewById(R.id.rl_inn_text);
        iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_text_overlay);
        iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_text);

        tv_hide_and_show_keyboard.setTypeface(getTypeface(), Typeface.BOLD);
        mBtnQuickSend.setTypeface(getTypeface(), Typeface.BOLD);

        tv_hide_and_show_keyboard.setOnClickListener(this);
        mBtnQuickSend.setOnClickListener(this);
        // Passing false shows the header only if the tab is already selected, and at creation it
        // is normally not.
        setHeaderActionsVisibility(false);
        initializeView();
        settingsDialog = new TextEditorSettingsDialog(chatActivity, this);
    }

    private void initializeView() {
        editText = (EditTextEx) tabLayout.findViewById(R.id.tv_chat_sending_data);
        rel_text_main = (RelativeLayout) tabLayout.findViewById(R.id.rel_text_main);

        // margin

        Resources resources = getActivity().getResources();
        // These convert dp to pixels and truncate; at density 2.0, 18dp gives 36px and 46dp gives
        // 92px.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics());
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, resources.getDisplayMetrics());

        RelativeLayout.LayoutParams rel_editText_surface = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rel_editText_surface.setMargins(left, top, 0, 0);
        rel_text_main.setLayoutParams(rel_editText_surface);

        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();
        // The edit field is always black text on a transparent background; user colors apply only
        // to the preview.
        setEditTextColor();
        editText.setOnKeyBoardCloseListener(this);
        editText.setTypeface(typeFace);
        editText.setSelected(true);
        editText.setEnabled(true);
        editText.setCursorVisible(true);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);

        editText.addTextChangedListener(this);

        textView = (GesturedTextView) getLayoutInflater().inflate(R.layout.include_touch_text, null);
        rel_text_main.addView(textView);

        // Creating the gesture listener does not attach it; isTextTouch and repositionTextView
        // attach or detach it.
        multiTouch = new MultiTouchListener();
        multiTouch.setIsRotateEnabled(true);
        multiTouch.setIsTranslateEnabled(true);
        multiTouch.setIsScaleEnabled(true);

        checkAndSetAllowQuickTextSend();
    }

    public void setTextData(String data) {
        // Both views get the raw text, then updateTextBackground overwrites the preview with the
        // trimmed text, so "  hi " stays in the field but the preview shows "hi".
        editText.setText(data);
        textView.setText(data);
        updateTextBackground();
    }

    @Override
    public void restoreInstanceState(RecentChat feeRecentChat) {
        String text = feeRecentChat.realmGet$textTabCache();
        // don't use containsData() method here, the edit text has not been restored yet.
        if (!AppUtils.isEmpty(text)) {
            setTextData(text);
        }
    }

    @Override
    public void storeInstanceState(RecentChat feeRecentChat) {
        // When nothing is typed this stores an empty string, which restoreInstanceState then
        // skips.
        feeRecentChat.realmSet$textTabCache(getData());
    }

    @Override
    public boolean containsData() {
        return AppUtils.isNonEmpty(getData());
    }

    @Override
    public Directory getViewDirectory() {
        return Directory.invalid;
    }

    @Override
    public String getData() {
        // Trimming makes whitespace-only input count as no data in containsData.
        return editText.getText().toString().trim();
    }

    @Override
    protected void onTabSelectedToggle(boolean isTabSelected) {
        super.onTabSelectedToggle(isTabSelected);
        setHeaderActionsVisibility(false);
        // On select this enables gestures, but openKeyBoard below disables them again; on deselect
        // they stay off.
        isTextTouch(isTabSelected);
        isSetHint(isTabSelected);
        if (isTabSelected) {
            checkAndSetAllowQuickTextSend();
            openKeyBoard();
            editTextVisibility(true);
            textVisibility(true);
            // The listener is reattached because onClick detaches it after a quick send.
            mBtnQuickSend.setOnClickListener(this);
        } else {
            forcefullyHideKeyBoard();
            hideSettingsDialog();
        }
    }

    public void setOnProcessingListener(TextProcessingListener textProcessingListener) {
        // The listener is one-shot: it removes itself on the first visibility change and reports
        // completion only if that change is to VISIBLE. It is set on the current preview instance,
        // so a later repositionTextView drops it.
        textView.setOnVisibilityChangedListener(new GesturedTextView.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                textView.setOnVisibilityChangedListener(null);
                if (visibility == View.VISIBLE) {
                    // Text view is shown, so text processing is completed
                    textProcessingListener.onTextProcessingComplete();
                }
            }
        });
    }

    @Override
    public synchronized void onPreSending(boolean isForWafer) {
        ArrayList<ComposingTabView> validViews = chatActivity.getViewsContainingData();
        // Hiding the keyboard swaps the field for the preview before setMultiOrder runs.
        if (needsProcessing(validViews)) {
            forcefullyHideKeyBoard();
            setMultiOrder();
        }
    }

    public boolean needsProcessing(ArrayList<ComposingTabView> validViews) {
        // Processing is needed only when the field is visible, holds text, and at least one other
        // tab holds data; with text plus a photo the size is 2, giving true, but text alone gives
        // false.
        return editText.getVisibility() == View.VISIBLE && containsData() && validViews.size() > 1;
    }

    @Override
    public void resetState(boolean clearText) {
        editText.setText("");
        textView.setText("");
        // The cleared preview is replaced by a fresh instance, and the clear icon ends up disabled
        // because the field is now empty.
        repositionTextView();
        updateTextBackground();
        setTabClearIconEnabled(containsData());

        mBtnQuickSend.setOnClickListener(this);
        resetSettings();
    }

    @Override
    public Set<EditorTabType> getViewOrder() {
        // A LinkedHashSet keeps each type at its first insertion. With text present, TAB_TEXT
        // lands after TAB_STICKER and the later add does nothing; with no text it ends up last.
        Set<EditorTabType> viewOrder = new LinkedHashSet<>();

        viewOrder.add(EditorTabType.TAB_VIDEO);
        viewOrder.add(EditorTabType.TAB_PHOTO);
        viewOrder.add(EditorTabType.TAB_STICKER);
        if (containsData()) {
            viewOrder.add(EditorTabType.TAB_TEXT);
        }
        viewOrder.add(EditorTabType.TAB_SKETCH);
        viewOrder.add(EditorTabType.TAB_AUDIO);
        viewOrder.add(EditorTabType.TAB_TEXT);

        return viewOrder;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable text) {
        // Only afterTextChanged reacts, refreshing the send, settings and clear controls on every
        // edit.
        checkAndSetAllowQuickTextSend();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hide_and_show_keyborad:
                openHideKeyboard();
                break;
            case R.id.btnquick_send:
                if (containsData()) {
                    // The listener is removed before sending so that repeat taps do nothing;
                    // onTabSelectedToggle and resetState put it back.
                    mBtnQuickSend.setOnClickListener(null);
                    QuickSendListener quickSendListener = getActivity();
                    quickSendListener.quickSendText();
                }
                break;
        }
    }

    @Override
    public void onTextBgChange(int color) {
        this.color_text_background = color;
        // A color change repaints the preview at once; with no data it stays transparent with
        // black text.
        setDisplayTextColor();
    }


    @Override
    public void onTextColorChange(COLOR color) {
        this.COLOR_TEXT = color;
        setDisplayTextColor();
    }

    @Override
    public void onSettingDialogOpen(boolean isOpen) {
        // While the dialog is open the keyboard is hidden, gestures are off, the label reads as
        // the show action, and the header is hidden.
        if (isOpen) {
            forcefullyHideKeyBoard();
        }
        isTextTouch(!isOpen);
        setTextHideOpenText(true);
        setHeaderActionsVisibility(isOpen);
    }

    private void setHeaderActionsVisibility(boolean settingDialogOpen) {
        // The header is visible only when the tab is selected and the argument is false; callers
        // pass false to mean no dialog is open.
        int visibility = (isTabSelected() && !settingDialogOpen ? View.VISIBLE : View.GONE);
        mBtnQuickSend.setVisibility(visibility);
        tv_hide_and_show_keyboard.setVisibility(visibility);
    }

    private void setTextHideOpenText(boolean showOpen) {
        // True selects the show-keyboard string and false the hide-keyboard string.
        tv_hide_and_show_keyboard.setText(!showOpen ? R.string.xml_hide_keybord : R.string.xml_show_keybord);
    }

    private void openKeyBoard() {
        // Taps on the toggle label are ignored until the delayed task puts the listener back 400
        // ms later; hideKeyBoard does the same with 200 ms.
        tv_hide_and_show_keyboard.setOnClickListener(null);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        setTextHideOpenText(false);
        isKeyOpen = true;
        editTextVisibility(true);
        textVisibility(true);
        setHeaderActionsVisibility(false);
        setEditTextColor();
        isTextTouch(false);
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_hide_and_show_keyboard.setOnClickListener(TextTabView.this);
                editText.requestFocus();
            }
        }, 400);
    }

    private void hideKeyBoard() {
        tv_hide_and_show_keyboard.setOnClickListener(null);
        isKeyOpen = false;
        setTextHideOpenText(true);
        setHeaderActionsVisibility(false);
        // The preview is replaced before updateTextBackground fills the new instance with the
        // trimmed text and colors.
        repositionTextView();
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        updateTextBackground();
        // With the keyboard hidden, the field is hidden and the preview shows only if there is
        // data.
        textVisibility(false);
        editTextVisibility(false);
        textView.setFocusableInTouchMode(false);
        isTextTouch(true);
        setMultiOrder();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_hide_and_show_keyboard.setOnClickListener(TextTabView.this);
                editText.requestFocus();
            }
        }, 200);
    }

    private synchronized void openHideKeyboard() {
        if (isKeyOpen) {
            hideKeyBoard();
        } else {
            openKeyBoard();
        }
        setHeaderActionsVisibility(false);
    }

    @Override
    public void onKeyBoardBackPressed() {
        if (isKeyOpen) {
            hideKeyBoard();
        }
    }

    public synchronized void forcefullyHideKeyBoard() {
        // This copies the untrimmed text, which updateTextBackground below replaces with the
        // trimmed text.
        textView.setText(editText.getText());
        AppUtils.hideKeyboard(editText);
        isKeyOpen = false;
        setTextHideOpenText(true);
        editTextVisibility(false);
        textVisibility(false);
        updateTextBackground();
    }

    private void textVisibility(boolean FLAG) {
        // True means editing, so the preview is hidden; false shows it only when there is data,
        // and an empty preview stays hidden.
        if (FLAG) {
            textView.setVisibility(View.GONE);
        } else {
            if (containsData()) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    private void editTextVisibility(boolean FLAG) {
        editText.setVisibility(FLAG ? View.VISIBLE : View.GONE);
    }

    private void checkAndSetAllowQuickTextSend() {
        // containsData is evaluated separately for each control, each time against the current
        // field text.
        mBtnQuickSend.setBackgroundResource((containsData() ? R.drawable.ic_quick_send : R.drawable.ic_quick_send_inactive));
        setTabSettingsIconEnabled(containsData(), true);
        setTabClearIconEnabled(containsData());
        setAllowSeekBarToSend();
    }

    private void setDisplayTextColor() {
        // With no data the preview falls back to a transparent background and black text, whatever
        // colors the user chose.
        textView.setBackgroundColor(containsData() ? color_text_background : COLOR.TRANSPARENT.get());
        textView.setTextColor(containsData() ? COLOR_TEXT.get() : COLOR.BLACK.get());
    }

    private void setEditTextColor() {
        editText.setBackgroundColor(COLOR.TRANSPARENT.get());
        editText.setTextColor(COLOR.BLACK.get());
    }

    private void isSetHint(boolean FLAG) {
        // The hint shows only while the tab is selected.
        editText.setHint(FLAG ? getStringResource(R.string.xml_write_sms) : "");
    }

    private void isTextTouch(boolean TOUCH) {
        textView.setOnTouchListener(TOUCH ? multiTouch : null);
    }

    private void repositionTextView() {
        // The touch listener is removed from the old preview, and a fresh view is added with the
        // gesture listener attached, inflated as in initializeView.
        rel_text_main.removeView(textView);
        textView.setOnTouchListener(null);
        textView = (GesturedTextView) LayoutInflater.from(getActivity()).inflate(R.layout.include_touch_text, null);
        rel_text_main.addView(textView);
        textView.setOnTouchListener(multiTouch);
    }

    private void updateTextBackground() {
        textView.setText(getData());
        setDisplayTextColor();
        setAllowSeekBarToSend();
    }

    @Override
    public void onExtraOptionClicked() {
        // The dialog is null until onTabCreated runs, so these dialog calls do nothing before
        // creation.
        if (settingsDialog != null) {
            settingsDialog.show();
        }
    }

    private void hideSettingsDialog() {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }

    private void resetSettings() {
        if (settingsDialog != null) {
            settingsDialog.onDefaultSetting();
        }
    }
}
