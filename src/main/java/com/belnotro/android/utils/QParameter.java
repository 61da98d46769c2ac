package com.belnotro.android.utils;

/** A name and value pair of a multipart post. */
public class QParameter {

    String mName;
    String mValue;

    public QParameter(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
