/*
 * Gson-mapped holder of one company key, read and written as company_key.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import com.google.gson.annotations.SerializedName;

public class Company {

    @SerializedName("company_key")
    public String companyKey;

    public Company(String companyKey) {
        this.companyKey = companyKey;
    }
}
