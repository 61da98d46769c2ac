/*
 * Callback that receives a foreground update as an integer type and an untyped argument.
 */
package com.belnotro.android.ui;

/**
 * 前台更新接口
 */
public interface IUpdate {
    void onUpdate(int type, Object args);
}
