/*
 * An auto-complete text field that shows a clear icon as its right compound drawable. When a touch
 * is released over that icon, it calls a replaceable listener whose default empties the text.
 * Every constructor runs init after the superclass constructor, and by then the clearIcon field
 * initializer has already loaded the icon, so init can place it. setImgClearButton swaps the icon
 * and places it again, and setOnClearListener replaces the default behaviour.
 */
package com.dalriren.cosmos_sync.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.dalriren.cosmos_sync.R;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
	
	boolean cleared = false;
	
	// Interface de callback
	public interface ClearListener {
		void onClear();
	}
	private ClearListener defaultClearListener = new ClearListener() {			
		@Override
		public void onClear() {
			setText("");			
		}
	}; 
	/**
	 * Starts as the listener that empties the text, so clearing works even if setOnClearListener
	 * is never called.
	 */
	private ClearListener clearListener = defaultClearListener;
	
	// Image par defaut
	public Drawable clearIcon = getResources().getDrawable(R.drawable.x);
	
	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	void init()	{
		
		// Affichage de l'image
		setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
		
		// Gestion du clic
		this.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClearableAutoCompleteTextView et = ClearableAutoCompleteTextView.this;
				// Voir si le texteview contient un drawable, si l'action est de type 'up' et si le point ou l'on a clique est dans lallocation de la zone de supression
				if (et.getCompoundDrawables()[2] != null) {
		             if (event.getAction() == MotionEvent.ACTION_UP) {
		                 // The hit zone is a strip as wide as clearIcon's intrinsic width, just
		                 // inside the right padding. With a width of 400, right padding of 10 and
		                 // a 32-pixel icon, a release at any x greater than 358 clears.
		                 if (event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
		                	 clearListener.onClear();
		                	 cleared = true;
		                 }
		            }
		        }

				// Returning false leaves the event to the view's own touch handling, so normal
				// editing touches still work.
				return false;
			}
		});
	}
		

    public void setImgClearButton(Drawable imgClear) {
        this.clearIcon = imgClear;
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
    }

	public void setOnClearListener(ClearListener listener) {
		this.clearListener = listener;
	}
	
	
}
