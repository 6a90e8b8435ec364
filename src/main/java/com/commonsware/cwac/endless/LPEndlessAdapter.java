package com.commonsware.cwac.endless;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.adapter.AdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.app.ChocoApplication;

/**
 * Wraps a ListAdapter and adds one pending row while keepOnAppending is true. The row sits after
 * the last wrapped item, or at position 0 when fromTop is set. Showing that row is what starts the
 * next load.
 */
public abstract class LPEndlessAdapter extends AdapterWrapper {

  private static final String TAG = "LPEndlessAdapter";

  private static boolean KEEP_ON_APPENDING_INIT_VALUE = true;
  private boolean isSerialized;
  public AtomicBoolean keepOnAppending = new AtomicBoolean(KEEP_ON_APPENDING_INIT_VALUE);
  private static int PENDING_RESOURCE_INIT_VALUE = -1;
  private int pendingResource = PENDING_RESOURCE_INIT_VALUE;
  public View pendingView = null;
  private boolean runInBackground = true;
  private Context context;
  private AtomicBoolean fromTop = new AtomicBoolean();
  
  public AtomicBoolean is1stCall = new AtomicBoolean(true);
  
  public AtomicBoolean fromPull = new AtomicBoolean(false);
  
  public AtomicBoolean manualUpdate = new AtomicBoolean(false);
  
  /**
   * Constructor wrapping a supplied ListAdapter
   */
  public LPEndlessAdapter(ListAdapter wrapped) {
    this(wrapped, KEEP_ON_APPENDING_INIT_VALUE);
  }

  /**
   * Constructor wrapping a supplied ListAdapter and providing an explicit state of keepOnAppending
   */
  public LPEndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
    this(ChocoApplication.getInstance(), wrapped, PENDING_RESOURCE_INIT_VALUE, keepOnAppending);
  }

  /**
   * Constructor wrapping a supplied ListAdapter and providing an explicit resource id for a pendingView
   * The resource ID should be for a layout which has a progress bar (rotating barber pole) and some text
   */
  public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
    this(context, wrapped, pendingResource, KEEP_ON_APPENDING_INIT_VALUE);
  }

  /**
   * Constructor wrapping a supplied ListAdapter and providing an explicit resource id for a pendingView as well as an explicit state of keepOnAppending
   * The resource ID should be for a layout which has a progress bar (rotating barber pole) and some text
   */
  public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
    super(wrapped);

    this.context = context;
    this.pendingResource = pendingResource;
    setKeepOnAppending(keepOnAppending);
  }

  /**
   * How many items are in the data set represented by this Adapter.
   */
  @Override
  public int getCount() {
    // The extra row is the pending row. For example, 20 wrapped items give 21 rows, and in bottom
    // mode index 20 is the pending row.
    return (keepOnAppending.get() ? super.getCount() + 1 : super.getCount());
  }

  /**
   * The pending row is disabled; other rows defer to the wrapped adapter
   */
  @Override
  public boolean isEnabled(int position) {
	boolean isEnabled = true;
    if (fromTop.get()){
    	// In top mode, row 0 is the pending row while appending is on, and the other positions
    	// go to the wrapped adapter one less.
    	isEnabled = keepOnAppending.get() ? position != 0 && super.isEnabled(position - 1) : super.isEnabled(position);
    } else {
    	// In bottom mode, any position at or past the wrapped count is the pending row.
    	isEnabled = position < super.getCount() ? super.isEnabled(position) : false;
    }
    return isEnabled;

  }

  /**
   * Return the view type associated with the pending view (if requested for pending) or from the wrapped class otherwise
   */
  @Override
  public int getItemViewType(int position) {

	    if (fromTop.get()){
	    	// IGNORE_ITEM_VIEW_TYPE keeps the list from recycling the pending row as an item view,
	    	// or an item view as the pending row.
	    	if (keepOnAppending.get() && position == 0){
		    	return IGNORE_ITEM_VIEW_TYPE;
		    } else if (keepOnAppending.get()) {
		    	// Row 0 is taken by the pending row, so item rows map one position down.
		    	position--;
		    }
	    } else if (!fromTop.get() && position == getWrappedAdapter().getCount()) {
	    	return IGNORE_ITEM_VIEW_TYPE;
	    }
	    return (super.getItemViewType(position));
  }
  
  /**
   * We need an extra type to store the pending view
   */
  @Override
  public int getViewTypeCount() {
    // The count has to cover every type reported, so one slot is kept for the pending row.
    return (super.getViewTypeCount() + 1);
  }
  
  /**
   * Return the listed position if data exists, otherwise return null.
   */
  @Override
  public Object getItem(int position) {
    Object result = null;
    // In top mode the wrapped index is one less, as in getView.
    if (keepOnAppending.get() && fromTop.get()) {
      position--;
    }
    // The pending row and negative positions yield null instead of reaching the wrapped adapter.
    if (position < super.getCount() && position >= 0) {
      result = super.getItem(position);
    }
    return result;
  }

  /**
   * @return false
   */
  @Override
  public boolean areAllItemsEnabled() {
    // False because the pending row is never enabled.
    return false;
  }

  /**
   * A masked view is returned for position == the number of items in the list (which is always the case when keepOnAppending is true)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
   
	  boolean isPending = false;
	  View maskedView;
	  
	  // A pull refresh in bottom mode starts one load. Clearing manualUpdate stops later getView
	  // calls from starting another. The row is drawn by the wrapped adapter, not as a pending
	  // row.
	  if (keepOnAppending.get() && !fromTop.get() && fromPull.get() && manualUpdate.get()){
		  executeAsyncTask(buildTask(), new Void[0]);
	
		  manualUpdate.set(false);
		  
	
		  maskedView = super.getView(position, convertView, parent);

	  } else {
		  // The pending row is at index wrappedCount in bottom mode, or at 0 in top mode.
		  if (keepOnAppending.get() && (!fromTop.get() && position == super.getCount() || fromTop.get() && position == 0)) {
		      isPending = true;
		      // A load starts only while pendingView is null. It is assigned below and cleared in
		      // onDataReady, so redrawing a shown pending row starts no new load.
		      if (pendingView == null) {
		        if (runInBackground) {
		        	executeAsyncTask(buildTask(), new Void[0]);
		        }
		        else {
			        try {
			          // This runs the load synchronously on the calling thread. Its result, or
			          // onException's answer, decides whether appending continues. The data is
			          // appended at once, and onDataReady runs once this row has been drawn.
			          setKeepOnAppending(cacheInBackground());
			          appendCachedData();
			        }
			        catch (Exception e) {
			          setKeepOnAppending(onException(pendingView, e));
			        }          		
			        parent.post(new Runnable() {
			          @Override
			          public void run() {
			            onDataReady();
			          }
			        });
		        }
		      }
		   }
		   if (isPending) {
			  // The inflated pending view is kept and reused until onDataReady clears it.
			  if (is1stCall.get() || !fromPull.get()) {
				  if (pendingView == null) {
				      pendingView=getPendingView(parent);
				  }
				  maskedView = pendingView;
			  } else {
				  // Zero-height placeholder while a pull refresh is loading
				  maskedView = new View(ChocoApplication.getInstance());
				  AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		        		 AbsListView.LayoutParams.MATCH_PARENT,  AbsListView.LayoutParams.WRAP_CONTENT);
		         lp.height = 0;
				  maskedView.setLayoutParams(lp);
			  }		       
		    }
		    else {
		    	// In top mode the wrapped index is one less. For example, list position 5 shows
		    	// wrapped item 4.
		    	maskedView = super.getView(keepOnAppending.get() && fromTop.get() ? position - 1 : position, convertView, parent);
		    }
		}
    return (maskedView);
  }

  /**
   * Fires after the data has been successfully appended in a background thread and placed into the list
   */
  public void onDataReady() {
    Log.v("TEST", "about to call onDataReady()");
    // Clearing pendingView lets the next display of the pending row start another load.
    pendingView = null;
    notifyDataSetChanged();
  }

  /**
   * Sets whether data is fetched by a background task or synchronously in getView()
   */
  public void setRunInBackground(boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  /**
   * Returns the context passed into the constructor, if one was supplied
   */
  protected Context getContext() {
    return (context);
  }

  /**
   * Returns the wrapped ListAdapter
   */
  public ListAdapter getAdapter() {
    return (getWrappedAdapter());
  }

  /**
   * Sets whether this adapter should continue to poll for more data (subclass stops this)
   */
  private void setKeepOnAppending(boolean newValue) {
	boolean unchanged = (newValue == keepOnAppending.get());
    keepOnAppending.set(newValue);
	
	// Notify only when the value actually changed
    if (!unchanged) {
    	Log.e("LPEndlessAdapter", "about to call notifyDataSetChanged");
      notifyDataSetChanged();
    }
  }

  /**
   * A simple mechanism for temporarily pausing the endless ListAdapter and resuming it later. You may want to use this to pause the adapter (for example) if the user has put up a search popup over the list.
   */
  public void stopAppending() {
    setKeepOnAppending(false);
  }

  /**
   * Reset the adapter and restart appending.  Useful for when a user performs a search and you want to repurpose the list's existing EndlessAdapter.
   */
  public void restartAppending() {
    // Setting false first guarantees setKeepOnAppending(true) sees a change and notifies, even if
    // appending was already on.
    keepOnAppending.set(false);
    setKeepOnAppending(true);
  }

  public boolean isSerialized() {
	return isSerialized;
  }
  public void setSerialized(boolean isSerialized) {
	this.isSerialized = isSerialized;
  }

/**
   * Override this to close the cursor, unregister observers, release other resources, etc when the EndlessAdapter is done with the list
   * in the context of the UI thread (similar to onDataReady())
   */
  protected abstract void cleanUpAppendTask();

  protected abstract void prepareAppendTask();

  /**
   * Override this to fetch the record data in the background;
   * return true if more items can be appended after this or false in the case that the last portion of data has been fetched
   */
  protected abstract boolean cacheInBackground() throws Exception;

  /**
   * Override this to append the fetched data to the list; called on the UI thread after a successful fetch
   */
  protected abstract void appendCachedData();

  /**
   * Called when a background thread throws an exception
   * 
   * @param pendingView
   *            The "pending..." row that is being displayed
   * @param ex
   *            The exception that was thrown
   * @return <code>true</code> if the adapter should keep appending, <code>false</code> to stop appending
   */
  protected boolean onException(View pendingView, Exception ex) {
    Log.e(TAG, "", ex);
    // By default any load error stops appending.
    return (false);
  }

  /**
   * Runs the task on the thread pool executor unless serialized execution is requested
   * or the platform is older than API level 11.
   *
   * @param task
   * @param <T>
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T...params) {
    // execute() runs on the serial executor from API 11 on, so tasks run one at a time. Before API
    // 11, executeOnExecutor does not exist.
    if (isSerialized || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      task.execute(params);
    }
    else {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
  }

  /**
   * Inflates pending view using the pending resource configured in the constructor
   * 
   * @param parent
   * @return pending view
   */
  protected View getPendingView(ViewGroup parent) {
    // Constructors without a pending resource pass -1, which names no layout. Subclasses using
    // those constructors need to override this.
    if (context == null) {
      throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
    }

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return (inflater.inflate(pendingResource, parent, false));
  }

  /**
   * Background task to cache data while displaying pending view
   */
  protected static class AppendTask extends AsyncTask<Void, Void, Exception> {
    LPEndlessAdapter adapter;
    /**
     * Stays false when cacheInBackground throws.
     */
    boolean tempKeep;

    protected AppendTask(LPEndlessAdapter adapter) {
      this.adapter = adapter;
    }

    protected Exception doInBackground(Void... voids) {
      Log.e(TAG,  "LPEndlessAdapter.AppendTask started");
      Exception exception = null;
      try {
        // Runs off the UI thread, so cacheInBackground must not touch views.
        tempKeep = adapter.cacheInBackground();
      }
      catch (Exception e) {
        exception = e;
      }
      return (exception);
    }

    protected void onPostExecute(Exception e) {
      // The result of cacheInBackground() decides whether the adapter keeps appending
      adapter.setKeepOnAppending(tempKeep);
      // Cleanup runs before appending. onDataReady runs last so the redraw sees the appended data
      // and no pending view.
      adapter.cleanUpAppendTask();

      if (e == null) {
    	  adapter.appendCachedData();
      } else {
    	// On error, onException's answer replaces tempKeep, which is false here.
    	adapter.setKeepOnAppending(adapter.onException(adapter.pendingView, e));
        Log.e(TAG, "LPEndlessAdapter.AppendTask completed with Exception:" + e.toString());
      }

      adapter.onDataReady();
      
      Log.e(TAG, "LPEndlessAdapter.AppendTask completed");
    }

    @Override
    protected void onCancelled(Exception e) {
      Log.e(TAG,  "LPEndlessAdapter.AppendTask cancelled");
      // pendingView is cleared but onDataReady is not called, so no change is notified.
      adapter.pendingView = null;
      adapter.cleanUpAppendTask();
    }
  }
  
  /**
   * Subclasses may override this to supply their own task.
   */
  protected AppendTask buildTask() {
	  return(new AppendTask(this));
  }

  public boolean getFromTop() {
    	return  fromTop.get();
    }

    public void setFromTop(boolean fromTop) {
    	this.fromTop.set(fromTop);
    }


}
