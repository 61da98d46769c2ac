/*
 * Base fragment for the repair screens: createInstance builds the submit or history subclass from
 * a type code, and notifyUpdate passes an update to the listener set through setOnUpate, if there
 * is one.
 */
package com.belnotro.android.ui.repair;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class RFragment extends Fragment implements IUpdate {
	IUpdate mUpdate;
	public static final int SUBMIT = 1;
	public static final int HISTORY = 2;

	/**
	 * Any type other than SUBMIT or HISTORY returns null.
	 */
	public static RFragment createInstance(int type) {
		RFragment fragment = null;
		switch (type) {
		case SUBMIT:
			fragment = new RepairSubmitFragment();
			break;
		case HISTORY:
			fragment = new RepairHistoryFragment();
			break;
		}
		return fragment;
	}

	public void setOnUpate(IUpdate update) {
		mUpdate = update;
	}

	public void notifyUpdate(int type, Object data) {
		if (mUpdate != null)
			mUpdate.onUpdate(type, data);
	}

	@Override
	public void onUpdate(int type, Object data) {

	}
}
