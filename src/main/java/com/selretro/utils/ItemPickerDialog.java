/*
 * Shows a list of strings in a dialog and reports which one the user taps. The constructor stores
 * the title, choices and listener; onCreate sets the title and layout, then fills the list through
 * setChoices, which needs that layout in place to find the list view. Tapping a row closes the
 * dialog and passes the row position, an index into the choices list, to the listener.
 */
package com.selretro.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selretro.gflashplus.DialogResultListener;

import java.util.List;

public class ItemPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

    private String title = "";
    private List<String> choices;
    private DialogResultListener resultListener = null;
    
    public ItemPickerDialog(Context ctx) {
        super(ctx);
    }
    
    public ItemPickerDialog(Context ctx, String title, List<String> choices, DialogResultListener resultListener) {
        this(ctx);
        this.title = title;
        this.choices = choices;
        this.resultListener = resultListener;
        // A null title asks for a window with no title bar; the request is made here, before
        // onCreate sets the content view, because window features must be requested before content
        // is added.
        if (title == null) {
            // no title to show, so don't bother with the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (title != null) {
            setTitle(title);
        }
        
        setContentView(R.layout.item_picker_dialog);
        if (choices != null) {
            setDisplayedInfo(title, choices);
        }
    }

    public void setDisplayedInfo(String title, List<String> choices) {
        // Only the stored title changes here; the visible title is set once, in onCreate.
        this.title = title;
        setChoices(choices);
    }   
    
    public void setChoices(List<String> choices) {
        this.choices = choices;
        // Each call builds a new adapter, so the rows follow the new list; the list view is looked
        // up in the dialog layout, so this must run after setContentView.
        ListView lv = (ListView) findViewById(R.id.itemPickerList);
        lv.setAdapter(
                new ArrayAdapter<String>(getContext(), R.layout.item_picker_row, choices) {
                    
                    /* (non-Javadoc)
                     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
                     */
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View retVal = null;
                        retVal = super.getView(position, convertView, parent);
                        try {
                            // Each row is stretched to the full list width, with its height
                            // fitting its text; a failure, such as a row without layout params, is
                            // printed and the row is returned as it was.
                            ViewGroup.LayoutParams params = retVal.getLayoutParams();
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            retVal.requestLayout();
                        } catch (Exception ex) {ex.printStackTrace();}
                        return retVal;
                    }
                    
                }
        );
        lv.setOnItemClickListener(this);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
        dismiss();
        if (resultListener != null) {
            resultListener.onDialogItemSelected(position);
        }
    }
    
}
