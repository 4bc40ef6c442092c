/*
 * A RelativeLayout that holds a MyEditText filling it, plus a round "X" clear button that is
 * created on first use. Text and focus reports and mode changes update the cached fields and then
 * rerun updateClearButton, which decides whether the button is shown. When the button is first
 * shown, it is created at the right edge and the edit text is constrained to sit left of it; after
 * that, showing and hiding only toggle its visibility. Construction raises the activity's edit
 * instance count, and OnDestroy reports back through onEditTextDestroyed.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fennenia.frameworkV3.DDMActivity;

class EditTextWithClose extends RelativeLayout implements DDMViewInterface{

	public MyEditText editText;
	
	//0 - never
	//1 - while editing
	//2 - unless editing
	//3 - always
    static final int TextFieldViewModeNever = 0;
    static final int TextFieldViewModeWhileEditing = 1;
    static final int TextFieldViewModeUnlessEditing = 2;
    static final int TextFieldViewModeAlways = 3;
    
	boolean focused = false;
	/**
	 * Starts empty, so the button stays hidden until text is reported.
	 */
	String text = "";
	int mode = TextFieldViewModeAlways;
	
    Button closeButton = null;
			
	public EditTextWithClose(Context context, long nativeId) {
		super(context);
		
		editText = new MyEditText(context, nativeId, this);
		// The field's id falls in 1000 to 1999 and the button's in 3000 to 3999, so they never
		// clash. The button's id is needed for the LEFT_OF rule.
		editText.setId((int)(Math.random()*1000+1000));
			
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(editText, params);
		
		setPadding(0, 0, 0, 0);
		setTag(new ViewTag());
		
		DDMActivity.sInstance.editInstanceCount++;
	}			
	
	@Override
	public void OnDestroy()
	{
		// The field's native id is zeroed before the activity is told that the field is gone.
		editText.nativeID = 0;
		DDMActivity.sInstance.onEditTextDestroyed();
	}

	public void SetClearButtonMode(int mode) {
		this.mode = mode;
		updateClearButton();
	}
	
	public void OnTextChanged(String text)
	{
		this.text = text;
		updateClearButton();
	}
	
	public void OnFocusChanged(boolean focused){		
		this.focused = focused;
		updateClearButton();
	}
	
	void updateClearButton(){
	    // For example, with text "a": mode 1 shows the button only while focused, mode 2 only
	    // while unfocused, and mode 3 always. Empty text or mode 0 always hides it.
	    if ( text.length() == 0 || mode == TextFieldViewModeNever ) {
	    	hideClearButton();
	        return;
	    } else if ( focused ) {
	        if ( mode == TextFieldViewModeWhileEditing || mode == TextFieldViewModeAlways ) {
	        	showClearButton();
	        } else {
	            hideClearButton();
	        }
	    } else {
	        if ( mode == TextFieldViewModeUnlessEditing || mode == TextFieldViewModeAlways ) {
	        	showClearButton();
	        } else {
	            hideClearButton();
	        }
	    }
	}

	void showClearButton() {
    	if ( closeButton == null ) {
    		// The size is 36 units scaled by sAppScale, so a scale of 2 gives 72 px.
    		int buttonSize = (int) (36*DDMActivity.sAppScale);
			closeButton = new Button(getContext());
			closeButton.setText("X");
			closeButton.setTextColor(Color.WHITE);
			closeButton.setPadding(0, 0, 0, 0);
			closeButton.setId( (int) (Math.random() * 1000 + 3000));
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * DDMActivity.sFontScale);
			OvalShape ovalShape=new OvalShape();
			ShapeDrawable shapeDrawable=new ShapeDrawable(ovalShape);
			Paint paint=shapeDrawable.getPaint();
			paint.setColor(Color.rgb(204, 204, 204));			
			shapeDrawable.setBounds(0, 0, buttonSize, buttonSize);
			closeButton.setBackground(shapeDrawable);	
			closeButton.setOnClickListener( new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The native side is notified before the text is emptied.
					EditTextHelper.nativeBeforeTextCleared(editText.nativeID);
					editText.setText("");
					// The keyboard is forced open only when the field actually gets focus.
					if(editText.requestFocus()) {
						InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
					}
				}} );
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			params.addRule(ALIGN_PARENT_RIGHT, 1);
			params.addRule(CENTER_VERTICAL, 1);
			// The margins are 8 units to the left and 14 to the right, both scaled.
			params.setMargins((int) (8*DDMActivity.sAppScale), 0, (int) (14*DDMActivity.sAppScale), 0);
			addView(closeButton, params);
			
			//更新MyEditText的布局参数
			RelativeLayout.LayoutParams eparams = (RelativeLayout.LayoutParams)editText.getLayoutParams();
			// The field shrinks to end at the button's left edge, leaving room for it.
			eparams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());									
			editText.setLayoutParams(eparams);
    	} else {
    		if ( closeButton.getVisibility() != View.VISIBLE ) {
    			closeButton.setVisibility(View.VISIBLE);    			
    		}
    	}
	}
	
	void hideClearButton() {		
    	// GONE rather than INVISIBLE, so a hidden button takes no layout space.
    	if ( closeButton != null && closeButton.getVisibility() != View.GONE )
    		closeButton.setVisibility(View.GONE);					 
	}
}
