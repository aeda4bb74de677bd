// Stand-in for yqritc's ScalableType (library not served): how a ScalableVideoView fits its video.
package com.yqritc.scalablevideoview;

public enum ScalableType {
    /** The whole video, scaled to fit inside the view and centred, keeping its aspect ratio. */
    FIT_CENTER
}
