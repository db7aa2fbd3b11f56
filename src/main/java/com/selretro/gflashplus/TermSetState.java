package com.selretro.gflashplus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** 
 * This class is a bean that holds some state that was in the
 * TermSet class.  The reason for this is so that we can persist
 * the state for configuration changes.
 */
public class TermSetState implements Parcelable {

	/** The current level we are in */
	long level;

	/** The index in currentList that we are currently at */
	int index;

	/** Flag if the answer is currently being shown */
	boolean showAnswer;

	/** Flag if we are in the "quiz" mode or "study" mode */
	boolean quizMode;

	/** List of the cards still to go at this level */
	List<Integer> currentList;

	/** List of the cards that have been answered correctly at this level */
	List<Integer> goodList;

   /** List of the cards that have been answered incorrectly at this level */
	List<Integer> badList;

	/**
	 * Parcelable requires a static CREATOR, which Android finds by reflection, so the unused
	 * warning is suppressed.
	 */
	@SuppressWarnings("unused")
   public static final Parcelable.Creator<TermSetState> CREATOR = new Parcelable.Creator<TermSetState>() {
		public TermSetState createFromParcel(Parcel in) {
		    return new TermSetState(in);
		}
		public TermSetState[] newArray(int size) {
		    return new TermSetState[size];
		}
	};

	/**
	 * Must read fields in exactly the order writeToParcel writes them.
	 */
	private TermSetState(Parcel in) {
		level = in.readLong();
		index = in.readInt();
		// Booleans travel as "true"/"false" strings. Boolean.valueOf turns anything else,
		// including null, into false.
		showAnswer = Boolean.valueOf(in.readString());
		quizMode = Boolean.valueOf(in.readString());
		currentList = new ArrayList<Integer>();
		// The lists hold only Integer elements, so no class loader is supplied.
		in.readList(currentList, null);
		goodList = new ArrayList<Integer>();
		in.readList(goodList, null);
		badList = new ArrayList<Integer>();
		in.readList(badList, null);
	}

	public TermSetState() {
		currentList = new ArrayList<Integer>();
		goodList = new ArrayList<Integer>();
		badList = new ArrayList<Integer>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

   @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(level);
		dest.writeInt(index);
		dest.writeString(Boolean.toString(showAnswer));
		dest.writeString(Boolean.toString(quizMode));
		dest.writeList(currentList);
		dest.writeList(goodList);
		dest.writeList(badList);
	}

	/**
	 * Given the current state, remove the current card from the current list
	 * and bump ones beyond that down.
	 */
	public void removeCurrentCard() {
		// remove(int) removes by position and returns the card number, so index must lie within
		// currentList. Higher card numbers then shift down by one, e.g. removing card 3 from
		// [5,3,1,4] gives [4,1,3].
		int termIndex = currentList.remove(index);
		for (int i = 0; i < currentList.size(); i++) {
			int curItem = currentList.get(i);
			if (curItem > termIndex) {
				currentList.set(i, curItem - 1);
			}
		}
	}

	/**
	 * After going backwards, we need to undo the score on the prev question.
	 * 
	 * Note:  We know this is backed by List<Integer>, so remove() calls
	 * on list.
	 */
	public void reverseLastScore() {
		// At index 0 there is no earlier card, so nothing changes.
		if (index != 0) {
			// Assume the last index is the one that got scored
			int prevIndex = index - 1;
			// Kept boxed so the remove calls below remove by value, not by position.
			Integer cardNumber = currentList.get(prevIndex); 
			if (goodList.contains(cardNumber)) {
				// Flips the card to the other list. A card in neither list ends up in goodList.
				goodList.remove(cardNumber);
				badList.add(cardNumber);
			} else {
				goodList.add(cardNumber);
				badList.remove(cardNumber);
			}
		}
	}

	/** 
	 * Record that the given card was answered correctly or incorrectly
	 *
    * Note:  Expects that goodList and badList implement List<Integer>
	 */
	public void markAnswer(int questionNumber, boolean correct) {
		// Boxed so remove below removes by value, not by position.
		Integer question = Integer.valueOf(questionNumber);
		List<Integer> challengedBox = (correct ? goodList : badList);
		List<Integer> otherBox = (correct ? badList : goodList);
		// A card already in the target list is not added twice. dumpStack only prints a trace.
		if (challengedBox.contains(question)) {
			Thread.dumpStack();
		} else {
			challengedBox.add(question);
		}
		if (otherBox.contains(question)) {
			otherBox.remove(question);
		}
	}

	/**
	 * level and currentList are left unchanged.
	 */
	public void reset() {
		index = 0;
		quizMode = false;
		goodList.clear();
		badList.clear();
	}

}
