/*
 * Describes a video layer by a video path, a background color string and a URL, all fixed when it
 * is built, plus the closeable flag it inherits from SimpleMediaLayer.
 */
package com.allenix.allenix.components.luminaire;

public class SimpleVideoLayer extends SimpleMediaLayer {

    private String mVideoPath;
    private String mBackgroundColor;
    private String mUrl;

    public String getVideoPath() {
        return mVideoPath;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Package-private, so only code in this package can create one, and with no setters the three
     * values never change afterwards.
     */
    SimpleVideoLayer(String videoPath, String backgroundColor, String url) {
        this.mVideoPath = videoPath;
        this.mBackgroundColor = backgroundColor;
        this.mUrl = url;
    }

}
