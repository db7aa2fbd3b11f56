/*
 * Runs study in three boxes, Unknown, Known and Mastered, each a list of card indices saved per
 * deck. Tapping a box while a card is studied animates the card into that box and appends it
 * there. Tapping a box when no card is shown removes that box's first card and animates it out as
 * the new studied card, drawn by a FlashcardDisplayer with multiple-choice slots. Box lists,
 * progress markers and the studied card are written through Data under keys built from the deck
 * id, and are reloaded, checked and refilled each time an intent is processed. The options menu
 * shuffles, resets, or pulls the last filed card back.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The main activity for displaying a deck of cards.
 *
 */
public class BoxFlashcardDisplayerActivity extends BaseFlashcardDisplayerActivity implements View.OnClickListener {
	/**
	 * Box numbers index cardOrder, boxProgressMarker and boxIds, so these three values and
	 * NUM_BOXES must stay in step with the boxIds order.
	 */
	private static final int UNKNOWN_BOX = 0;
	private static final int KNOWN_BOX = 1;
	private static final int MASTERED_BOX = 2;
	private static final int NUM_BOXES = 3;
	
	public static final int MENU_RESET = Menu.FIRST;
	public static final int MENU_SHUFFLE = Menu.FIRST + 1;
	public static final int MENU_HELP = Menu.FIRST + 3;
	public static final int MENU_LAST_CARD = Menu.FIRST + 6;
	public static final int MENU_SETTINGS = Menu.FIRST + 7;

	private FlashcardDisplayer mFlashCardDisplayer;
	private GestureDetector gestureDetector = null;

	/**
	 * View ids of the three box buttons, in box-number order.
	 */
	int[] boxIds = new int[] { R.id.boxUnknown, R.id.boxKnown, R.id.boxMastered };

	/**
	 * One list per box of deck card indices in study order: index 0 is the next card drawn by
	 * removeCard, and the last entry is the most recently filed card, which redisplayLastCard
	 * takes back.
	 */
	private ArrayList<Integer>[] cardOrder;
	private StudyBoxState studyBoxState;
	/**
	 * Per-box marker passed to the progress indicator; it is reset to 0 by shuffle and reset and
	 * moved back by removeCard.
	 */
	private int[] boxProgressMarker;
	/**
	 * A single Toast is reused so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private View mainCardWrapper;

	private int currentCard = -1; // index of the card being studied, or -1
	/**
	 * Differs from currentCard while animations run: filing sets currentCard to -1 at once, but
	 * displayedCard stays set until the move-to-box animation ends, and onBoxClick ignores taps in
	 * that gap.
	 */
	int displayedCard = -1; // index of the card shown in the card area, or -1

	/**
	 * Returns true after finishing this activity and starting the standard displayer, which
	 * happens when the boxes preference is off (default false) or the deck is test-only; callers
	 * then skip their own work.
	 */
	private boolean switchToStandardMode() {
		boolean switched = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (mDeck.isTestOnlyMode()) {
			Toast.makeText(this, "Flashcard boxes not allowed for this set.", Toast.LENGTH_LONG).show();
		}
		if (!prefs.getBoolean(getResources().getString(R.string.pref_boxes), false) || mDeck.isTestOnlyMode()) {
			finish();
			startActivity(FlashcardDisplayerActivity.buildStartIntent(this, mDeck.getId()));
			switched = true;
		}
		return switched;
	}
	
    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.box_mode);
		mainCardWrapper = findViewById(R.id.mainscroll);
		
		processIntentParameters(this.getIntent().getExtras());
        super.setupViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(APP_ID, "BoxFlashcardDisplayerActivity.onNewIntent");
		processIntentParameters(intent.getExtras());
		super.onNewIntent(intent);
	}

	private void refresh() {
		if (currentCard >= 0) {
			showStudyStackCard(mainCardWrapper);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// If "boxes" feature not enabled, switch to standard
		if (!switchToStandardMode()) {
			// Runs only when this activity stays, so the card is not rebuilt for an activity that
			// is finishing.
			refresh();
		}
	}
	
	protected void processIntentParameters(Bundle extras) {
		super.processIntentParameters(extras);

		Log.d(APP_ID, "=========  mDeck title="+mDeck.getTitle()+"   id="+mDeck.getId()+"     uuid="+mDeck.getUuid()+"   numCards="+mDeck.getCards().size()+ "============");
		
		// Each processed intent rebuilds all box state from storage, replacing the arrays held
		// before.
		initializeBoxes();
	}

	/**
	 * Builds the intent that starts this activity for the given deck.
	 * 
	 * @param fromActivity
	 * @param deckId
	 * @return the start intent
	 */
	public static Intent buildStartIntent(Activity fromActivity, long deckId) {
		Intent intent = new Intent(fromActivity, BoxFlashcardDisplayerActivity.class);
		// The deck id travels as a long extra under this key.
		intent.putExtra("com.selretro.gflashpremier.ShowDeck", deckId);
		
		return intent;
	}

	@Override
	public void onDestroy() {
		// Box click listeners are cleared before the view reference is dropped.
		destroyBoxes();
		mainCardWrapper = null;
		super.onDestroy();
	}
	private void hideTapCardHelp() {
		findViewById(R.id.tapBoxHelp).setVisibility(View.GONE);
	}
	private void showToast(String s) {
		if (toast == null) {
			toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		else {
			// The shown toast is cancelled before its text changes, so the new text appears at
			// once.
			toast.cancel();
			toast.setText(s);
		}
		toast.show();
	}
	private void clearToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	private void resetCardBoxes() {
		// A card being studied is first sent back toward Unknown by animation; when that ends,
		// putCardInBox finds it already in the refilled Unknown list and adds nothing.
		if (currentCard >= 0) {
			currentCard = -1;
			saveCurrentCard();
			swapCards(findViewById(R.id.boxUnknown));
		}
		for (int box = 0; box < NUM_BOXES; box++) {
			// All lists are replaced, then every deck index is put into Unknown in random order;
			// for a deck of 5 cards Unknown becomes a shuffle of 0 to 4.
			cardOrder[box] = new ArrayList();
			boxProgressMarker[box] = 0;
		}
		for (int i = 0; i < mDeck.getCards().size(); i++) {
			cardOrder[UNKNOWN_BOX].add(i);
		}
		Collections.shuffle(cardOrder[UNKNOWN_BOX]);
		// The last filed card is back in Unknown, so Last Card has nothing to bring back.
		studyBoxState.setLastBox(-1);
		for (int box = 0; box < NUM_BOXES; box++) {
			refreshCardCount(findViewById(boxIds[box]));
			// Each box is redrawn and saved so stored lists match the reset state.
			saveBox(box);
		}
	}
	private void initializeBox(String boxName, int boxNumber, int countId, int progressId) {
		String boxId = getBoxId(boxNumber);
		// Storage keys are the prefix plus getBoxId, e.g. "cardOrder-7-0" for box 0 of deck 7.
		cardOrder[boxNumber] = Data.readIntList("cardOrder" + boxId);
		Log.d(APP_ID, "box " + boxNumber + " contains " + cardOrder[boxNumber].size() + " cards");
		boxProgressMarker[boxNumber] = Data.readInt("boxProgress"+boxId, 0);
		View boxButton = findViewById(boxIds[boxNumber]);
		boxButton.setOnClickListener(this);
		// These tags let onClick and refreshCardCount recover the box number, name and its count
		// and progress views from the clicked view alone.
		boxButton.setTag(R.string.boxNumberTag, boxNumber);
		boxButton.setTag(R.string.boxNameTag, boxName);
		boxButton.setTag(R.string.boxCountTag, countId);
		boxButton.setTag(R.string.boxProgressTag, progressId);
		refreshCardCount(boxButton);
	}
	private void initializeBoxes() {
		cardOrder = new ArrayList[NUM_BOXES];
		studyBoxState = new StudyBoxState();
		boxProgressMarker = new int[NUM_BOXES];
		initializeBox("Unknown", UNKNOWN_BOX, R.id.unknownCount, R.id.unknownProgress);
		initializeBox("Known", KNOWN_BOX, R.id.knownCount, R.id.knownProgress);
		initializeBox("Mastered", MASTERED_BOX, R.id.masteredCount, R.id.masteredProgress);
		// -1 is stored when no card is being studied.
		currentCard = Data.readInt("currentCard-" + mDeck.getId(), -1);
		displayedCard = currentCard;
		// Empty boxes for every list, as on first use of a deck, get a full reset that files all
		// cards into Unknown.
		if (cardOrder[UNKNOWN_BOX].size() + cardOrder[KNOWN_BOX].size() + cardOrder[MASTERED_BOX].size() == 0) {
			resetCardBoxes();
		}
		// Runs after loading so cards added to the deck since the last save still land in a box.
		validateBoxes();
		if (currentCard >= 0) {
			// there is a card in the box view
			showStudyStackCard(mainCardWrapper);
		}
	}
	private void showStudyStackCard(View scrollView) {
		hideTapCardHelp();
		// Showing a card clears the last filed box, so Last Card is disabled once a new card is
		// drawn.
		studyBoxState.setLastBox(-1);

		mFlashCardDisplayer = new FlashcardDisplayer(currentCard(), this, scrollView, mDeck) {
			@Override
			protected void showAnswer() {
				super.showAnswer();
			}
			@Override
			protected void showChoices(Card card, boolean reverse) {
				// Choices come from this activity instead of the displayer's own choice logic.
				refreshChoices(reverse);
			}
			@Override
			protected void onAnswered(boolean correct) {
			}
		};
		mFlashCardDisplayer.refresh();
	}
	private void refreshChoices(boolean reverse) {
		// Cards with their own choice list use it; others get answers borrowed from other cards.
		if (currentCard().hasMultipleValues()) {
			refreshDefinedChoices();
		}
		else {
			refreshRandomChoicesFromOtherCards(reverse);
		}
	}
	private void refreshDefinedChoices() {
		// shuffle the answers
		String[] choices = currentCard().getMultipleChoices();
		int correctAnswer = currentCard().getCorrectAnswer();
		if (mDeck.shuffleMultipleChoice()) {
			// Each position swaps with a random one, and correctAnswer follows the moved entry:
			// correct at 1 with i=1, r=3 moves to 3; correct at 3 with i=0, r=3 moves to 0.
			for (int i=0; i<choices.length; i++) {
				int r = (int)Math.floor(Math.random() * choices.length);
				if (r != i) {
					String tmp = choices[i];
					choices[i] = choices[r];
					choices[r] = tmp;
					if (correctAnswer == r) {
						correctAnswer = i;
					}
					else if (correctAnswer == i) {
						correctAnswer = r;
					}
				}
			}
		}

		// fill the choice slots
		for (int i=0; i<FlashcardDisplayer.MAX_CHOICES; i++) {
			if (i < choices.length) {
				mFlashCardDisplayer.showMultipleChoice(i, choices[i], i == correctAnswer);
			}
			else {
				mFlashCardDisplayer.showMultipleChoice(i, null, false);
			}
		}
	}
	private void refreshRandomChoicesFromOtherCards(boolean reverse) {
		List<String> choices = generateChoices(reverse);
		// Starts at 0 because generateChoices always puts the correct answer first.
		int correctAnswer = 0;
		// shuffle the answers
		for (int i=0; i<choices.size(); i++) {
			int r = (int)Math.floor(Math.random() * choices.size());
			if (r != i) {
				String tmp = choices.get(i);
				choices.set(i, choices.get(r));
				choices.set(r, tmp);
				if (correctAnswer == r) {
					correctAnswer = i;
				}
				else if (correctAnswer == i) {
					correctAnswer = r;
				}
			}
		}

		// fill the choice slots
		for (int i=0; i<FlashcardDisplayer.MAX_CHOICES; i++) {
			if (i < choices.size()) {
				mFlashCardDisplayer.showMultipleChoice(i, choices.get(i), i == correctAnswer);
			}
			else {
				mFlashCardDisplayer.showMultipleChoice(i, null, false);
			}
		}
	}
	private Card findCard(int id) {
		return mDeck.getCards().get(id);
	}
	/**
	 * Builds up to four answer texts from the chosen side, front when reverse is set and back
	 * otherwise, with the correct one at index 0.
	 */
	private List<String> generateChoices(boolean reverse) {
		List<String> result = new ArrayList<String>(4);

		Card curCard = currentCard();
		// always add the correct answer
		result.add(reverse ? curCard.getFront() : curCard.getBack());

		// if there are only a few cards, just add them all to the list
		if (mDeck.getCards().size() < 4) {
			// With fewer than four cards every other card is added, compared by reference, so a
			// 3-card deck yields 3 choices.
			for (Card  card : mDeck.getCards()) {
				if (card != curCard) {
					result.add(reverse ? card.getFront() : card.getBack());
				}
			}
		}
		else {
			// randomly add other cards
			Random rand = new Random(System.currentTimeMillis());
			// Random draws stop after 99 attempts, so a deck with many equal sides can yield fewer
			// than four choices instead of looping.
			int tries = 0;		// failsafe counter
			while((result.size() < 4) && (result.size() < mDeck.getCards().size()) && (++tries < 100)) {
				int i = rand.nextInt(mDeck.getCards().size());
				String cardSide = reverse ? findCard(i).getFront() : findCard(i).getBack();
				// Duplicate texts, including the correct answer itself, are skipped.
				if (!result.contains(cardSide)) {
					result.add(cardSide);
				}
			}
		}
		return result;
	}
	private void destroyBoxes() {
		destroyBox(UNKNOWN_BOX);
		destroyBox(KNOWN_BOX);
		destroyBox(MASTERED_BOX);
		cardOrder = null;
		boxProgressMarker = null;
	}
	private void destroyBox(int boxNumber) {
		// Listeners are removed so a late click cannot touch the nulled lists.
		cardOrder[boxNumber] = null;
		findViewById(boxIds[boxNumber]).setOnClickListener(null);
	}
	/**
	 * Puts into Unknown each deck index found in no box, except the card being studied; if a deck
	 * grew from 10 to 12 cards, indices 10 and 11 are appended and Unknown is saved.
	 */
	private void validateBoxes() {
		boolean found;
		for (int i=0; i<mDeck.getCards().size(); i++) {
			if (i != currentCard) {
				found = false;
				Integer cardNumber = i;
				for (int b=0; b<NUM_BOXES; b++) {
					if (cardOrder[b].contains(cardNumber)) {
						found=true;
						break;
					}
				}
				if (!found) {
					Log.d(APP_ID, "Card "+i+"  not found in any boxes");
					cardOrder[UNKNOWN_BOX].add(cardNumber);
					refreshCardCount(findViewById(boxIds[UNKNOWN_BOX]));
					saveBox(UNKNOWN_BOX);
				}
			}
		}
	}
	private void shuffleCards() {
		// The last filed card is no longer the last entry of its box.
		studyBoxState.setLastBox(-1);
		for (int box = 0; box < NUM_BOXES; box++) {
			Collections.shuffle(cardOrder[box]);
			boxProgressMarker[box] = 0;
			refreshCardCount(findViewById(boxIds[box]));
			saveBox(box);
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// The menu is rebuilt each time it opens so item states follow the current boxes.
		menu.clear();
		menu.add(1, MENU_SETTINGS, 1, "Settings");
		menu.add(1, MENU_SHUFFLE, 1, "Shuffle");
		MenuItem menuItem = menu.add(1, MENU_RESET, 1, "Reset");
		// Reset is disabled when Known and Mastered are both empty, since every card is already in
		// Unknown.
		if ((cardOrder[KNOWN_BOX].size()==0) && (cardOrder[MASTERED_BOX].size()==0)) {
			menuItem.setEnabled(false);
		}
		menuItem = menu.add(1, MENU_LAST_CARD, 1, "Last Card");
		// Last Card needs a recorded box; this check keeps redisplayLastCard from indexing with
		// -1.
		if (studyBoxState.getLastBox() < 0) {
			menuItem.setEnabled(false);
		}
		menu.add(1, MENU_HELP, 1, "Help");
		return super.onCreateOptionsMenu(menu);
	}
	private void promptToReset() {
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
            	// do nothing
            } 
		};
		DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
	            resetCardBoxes(); 
            } 
		};
		new AlertDialog.Builder(this)
		 .setTitle("Are you sure?")
		 .setMessage("This action will move all cards back to the \"Unknown\" box.")
		 .setPositiveButton("Okay", resetListener)
		 .setNegativeButton("Cancel", cancelListener)
		 .show();
		 
	}
	@Override
	public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case MENU_RESET:
			promptToReset();
			break;
		case MENU_SHUFFLE:
			shuffleCards();
			break;
		case MENU_HELP:
			BaseActivity.showHelp(this);
			break;
		case MENU_SETTINGS:
			Intent iSettings = new Intent(this, EditPreferencesActivity.class);
			startActivity(iSettings);
			break;
		case MENU_LAST_CARD:
			redisplayLastCard();
			break;
		default:
			handled= false;
			break;
		}
		return handled;
	}
	private int getViewsTagInt(View view, int tagNumber) {
		Integer n = (Integer)view.getTag(tagNumber);
		// Views without the tag give 0, which refreshCardCount treats as not being a box.
		return n == null ? 0 : n.intValue();
	}
	private void refreshCardCount(View boxView) {
		int countId = getViewsTagInt(boxView, R.string.boxCountTag);
		if (countId != 0) {
			int boxNumber = getViewsTagInt(boxView, R.string.boxNumberTag);
			int progressId = getViewsTagInt(boxView, R.string.boxProgressTag);
			TextView countView = (TextView)findViewById(countId);
			int count = cardOrder[boxNumber].size();
			// An empty box shows blank text instead of 0.
			if (count > 0) {
				countView.setText(""+count);
			}
			else {
				countView.setText("");
			}
			CustomProgressIndicator progressIndicator = (CustomProgressIndicator)findViewById(progressId);
			// The indicator gets deck size, box count, the box's progress marker and the deck's
			// progress color.
			progressIndicator.setState(mDeck.getCards().size(), count, boxProgressMarker[boxNumber], mDeck.getProgressCardColor());
		}
	}

	/**
	 * Moves the displayed card into the given box, or brings a card out of it when none is displayed.
	 * @param boxView
	 */
	private void swapCards(View boxView) {
		// Rebuilds the displayed card when one is being studied, so a card just drawn from a box
		// is drawn before it animates in.
		if (currentCard >= 0) {
			showStudyStackCard(mainCardWrapper);
		}
		if (displayedCard >= 0) {
			Animation outAnimation = buildMoveToBoxAnimation(boxView, mainCardWrapper);
			outAnimation.reset();
			final int box = (Integer)boxView.getTag(R.string.boxNumberTag);
			outAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mainCardWrapper.setVisibility(View.GONE);
					// displayedCard is read when the animation ends, and putCardInBox clears both
					// card indices and saves them.
					putCardInBox(displayedCard, box);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			mainCardWrapper.startAnimation(outAnimation);
		}
		else {
			Animation inAnimation = buildMoveFromBoxAnimation(boxView, mainCardWrapper);
			inAnimation.reset();
			// The card counts as displayed from the start of the animation in.
			displayedCard = currentCard;
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
					mainCardWrapper.setVisibility(View.VISIBLE);
				}
			});
			mainCardWrapper.startAnimation(inAnimation);
		}
	}
	
	private void putCardInBox(int card, int box) {
		// Clearing both indices here ends the filing step begun in onBoxClick, after which box
		// taps draw cards again.
		displayedCard = -1;
		currentCard = -1;
		saveCurrentCard();
		for (int i=0; i<NUM_BOXES; i++) {
			// A card already in the target box is not added a second time.
			if (cardOrder[box].contains(card)) {
				Log.d(APP_ID, "card " + card + " already in box " + box);
				return;
			}
		}
		cardOrder[box].add(card);
		refreshCardCount(findViewById(boxIds[box]));
		saveBox(box);
	}
	
	private String getBoxId(int boxNumber) {
		// Returns "-deckId-box", e.g. "-7-2" for box 2 of deck 7, keeping each deck's stored boxes
		// apart.
		return "-" + mDeck.getId() + "-" + boxNumber;
	}
	private void saveBox(int boxNumber) {
		try {
			String boxId = getBoxId(boxNumber);
			Data.saveIntList("cardOrder" + boxId, cardOrder[boxNumber]);
			Data.saveInt("boxProgress" + boxId, boxProgressMarker[boxNumber]);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	private void saveCurrentCard() {
		try {
			Data.saveInt("currentCard-" + mDeck.getId(), currentCard);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Card currentCard() {
		CardSet cardSet = mDeck.getCards();
		// An index past the end of the deck, such as one stored before cards were removed, falls
		// back to card 0.
		if (currentCard >= cardSet.size()) {
			currentCard = 0;
		}
		return (currentCard < cardSet.size() && currentCard >= 0) ? mDeck.getCards().get(currentCard) : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;

		if(gestureDetector != null)
			retVal = gestureDetector.onTouchEvent(event);

		return(retVal);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean retVal = false;
		// Views get every event first; the result comes only from the gesture detector and is
		// false without one.
		super.dispatchTouchEvent(event);

		if(gestureDetector != null)
			retVal = gestureDetector.onTouchEvent(event);

		return(retVal);
	}

	/**
	 * Removes the first card (in the study order) from the stack, reduces the progress marker,
	 * and returns the removed card's index.
	 * 
	 * @param boxNumber
	 * @return card index
	 */
	private int removeCard(int boxNumber) {
		int cardNumber = cardOrder[boxNumber].remove(0);
		// The marker steps back with the removed card. Below zero it wraps to the remaining count:
		// marker 0 with 5 cards left becomes 5. saveBox runs after, so the stored marker is the
		// changed value.
		boxProgressMarker[boxNumber]--;
		if (boxProgressMarker[boxNumber] < 0) {
			boxProgressMarker[boxNumber] = cardOrder[boxNumber].size();
		}
		saveBox(boxNumber);
		return cardNumber;
	}
	private void onBoxClick(View boxClicked, int boxNumber) {
		// Filing: the card index is cleared and saved before the animation, and the box is
		// recorded afterward so Last Card can pull the card back.
		if (currentCard >= 0) {
			// move the card being studied into the selected box
			currentCard = -1;
			saveCurrentCard();
			swapCards(boxClicked);
			studyBoxState.setLastBox(boxNumber);
		}
		else if (displayedCard < 0) {
			// no card displayed, so take the next card from the selected box
			if (cardOrder[boxNumber].size() > 0) {
				currentCard = removeCard(boxNumber);
				saveCurrentCard();
				refreshCardCount(boxClicked);
				swapCards(boxClicked);
			}
			else {
				showToast(boxClicked.getTag(R.string.boxNameTag) + " box is empty");
			}
		}
	}
	private void redisplayLastCard() {
		int boxNumber = studyBoxState.getLastBox();
		// Assumes a recorded last box whose list is not empty, which onPrepareOptionsMenu enforces
		// by disabling the item.
		View boxView = findViewById(boxIds[boxNumber]);
		// The last entry is the card putCardInBox appended most recently.
		currentCard = cardOrder[boxNumber].remove(cardOrder[boxNumber].size()-1);	// remove last card
		saveCurrentCard();
		saveBox(boxNumber);
		refreshCardCount(boxView);
		// currentCard is set and displayedCard is -1 here, so swapCards animates the card out of
		// the box.
		swapCards(boxView);
	}
	public void onClick(View view) {
		clearToast();
		// Only box buttons carry this tag, so other views go to the parent handler.
		Integer boxNumber = (Integer)view.getTag(R.string.boxNumberTag);
		if (boxNumber != null) {
			onBoxClick(view, boxNumber);
		}
		// if it's not a box... give the parent one last chance
		else {
			super.onClick(view);
		}
	}
	private Animation buildMoveFromBoxAnimation(View boxView, View cardView) {
		AnimationSet animationSet = new AnimationSet(true);
		Animation fadeInAnimation = new AlphaAnimation(0f, 1.0f);
		fadeInAnimation.setStartOffset(0);
		animationSet.addAnimation(fadeInAnimation);
	
		// The card starts at the box's size relative to its own and grows to full size.
		float scaleX = (float)boxView.getWidth() / cardView.getWidth();
		float scaleY = (float)boxView.getHeight() / cardView.getHeight();
		Animation sizeAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f, Animation.ABSOLUTE, .5f, Animation.ABSOLUTE, .5f);
		sizeAnimation.setStartOffset(1);
		sizeAnimation.setDuration(300);
		animationSet.addAnimation(sizeAnimation);
		
		float anchorX = 0;
		int[] boxLoc = new int[2];
		boxView.getLocationOnScreen(boxLoc);
		// The box's screen x is divided by the card width and used as a fraction of the parent; a
		// box at x=240 with a 480-wide card gives 0.5, and the card rises from the parent's bottom
		// (1.0) to 0.
		anchorX = (float)boxLoc[0] / (float)cardView.getWidth();
		Animation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, anchorX, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, 0);
		moveAnimation.setStartOffset(1);
		moveAnimation.setDuration(300);
		animationSet.addAnimation(moveAnimation);

		return animationSet;
	}
	private Animation buildMoveToBoxAnimation(View boxView, View cardView) {
		AnimationSet animationSet = new AnimationSet(true);

		float scaleX = (float)boxView.getWidth() / cardView.getWidth();
		float scaleY = (float)boxView.getHeight() / cardView.getHeight();
		// Mirrors the animation in: the card shrinks to the box's size while moving from its place
		// to the box's x fraction and the parent's bottom.
		Animation sizeAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.ABSOLUTE, .5f, Animation.ABSOLUTE, .5f);
		sizeAnimation.setStartOffset(1);
		sizeAnimation.setDuration(300);
		animationSet.addAnimation(sizeAnimation);
		
		float anchorX = 0;
		int[] boxLoc = new int[2];
		boxView.getLocationOnScreen(boxLoc);
		anchorX = (float)boxLoc[0] / (float)cardView.getWidth();
		Animation moveAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, anchorX, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1.0f);
		moveAnimation.setStartOffset(1);
		moveAnimation.setDuration(300);
		animationSet.addAnimation(moveAnimation);

		return animationSet;
	}
}
