/*
 * Callback telling a listener that text processing has finished.
 */
package com.talsatec.app.waferTab.chat.editor.text;

public interface TextProcessingListener {
    void onTextProcessingComplete();
}
