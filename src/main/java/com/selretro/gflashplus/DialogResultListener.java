package com.selretro.gflashplus;

public interface DialogResultListener {
	
  /**
   * Called when an item is selected in a dialog.
   * @param selectedItemIndex the index of the item selected.
   */
  void onDialogItemSelected(int selectedItemIndex);
}
