/*
 * Abstract base for one tab of the chat message editor. The constructor calls onTabCreated before
 * a subclass's own field initializers and constructor body run, so the subclass builds its views
 * there. A tab counts as selected exactly when its overlay image is visible. Subclasses save and
 * restore their content through RecentChat and report it through getData and containsData. The
 * helper methods change the settings and clear icons that ChatActivity owns.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.Directory;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ComposingTabView {
  /**
   * Holds the simple name of the runtime subclass, not of this base class.
   */
  protected String TAG = getClass().getSimpleName();

  protected ChatActivity chatActivity;
  /**
   * Subclasses must assign these in onTabCreated. The selection and locking methods dereference
   * them without null checks.
   */
  protected ImageView iv_tab_selector, iv_tab_selector_overlay;
  protected View rl_selector, tabLayout;

  private EditorTabType tabType;

  public ComposingTabView(ChatActivity chatActivity, EditorTabType tabType) {
    this.chatActivity = chatActivity;
    this.tabType = tabType;
    onTabCreated();
  }

  /**
   * Tab order for the slider area
   */
  public Set<EditorTabType> getViewOrder() {
    // A LinkedHashSet keeps insertion order, so iteration yields video first and audio last.
    // HIDDEN is never included, and a new set is built on each call.
    Set<EditorTabType> viewOrder = new LinkedHashSet<>();
    viewOrder.add(EditorTabType.TAB_VIDEO);
    viewOrder.add(EditorTabType.TAB_PHOTO);
    viewOrder.add(EditorTabType.TAB_STICKER);
    viewOrder.add(EditorTabType.TAB_TEXT);
    viewOrder.add(EditorTabType.TAB_SKETCH);
    viewOrder.add(EditorTabType.TAB_AUDIO);
    return viewOrder;
  }

  protected abstract void onTabCreated();

  public EditorTabType getTabType() {
    return tabType;
  }

  /**
   * Does nothing by default; subclasses override it to prepare their data before sending.
   */
  public synchronized void onPreSending(boolean useSelectedFont) {
  }

  protected Typeface getTypeface() {
    MainApplication instance = MainApplication.getInstance();
    return instance.getAppTypeFace();
  }

  public final void onTabSelected() {
    onTabSelectedToggle(true);
  }

  public final void onTabCollapsed() {
    onTabSelectedToggle(false);
  }

  protected void onTabSelectedToggle(boolean show) {
    int overlayVisibility = show ? View.VISIBLE : View.INVISIBLE;
    iv_tab_selector_overlay.setVisibility(overlayVisibility);
  }

  protected boolean isTabSelected() {
    return iv_tab_selector_overlay.getVisibility() == View.VISIBLE;
  }

  /**
   * Clears up the state and resets the views of the tab
   *
   * @param lockTabs - whether the tabs should be locked
   */
  public abstract void resetState(boolean lockTabs);

  /**
   * @return - the directory used for this tab's data
   */
  public abstract Directory getViewDirectory();

  public EditorTabType getViewType() {
    return tabType;
  }

  /**
   * Save the state of this tab into the chat
   */
  public abstract void storeInstanceState(RecentChat chat);

  /**
   * Get data for the the current tab view
   */
  public abstract String getData();

  /**
   * Check if current tab view contains any data
   */
  public abstract boolean containsData();

  /**
   * Restore the state of this tab from the chat
   */
  public abstract void restoreInstanceState(RecentChat chat);

  /**
   * Path for media used by this tab
   */
  public void setMediaFilePath(String mediaPath) {
  }

  public View getTabToggleViewLayout() {
    return rl_selector;
  }

  public View getViewLayout() {
    return tabLayout;
  }

  /**
   * Locking disables clicks on the selector and halves the icon alpha (128 against 255). It always
   * hides the overlay, so isTabSelected then returns false.
   */
  public void toggleLockTab(boolean lock) {
    rl_selector.setClickable(!lock);
    iv_tab_selector.setImageAlpha(lock ? 128 : 255);
    iv_tab_selector_overlay.setVisibility(View.INVISIBLE);
  }

  public void onExtraOptionClicked() {
    // called when setting icon from the header is taped
  }

  protected ChatActivity getActivity() {
    return chatActivity;
  }

  protected LayoutInflater getLayoutInflater() {
    return LayoutInflater.from(getActivity());
  }

  protected String getStringResource(@StringRes int redId) {
    return getActivity().getString(redId);
  }

  protected void setAllowSeekBarToSend() {
    chatActivity.setAllowSeekBarToSend();
  }

  protected void setMultiOrder() {
    chatActivity.setOrderMultilayer(tabType);
  }

  /**
   * enabled sets the icon's alpha and whether it responds to touch; visible chooses VISIBLE or
   * GONE. The icon image is changed only when visible is true.
   */
  protected void setTabSettingsIconEnabled(boolean enabled, boolean visible) {
    ImageView settingImage = chatActivity.getSettingImage();
    settingImage.setImageAlpha(enabled ? 255 : 128);
    settingImage.setEnabled(enabled);
    settingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) setSettingsIcon(settingImage);
  }

  private void setSettingsIcon(ImageView settingImage) {
    // TAB_VIDEO, TAB_AUDIO and HIDDEN keep whatever image the settings icon already has.
    switch (tabType) {
      case TAB_PHOTO:
        settingImage.setImageResource(R.drawable.ic_left_editor_photos);
        break;
      case TAB_STICKER:
        settingImage.setImageResource(R.drawable.ic_left_editor_stickers);
        break;
      case TAB_TEXT:
      case TAB_SKETCH:
        settingImage.setImageResource(R.drawable.ic_left_editor_paint);
        break;
    }
  }

  protected void setTabClearIconEnabled(boolean enabled) {
    ImageView deleteSettingImage = chatActivity.getSettingClearImage();
    // The clear icon stays shown while any view holds data. For example, enabled false with
    // another tab holding text still leaves it visible and enabled.
    enabled = enabled || !chatActivity.getViewsContainingData().isEmpty();
    if (enabled) {
      deleteSettingImage.setEnabled(true);
      deleteSettingImage.setVisibility(View.VISIBLE);
    } else {
      deleteSettingImage.setEnabled(false);
      deleteSettingImage.setVisibility(View.GONE);
    }
  }
}
