package com.quadator.magicdoodle;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for the touch code. wrap hands out the multi-touch EclairMotionEvent; this
 * base answers for a single pointer.
 */
public class WrapMotionEvent
{
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event)
	{
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event)
	{
		return new EclairMotionEvent(event);
	}

	public int getAction()
	{
		return event.getAction();
	}

	public int getPointerCount()
	{
		return 1;
	}

	public int getPointerId(int pointerIndex)
	{
		return 0;
	}

	public float getX()
	{
		return event.getX();
	}

	public float getX(int pointerIndex)
	{
		return getX();
	}

	public float getY()
	{
		return event.getY();
	}

	public float getY(int pointerIndex)
	{
		return getY();
	}
}
