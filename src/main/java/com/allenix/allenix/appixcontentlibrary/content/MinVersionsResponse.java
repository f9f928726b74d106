/*
 * Gson model: minimum Android app version string plus a success flag.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import com.google.gson.annotations.SerializedName;

class MinVersionsResponse
{
    @SerializedName("min_app_version_android")
    public String minVersion;

    public boolean success;
}
