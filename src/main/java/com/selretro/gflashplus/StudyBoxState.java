package com.selretro.gflashplus;

/**
 * Plain holder for the 0-based index of the last box viewed.
 */
public class StudyBoxState {

	/** The last box that we had viewed, 0 based; -1 for none */
	int lastBox = -1;

	void setLastBox(int index) {
		this.lastBox = index;
	}

	int getLastBox() {
		return lastBox;
	}

}
