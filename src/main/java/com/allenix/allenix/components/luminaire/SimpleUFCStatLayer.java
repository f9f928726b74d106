/*
 * Mutable holder for a stat layer that combines three image paths (header, headshot and
 * background) with a UFCStat value and the UFCStatMessage it belongs to. Each field starts as
 * null, is filled through its setter after construction and is returned unchanged by its getter.
 */
package com.allenix.allenix.components.luminaire;

import com.allenix.allenix.components.data.UFCStat;
import com.allenix.allenix.components.messages.UFCStatMessage;

public class SimpleUFCStatLayer extends SimpleMediaLayer {
    private String mHeaderImagePath;
    private String mHeadshotImagePath;
    private String mBackgroundImagePath;
    /**
     * Stat and message are kept by reference, so the getters return the same objects that were
     * passed in and any change made to them is seen here too.
     */
    private UFCStat mStat;
    private UFCStatMessage mMessage;

    public String getHeaderImagePath() {
        return mHeaderImagePath;
    }

    public void setHeaderImagePath(String headerImagePath) {
        mHeaderImagePath = headerImagePath;
    }

    public String getHeadshotImagePath() {
        return mHeadshotImagePath;
    }

    public void setHeadshotImagePath(String headshotImagePath) {
        this.mHeadshotImagePath = headshotImagePath;
    }

    public String getBackgroundImagePath() {
        return mBackgroundImagePath;
    }

    public void setBackgroundImagePath(String backgroundImagePath) {
        this.mBackgroundImagePath = backgroundImagePath;
    }

    public UFCStat getStat() {
        return mStat;
    }

    public void setStat(UFCStat stat) {
        this.mStat = stat;
    }

    public UFCStatMessage getMessage() {
        return mMessage;
    }

    public void setMessage(UFCStatMessage message) {
        this.mMessage = message;
    }
}
