/*
 * Asks for keywords in a text field and returns the typed text through getKeywords. The field is
 * looked up in onCreate, so getKeywords works only after the dialog has been created.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

public class KeywordsPrompt extends ModalDialog {
	
	private EditText keywordsText;
	
	public KeywordsPrompt(Context context, ActionListener listener) {
		super(context, listener);
	}
	
	public String getKeywords() {
		return keywordsText.getText().toString();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.enter_keywords);
    	super.onCreate(savedInstanceState);
    	keywordsText = (EditText) this.findViewById(R.id.keywords);
    }
}
