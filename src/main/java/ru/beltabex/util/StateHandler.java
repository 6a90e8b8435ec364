/*
 * Holds Runnables back while no Activity is attached. After pause, run and runOnUiThread queue
 * their tasks in arrival order, and resume drains both queues on its own thread; while an activity
 * is attached, run executes a task at once and runOnUiThread posts it to the activity.
 */
package ru.beltabex.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateHandler {
	
	private final List<Runnable> queueBuffer = Collections.synchronizedList( new ArrayList<Runnable>() );
	private final List<Runnable> queueBufferUI = Collections.synchronizedList( new ArrayList<Runnable>() );
	private Activity activity;
	
	public StateHandler() {
	}

	/**
	 * All plain tasks run before any UI task, and queued UI tasks run directly here rather than
	 * being posted.
	 */
	public final synchronized void resume(Activity activity) {
		this.activity = activity;
		while( queueBuffer.size() > 0 ) {
			Runnable r = queueBuffer.get( 0 );
			queueBuffer.remove( 0 );
			r.run();
		}
		while( queueBufferUI.size() > 0 ) {
			Runnable r = queueBufferUI.get( 0 );
			queueBufferUI.remove( 0 );
			r.run();
		}
	}	
	
	public final synchronized void pause() {
		this.activity = null;
	}
	
	public final synchronized void run(Runnable r) {
		if ( activity == null ) {
			queueBuffer.add( r );
		} else {
			r.run();
		}
	}
	
	public final synchronized void runOnUiThread(Runnable r) {
		if ( activity == null ) {
			queueBufferUI.add( r );
		} else {
			activity.runOnUiThread(r);
		}
	}
}
