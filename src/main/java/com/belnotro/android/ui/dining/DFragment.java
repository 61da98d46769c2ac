/*
 * Common base for the dining fragments: createInstance picks the subclass for SUBMIT or HISTORY,
 * and notifyUpdate forwards events to the listener set with setOnUpate.
 */
package com.belnotro.android.ui.dining;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class DFragment extends Fragment implements IUpdate{
	public final static int SUBMIT = 1;
	public final static int HISTORY = 2;
	
	IUpdate mUpdate;
	
	/**
	 * Any other type returns null.
	 */
	public static DFragment createInstance(int type){
		DFragment fragment = null;
		
		switch(type){
		case SUBMIT:
			fragment = new DiningSubmitFragment();
			break;
		case HISTORY:
			fragment = new DiningHistoryFragment();
			break;
		}
		
		return fragment;
	}
	
	
	public void setOnUpate(IUpdate listener) {
		mUpdate = listener;
	}

	public void notifyUpdate(int type,Object data){
		// Without a listener, updates are dropped.
		if(mUpdate!=null){
			mUpdate.onUpdate(type, data);
		}
	}

	@Override
	public void onUpdate(int type, Object param) {
	}	
}
