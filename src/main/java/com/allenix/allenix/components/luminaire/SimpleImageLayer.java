/*
 * Describes an image layer by an image path, a background color string and a URL, all fixed when
 * it is built, plus the closeable flag it inherits from SimpleMediaLayer.
 */
package com.allenix.allenix.components.luminaire;

public class SimpleImageLayer extends SimpleMediaLayer {

    private String mImagePath;
    private String mBackgroundColor;
    private String mUrl;

    public String getImagePath() {
        return mImagePath;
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
    SimpleImageLayer (String imagePath, String backgroundColor, String url) {
        this.mImagePath = imagePath;
        this.mBackgroundColor = backgroundColor;
        this.mUrl = url;
    }
}
