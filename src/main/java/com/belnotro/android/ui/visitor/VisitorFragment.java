/*
 * Base for the two visitor pages: a tag picks which subclass to build, and each page can pass
 * updates up to the single listener its host sets.
 */
package com.belnotro.android.ui.visitor;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class VisitorFragment extends Fragment implements IUpdate {

	public static final int SUBMIT = 1;
	public static final int HISTORY = 2;


	/**
	 * Gives null for any tag other than SUBMIT or HISTORY.
	 */
	public static VisitorFragment createInstance(int tag) {
		VisitorFragment fragment = null;
		switch (tag) {
		case SUBMIT:
			fragment = new VisitorSubmitFragment();
			break;

		case HISTORY:
			fragment = new VisitorHistoryFragment();
			break;

		}
		return fragment;
	}

	IUpdate mUpdate;

	public void setOnUpate(IUpdate update) {
		mUpdate = update;
	}
	public void notifyUpdate(int tag,Object obj){
		if (mUpdate!=null) {
			mUpdate.onUpdate(tag, obj);
		}
	}

	@Override
	public void onUpdate(int tag, Object obj) {

	}

}
