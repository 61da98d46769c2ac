/*
 * Base class for the card recharge pages: a factory turns the SUBMIT or HISTORY tag into the
 * matching subclass, and each instance can pass updates to one registered IUpdate listener.
 */
package com.belnotro.android.ui.card;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class CFragment extends Fragment implements IUpdate {
	
	public static final int SUBMIT = 1;
	public static final int HISTORY = 2;
	
	/**
	 * Any tag other than SUBMIT or HISTORY returns null.
	 */
	public static CFragment createInstance(int tag){
		CFragment cfragment = null;
		switch (tag) {
		case SUBMIT:
			cfragment = new CardRechargeSubmitFragment();
			break;
		case HISTORY:
			cfragment = new CardRechargeHistoryFragment();
			break;
		default:
			break;
		}
		
		return cfragment;
	}
	
	
	IUpdate mUpdate;
	
	public void setOnUpate(IUpdate update){
		mUpdate = update;
	}
	
	public void notifyUpdate(int tag,Object object){
		if(mUpdate != null){
			mUpdate.onUpdate(tag,object);
		}
	}

	/**
	 * Does nothing here; subclasses override it to react to updates pushed in from outside.
	 */
	@Override
	public  void onUpdate(int tag, Object object) {
		
	}

}
