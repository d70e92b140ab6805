/*
 * Adapts a platform MotionEvent to WrapMotionEvent by forwarding every action, pointer-count,
 * pointer-id and coordinate query to the wrapped event. This includes the per-pointer overloads
 * used for multi-touch.
 */
package com.quadator.magicdoodle;

import android.view.MotionEvent;

public class EclairMotionEvent extends WrapMotionEvent
{
	protected EclairMotionEvent(MotionEvent event)
	{
		super(event);
	}
	
	@Override
	 public int getAction()
	 {
		 return event.getAction();
	 }
	 
	 @Override
	 public int getPointerCount() 
	 {
		 return event.getPointerCount();
	 }
	 
	 /**
	  * pointerIndex goes straight through, so callers must keep it below getPointerCount().
	  */
	 @Override
	 public int getPointerId(int pointerIndex) 
	 {
		 return event.getPointerId(pointerIndex);
	 }
	 
	 @Override
	 public float getX()
	 {
		 return event.getX();
	 }
	 
	 @Override
	 public final float getX(int pointerIndex)
	 {
		 return event.getX(pointerIndex);
	 }
	 
	 @Override
	 public final float getY()
	 {
		 return event.getY();
	 }
	 
	 @Override
	 public float getY(int pointerIndex)
	 {
		 return event.getY(pointerIndex);
	 }
	 
}
