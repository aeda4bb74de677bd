/*
 * Callback asking a listener to send the current text at once.
 */
package com.talsatec.app.waferTab.chat.editor.text;

public interface QuickSendListener {
    void quickSendText();
}
