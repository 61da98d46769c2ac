/*
 * Provides a base fragment for the express screens that carries an integer tag and passes updates
 * on to one listener. createInstance maps SUBMIT, HISOTRY or ROUTE to the matching subclass. A
 * host registers an IUpdate through setOnUpate so that notifyUpdate can pass (tag, value) pairs to
 * it.
 */
package com.belnotro.android.ui.express;

import android.support.v4.app.Fragment;

import com.belnotro.android.ui.IUpdate;

public class ExpressBaseFragment extends Fragment implements IUpdate
{
	public final static int SUBMIT=1;
    public final static int HISOTRY=2;
    public final static int ROUTE=3;
    
	int mTag;
	IUpdate mUpdate;
	
	public ExpressBaseFragment(int tag)
	{
		this.mTag=tag;
	}
	
	public int getFragmentTag()
	{
		return mTag;
	}
	
	/**
	 * Any other action id leaves fragment null, so callers get null back and must check for it.
	 */
	public static ExpressBaseFragment createInstance(int actionId)
	{
		ExpressBaseFragment fragment =null;
        switch(actionId){
        case SUBMIT:
        	fragment =new ExpressSubmitFragment(actionId); 
        	break;
        case HISOTRY:
        	fragment =new ExpressHistoryFragment(actionId);     
        	break;
        case ROUTE:
        	fragment =new ExpressRouteFragment(actionId);     
        	break;
        }
        return fragment;
	}
	
	public void setOnUpate(IUpdate update)
	{
		this.mUpdate=update;
	}
	
	/**
	 * Does nothing until a listener is set, so updates sent before registration are dropped.
	 */
	public void notifyUpdate(int tag,Object val)
	{
		if (mUpdate!=null)
			mUpdate.onUpdate(tag, val);
	}
	
	@Override
	public void onUpdate(int tag,Object val)
	{
		
	}
}
