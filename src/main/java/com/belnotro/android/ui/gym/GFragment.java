/*
 * Base fragment for the gym screens: createInstance maps SUBMIT or HISTORY to a concrete subclass,
 * and notifyUpdate forwards a flag and payload to the listener set through setOnUpate.
 */
package com.belnotro.android.ui.gym;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class GFragment extends Fragment implements IUpdate {

	public static final int SUBMIT = 1;
	public static final int HISTORY = 2;
	IUpdate mUpdate;

	public static GFragment createInstance(int type) {
		GFragment fragment = null;
		switch (type) {
		case SUBMIT:
			fragment = new GymSubmitFragment();
			break;
		case HISTORY:
			fragment = new GymHistoryFragment();
			break;
		}
		// Any other type falls through the switch and returns null.
		return fragment;
	}

	public void setOnUpate(IUpdate update) {
		this.mUpdate = update;
	}

	public void notifyUpdate(int flag, Object obj) {
		// With no listener registered, the update is silently dropped.
		if (mUpdate != null)
			mUpdate.onUpdate(flag, obj);
	}

	@Override
	public void onUpdate(int flag, Object obj) {

	}

}
