/*
 * Callbacks through which the settings dialog pushes color and brush-size choices.
 */
package com.talsatec.app.waferTab.chat.editor.sketch;

import com.talsatec.enums.COLOR;

interface SketchSettingsDelegate {

    void onColorChange(COLOR color);

    void onBrushSizeChange(int progress);
}
