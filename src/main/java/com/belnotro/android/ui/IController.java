/*
 * Declares the title-bar operations an activity offers: left and right button images and click
 * listeners, and the title text.
 */
package com.belnotro.android.ui;

import android.view.View;

/**
 * MMBaseActivity控制方法
 */
public interface IController {
    public void setBtnLeft(int resId);

    public void setBtnLeft(View.OnClickListener listener);

    public void setBtnRight(int resId);

    public void setBtnRight(View.OnClickListener listener);

    public void setMMTitle(int resTxtId);

    public void setMMTitle(CharSequence title);
}
