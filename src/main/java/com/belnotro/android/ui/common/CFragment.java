/*
 * Maps one of the three int tags to a new fragment for that query screen, and CommonMainActivity's
 * pager builds its pages through createInstance. Any other tag matches no case and returns null.
 */
package com.belnotro.android.ui.common;

import android.support.v4.app.Fragment;

public class CFragment extends Fragment {
    public static final int PROPERTY = 1;
    public static final int GYM = 2;
    public static final int CARPLACE = 3;

    public static CFragment createInstance(int tag) {
        CFragment mFragment = null;
        switch (tag) {
            case PROPERTY:
                // 物业查询
                mFragment = new CommonPropertyFragment();
                break;
            case GYM:
                // 体育馆查询
                mFragment = new CommonGymFragment();
                break;
            case CARPLACE:
                // 车位查询
                mFragment = new CommonCarPlaceFragment();
                break;
        }
        return mFragment;
    }
}
