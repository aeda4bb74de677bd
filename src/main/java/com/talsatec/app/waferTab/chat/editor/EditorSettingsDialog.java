/*
 * Base class for editor settings panels anchored to the bottom of the screen. The constructor
 * inflates the given layout, then makes the window full width, transparent, undimmed and
 * non-cancelable. It also bolds the title and wires the close button. The layout must contain
 * tv_dialog_title and iv_close_setting_dialog, because both are used without null checks. The
 * overridden show and dismiss report visibility to the chat activity. A click on close dismisses
 * the panel; every other click goes to onViewClicked.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;

public abstract class EditorSettingsDialog extends Dialog implements View.OnClickListener {

  private ChatActivity chatActivity;

  public EditorSettingsDialog(ChatActivity activity, int layoutResource) {
    super(activity, R.style.dialogSlideAnim);
    this.chatActivity = activity;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(layoutResource);
    setWindow();
    setCancelable(false);
    setCanceledOnTouchOutside(false);

    Typeface typeface = MainApplication.getInstance().getAppTypeFace();
    TextView tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
    tv_dialog_title.setTypeface(typeface, Typeface.BOLD);

    View iv_close_setting_dialog = findViewById(R.id.iv_close_setting_dialog);
    iv_close_setting_dialog.setOnClickListener(this);
  }

  protected void onViewClicked(View view) {
  }

  private void setWindow() {
    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the activity behind it. Together
      // with zero dim, the chat stays visible and usable.
      window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      // The current attributes are copied before the overrides, so the window keeps its other
      // settings.
      layoutParams.copyFrom(window.getAttributes());
      layoutParams.dimAmount = 0.0f;
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(layoutParams);
      window.setGravity(Gravity.BOTTOM);
    }
  }

  public abstract void onDefaultSetting();

  /**
   * Goes through the overridden show and dismiss, so the activity is told about the change in both
   * directions.
   */
  public void toggleShow() {
    if (isShowing()) dismiss();
    else show();
  }

  @Override public void show() {
    super.show();
    chatActivity.onEditorSettingVisible(true);
  }

  @Override public void dismiss() {
    super.dismiss();
    chatActivity.onEditorSettingVisible(false);
  }

  protected ChatActivity getActivity() {
    return chatActivity;
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_close_setting_dialog:
        dismiss();
        break;
      default:
        onViewClicked(view);
        break;
    }
  }
}
