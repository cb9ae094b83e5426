/*
 * An image view that works as a one-way toggle: a click only moves it from unchecked to checked,
 * swaps its background to the checked drawable, then notifies the listener with a true flag. Every
 * constructor casts the hosting context to BgEraserScreen and makes it the listener, so any other
 * context throws ClassCastException. XML attributes supply both drawables and the starting state.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ToggleView extends ImageView implements View.OnClickListener{
	int checkedres;
	int uncheckedres;
	boolean isChecked;
	public boolean isChecked() { 
		return isChecked;
	}

	public CheckChangedListener getCheckChangedListener() {
		return checkChangedListener;
	}

	public void setCheckChangedListener(CheckChangedListener checkChangedListener) {
		this.checkChangedListener = checkChangedListener;
	}

	CheckChangedListener checkChangedListener;


	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

	}

	public ToggleView(Context context) {
		super(context);
		checkChangedListener = (BgEraserScreen)context;
		setOnClickListener(this);
	}
	public ToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkChangedListener = (BgEraserScreen)context;
		setOnClickListener(this);
		loadStateFromAttrs(attrs);
        
	}

	public ToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checkChangedListener = (BgEraserScreen)context;
		setOnClickListener(this);
		loadStateFromAttrs(attrs);
	}


	 private void loadStateFromAttrs(AttributeSet attrs) {
	        if (attrs != null) {
	        	TypedArray a = null;
	            try {
	                a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleViewImage);
	                // A missing attribute makes both states fall back to ic_launcher.
	                checkedres = a.getResourceId(R.styleable.ToggleViewImage_checkedSrc, R.drawable.ic_launcher);
	                uncheckedres = a.getResourceId(R.styleable.ToggleViewImage_uncheckedSrc, R.drawable.ic_launcher);
	                // Runs after both ids are read so the initial background matches the state;
	                // the listener is not called here.
	                setChecked(a.getBoolean(R.styleable.ToggleViewImage_viewChecked, false));
	            } finally {
	                if (a != null) {
	                    // Recycling in finally returns the TypedArray even if reading an attribute
	                    // throws.
	                    a.recycle();
	                }
	            }
	        } 
	    }
	 
	 /**
	  * Updates state and notifies with a false flag, but leaves the background as it was.
	  */
	 public void setChecked(boolean ischecked,View v){
		 isChecked = ischecked;
		 if(checkChangedListener!=null)
			 checkChangedListener.checkChanged(v, ischecked,false);
	 }
	@Override
	public void onClick(View v) {
		Log.i("tag","onclick of view"+v);
		// Clicking an already checked view does nothing, so unchecking has to come from code.
		if(!isChecked){
			isChecked = !isChecked;
			setChecked(isChecked);
			if(checkChangedListener!=null)
				checkChangedListener.checkChanged(v, isChecked,true);
		}
	}
	
	public void setChecked(boolean ischecked){
		isChecked = ischecked;
		if(ischecked)
			setBackgroundResource(checkedres);
		else
			setBackgroundResource(uncheckedres);
	}

	/**
	 * Only stores the id; the background changes on the next setChecked call.
	 */
	protected void setCheckedres(int checkedres) {
		this.checkedres = checkedres;
	}

	protected void setUncheckedres(int uncheckedres) {
		this.uncheckedres = uncheckedres;
	}
}
