/*
 * Receives a flag telling whether the editor settings panel is visible.
 */
package com.talsatec.app.waferTab.chat.editor;

public interface EditorSettingsDelegate {
  void onEditorSettingVisible(boolean visible);
}
