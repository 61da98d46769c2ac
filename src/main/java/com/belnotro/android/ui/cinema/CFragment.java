/*
 * Base fragment for the cinema pages. createInstance builds the list or history subclass from a
 * tag, and notifyUpdate passes an update to the one registered IUpdate listener, if one is set.
 */
package com.belnotro.android.ui.cinema;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class CFragment  extends Fragment implements IUpdate{
	
	public static final int LIST = 1;
	public static final int HISTORY = 2;
	IUpdate mUpdate;
	
	/**
	 * Any tag other than LIST or HISTORY returns null.
	 */
	public static CFragment createInstance(int tag){
		CFragment fragment = null;
		switch (tag) {
		case LIST:
			fragment = new CinemaMovieListFragment();
			break;
		case HISTORY:
			fragment = new CinemaHistoryFragment();
			break;
		}
		return fragment;
	}
	
	public void setOnUpate(IUpdate update){
		mUpdate = update;
	}
	
	public void notifyUpdate(int type , Object data){
		if(mUpdate!=null)
			mUpdate.onUpdate(type, data);
	}
	
	@Override
	public void onUpdate(int type, Object data) {
		
	}
	
}
