// Stand-in for CWAC TouchListView (not served by any registry here): a ListView whose rows can be
// dragged onto another row (DropListener.drop) or slid sideways off the list (RemoveListener.remove).
// Own code, written from EditorScreen's calls: only the members it uses.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragFrom = INVALID_POSITION;
	private float downX;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * Watches each gesture and still hands it on, so rows get their own touches. A gesture that
	 * starts on a row and ends more than half the list's width to the side removes that row; one
	 * that ends on another row drops it there.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (from == INVALID_POSITION)
				break;
			if (Math.abs(ev.getX() - downX) > getWidth() / 2f) {
				if (removeListener != null)
					removeListener.remove(from);
			} else {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to != INVALID_POSITION && to != from && dropListener != null)
					dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = INVALID_POSITION;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
