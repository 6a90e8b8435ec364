/*
 * Rebuilds a PopupWindow from a layout resource each time it is shown. show runs init, which sizes
 * the full-screen type, inflates the layout, attaches the listeners registered by view id, calls
 * the configuration callback and sets focus, background and animation; it then posts
 * showAtLocation to a Handler. reInit saves state, dismisses without notifying the dismiss
 * listener and shows again, so listeners and settings registered before a show take effect at that
 * show.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.UserHomeActivity;

public class LPPopupWindow extends PopupWindow {
	/**
	 * Values for windowType. Any type other than full screen keeps the popup's existing width and
	 * height and is placed at posX/posY.
	 */
	public static final int POPUP_WINDOW_TYPE_FULL_SCREEN = 0;
	public static final int POPUP_WINDOW_TYPE_WINDOW = 1;
	private Activity context;
	private	onConfigurationChanged onConfigurationChangedListener;
	private onSaveState onSaveStateListener;
	private int viewGroupId;
	private int layoutId;
	private int windowType;
	private PopupWindow.OnDismissListener onDismissListener;
	public Bundle stateKeeper = new Bundle();
	/**
	 * Keyed by view id, so a repeated id replaces its listener; every entry is reattached on each
	 * init.
	 */
	private HashMap<Integer, Object> listeners = new HashMap<Integer, Object>();
	private int posY;
	private int posX;
	private boolean reduceWindowSizeForTablets = true;
	private int animStyle = R.style.pop_animation;	
	private String infoTag;
		
	public interface onConfigurationChanged {
		public void onConfigurationChanged();
	}
	
	public interface onSaveState {
		public void onSaveState();
	}
	
	/**
	 * Leaves windowType at 0, the full-screen type, and layoutId and viewGroupId at 0.
	 */
	public LPPopupWindow(Activity context) {
		super();
		this.context = context;
	}
	
	public LPPopupWindow(final Activity context, final int viewGroupId, final int layoutId, final int windowType, PopupWindow.OnDismissListener onDismissListener) {
		super(context);
		
		this.context = context;
		this.viewGroupId = viewGroupId;
		this.layoutId = layoutId;
		this.windowType = windowType;
		this.onDismissListener = onDismissListener;
		
		setOnDismissListener(onDismissListener);
	}
	
	public void addOnConfigurationChangedListener(onConfigurationChanged listener) {
		this.onConfigurationChangedListener = listener;
	}
	
	public void addOnSaveStateListener(onSaveState listener) {
		this.onSaveStateListener = listener;
	}
	
	public void addViewListener(int id, Object listener) {
		listeners.put(id, listener);		
	}
	
	/**
	 * Only a View.OnClickListener, or a TextWatcher on an EditText, is attached; missing ids and
	 * other listener types are skipped without error.
	 */
	private void setListener(int id, Object listener) {
		View controlView = getContentView().findViewById(id);
		if (controlView != null) {
			if ((listener instanceof View.OnClickListener) && (controlView instanceof View)) {
				controlView.setOnClickListener((View.OnClickListener) listener);				
			} else if ((listener instanceof TextWatcher) && (controlView instanceof EditText)) {
				((EditText) controlView).addTextChangedListener((TextWatcher) listener);										
			}
		}		
	}
	
	private void init() {
		if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) {
			// Example: a 1080x1920 display with a 60 px status bar gives 1080x1860. On a tablet
			// with offsets of 40 and 50 px it becomes 1000x1760, with each offset taken from both
			// sides.
			int popupWidth = ChocoApplication.displayMetrics.widthPixels;
			int popupHeight = ChocoApplication.displayMetrics.heightPixels - ChocoApplication.getStatusBarHeight(context);
			
			if(ChocoApplication.isTablet && reduceWindowSizeForTablets) {
				popupWidth = popupWidth - ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset) * 2;
				popupHeight = popupHeight - ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_vertical_offset) * 2;
			}
			
			setWidth(popupWidth);
			setHeight(popupHeight);			
		} 
		
		LinearLayout viewGroup = (LinearLayout) context.findViewById(viewGroupId);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null viewGroup, inflate attaches the layout to it and returns viewGroup
		// itself, which then becomes the content view; with null, the layout's own root is
		// returned.
		View layout = layoutInflater.inflate(layoutId, viewGroup);
		setContentView(layout);
		
		for (int id : listeners.keySet()) {
			setListener(id, listeners.get(id));
		}
		
		// Called after the listeners are attached, so the callback sees the newly inflated views.
		if (this.onConfigurationChangedListener != null) {
			this.onConfigurationChangedListener.onConfigurationChanged();
		}
		
		setFocusable(true);
		if (!ChocoApplication.isTablet) setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(animStyle);		
	}
	
	public void show() {
		init();
		
		// new Handler() binds to the calling thread's Looper; posting defers showAtLocation until
		// after the current message on that thread.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (context != null) {
						if (windowType == POPUP_WINDOW_TYPE_FULL_SCREEN) { 
							// Anchors on the home activity's drawer or tablet layout, otherwise on
							// the content view. The status-bar height as the y offset puts the
							// popup below the status bar, and tablets centre it.
							showAtLocation(context instanceof UserHomeActivity ? 
									(View) UserHomeActivity.getInstance().findViewById(!ChocoApplication.isTablet ? R.id.drawer_layout : R.id.tablet_layout) : context.findViewById(android.R.id.content), 
										ChocoApplication.isTablet ? Gravity.CENTER : Gravity.NO_GRAVITY, 0, ChocoApplication.getStatusBarHeight(context));
						} else {
							showAtLocation(context instanceof UserHomeActivity ? 
									(View) UserHomeActivity.getInstance().findViewById(!ChocoApplication.isTablet ? R.id.drawer_layout : R.id.tablet_layout) : context.findViewById(android.R.id.content), 
										ChocoApplication.isTablet ? Gravity.TOP : Gravity.NO_GRAVITY, posX, posY);
						}
					}	
				} catch (Exception e) {
					// Failures are reported to Flurry with the error and the stack trace; the
					// inner catch stops a reporting failure from escaping the Runnable.
					e.printStackTrace();
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("error", e.toString());
						params.put("stack trace", ChocoApplication.getStackTraceAsString(e));
						FlurryAgent.logEvent("POPUP SHOW", params);    				
					} catch (Exception e2) {				
					}
				}			
			}
		});		
	}
	
	/**
	 * Order matters: state is saved while the old views still exist, and the dismiss listener is
	 * cleared so this dismissal is not reported. show then inflates new views and runs the
	 * configuration callback.
	 */
	public void reInit() {
		if (onSaveStateListener != null) {
			onSaveStateListener.onSaveState();
		}
		setOnDismissListener(null);
		dismiss();
		setOnDismissListener(onDismissListener);			
		show();
	}
	
	public void setPosY(int posY) {
		this.posY = posY;
	}

	public void setPosX(int posX) {
		this.posX = posX;
	}

	public void setReduceWindowSizeForTablets(boolean reduceWindowSizeForTablets) {
		this.reduceWindowSizeForTablets = reduceWindowSizeForTablets;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
		
	public String getInfoTag() {
		return infoTag;
	}

	public void setInfoTag(String infoTag) {
		this.infoTag = infoTag;
	}
}
