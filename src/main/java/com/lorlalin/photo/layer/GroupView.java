/*
 * Acts as a radio group over ToggleView children. When a child reports a click through
 * onClickButton, the group records that child's position, id and view, and unchecks every other
 * child. The protected getters expose the recorded selection.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class GroupView extends LinearLayout implements CustomRadioButtonListener {

	ToggleView checkedButton;
	int checkedPosition;
	int checkedId;
	
	public GroupView(Context context) {
		super(context);
	}

	public GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClickButton(View view, int position) {
		setCheckedPosition(position);
		setCheckedId(view.getId());
		setCheckedButton((ToggleView)view);
		//uncheck all other buttons
		for(int i = 0 ; i < this.getChildCount() ; i++){
		    if(i != position){
		    	Log.i("tag", "position "+i);
		        ((ToggleView)this.getChildAt(i)).setChecked(false);
		    }
		}
		invalidate();
	}

	protected int getCheckedPosition() {
		return checkedPosition;
	}

	protected void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}

	protected int getCheckedId() {
		return checkedId;
	}

	protected void setCheckedId(int checkedId) {
		this.checkedId = checkedId;
	}

	protected ToggleView getCheckedButton() {
		return checkedButton;
	}

	protected void setCheckedButton(ToggleView checkedButton) {
		this.checkedButton = checkedButton;
	}

}
