/*
 * Wraps the asset path of one tone and derives a display title, e.g. "tones/soft_bell.mp3" gives
 * "soft bell".
 */
package com.talsatec.app.waferTab.settings.notification;

import java.io.File;

public class RingTone
{
    private final String filePath;

    RingTone(String filePath)
    {
        this.filePath = filePath;
    }

    public String getTitle()
    {
        // Keeps only the text before the first dot.
        String name = new File(filePath).getName().split("\\.")[0];
        return name.replace("_", " ");
    }

    public String getFilePath()
    {
        return filePath;
    }
}
