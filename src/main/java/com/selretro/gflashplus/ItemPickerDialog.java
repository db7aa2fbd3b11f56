/*
 * Shows a titled list of strings and reports which row was tapped. The constructor stores the
 * title, choices and listener, and onCreate sets the layout before filling the list, because
 * setChoices looks the list view up in that layout. A tap passes the row position to the listener
 * and closes the dialog.
 */
package com.selretro.gflashplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ItemPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
	private String title;
	private ArrayList<String> choices;
	private DialogResultListener resultListener;
	
	public ItemPickerDialog(Context context) {
		super(context);
		title = "";
		resultListener = null;
	}	
	
	/**
	 * The listener may be null, and then a tap only closes the dialog.
	 */
	public ItemPickerDialog(Context context, String t, ArrayList<String> c, DialogResultListener listener) {
		this(context);
		title = t;
		choices = c;
		resultListener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setTitle(title);
        setContentView(R.layout.item_picker_dialog);		
        setDisplayedInfo(title, choices);
	}
	
	public void setDisplayedInfo(String t, ArrayList<String> c) {
		title = t;
		setChoices(c);
	}
	
	/**
	 * A new adapter is built on each call, and this must run after the content view is set so the
	 * list view can be found.
	 */
	public void setChoices(ArrayList<String> c) {
		choices = c;
		ListView lv = (ListView) findViewById(R.id.itemPickerList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_picker_row, choices);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View viewClicked, int index, long id) {
		if (resultListener != null) {
			resultListener.onDialogItemSelected(index);
		}
		this.dismiss();
	}	
}
