/*
 * Presents a deck one card per page in a ViewPager and tracks right and wrong answers in a
 * TermSetState that is saved per deck. Cards are graded by the check and X buttons or by a
 * multiple-choice pick in a FlashcardDisplayer; both paths mark the answer in mState and advance
 * through nextCard. When the index runs past the current list, showResults saves a quiz score and
 * finishes, offers a quiz after a perfect study run, or reruns the missed cards. setupViews must
 * reach processIntentParameters, which fills mState through restoreState, before it builds the
 * pager, because the adapter and its fragments read mState.currentList straight from this
 * activity.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class FlashcardDisplayerActivity extends BaseFlashcardDisplayerActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Message code for choiceHandler; it tells the handler that a multiple-choice answer was given
	 * and the card should advance.
	 */
	protected final static int CHOICE_FINISH = 0;
	
	/**
	 * currentList holds deck card indexes in display order, index is the position within it, and
	 * goodList and badList hold the graded cards; MyAdapter and MyFragment read it directly.
	 */
	private TermSetState mState;
	
	private final Random mRandom = new Random();
	private final DecimalFormat mScoreFormat = (DecimalFormat)NumberFormat.getPercentInstance();
	
	private ViewPager mPager;
	private TextView mProgressText;
	private TextView mScoreText;
	private ScoreBoardView mScoreBoard;
	private ImageButton mCheckButton;
	private ImageButton mXmarkButton;

	private SharedPreferences mPrefs;
	// Held here because the preferences keep their listeners only weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
	
	private MenuItem mQuizMenuItem;
	
	public FlashcardDisplayerActivity() {
		// Allows up to two decimal places, so a fraction of 0.8333 would format as 83.33%.
		mScoreFormat.setMaximumFractionDigits(2);
	}

	private void allDone() {
		Intent i = new Intent();
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * Right answers over all graded answers, from 0 to 1; for example 3 right and 1 wrong gives
	 * 0.75. When nothing is right the score stays 0, which also avoids 0/0 when nothing has been
	 * graded.
	 */
	private float  calculateScore() {
		float score = 0F;
        int numRight = mState.goodList.size();
        int numWrong = mState.badList.size();
        if (numRight > 0) {
        	score = (float)numRight/(float)(numRight + numWrong);
        }
		return score;
	}
	
	/**
	 * Drops both the saved copy in the database and the in-memory progress for this deck.
	 */
	private void clearState() {
		GFlashDbClient.deleteState(this, mDeck.getId());
		mState.reset();
	}
	
	protected Card currentCard() {
		return findCard(mState.currentList.get(mState.index));
	}
	
	/**
	 * Out-of-range ids give null rather than throwing, so callers must check for a missing card.
	 */
	private Card findCard(int id) {
		Card card = null;
		if (id >= 0 && id < mDeck.getCards().size()) {
			card = mDeck.getCards().get(id);
		} else {
			Log.d(APP_ID, "findCard for " + id + " returning null");
		}
		return card;
	}

	/**
	 * Builds up to four answer texts, with the correct one always first;
	 * refreshRandomChoicesFromOtherCards relies on index 0 being the correct answer before it
	 * shuffles.
	 */
	private List<String> generateChoices(Card answer, boolean reverse) {
		List<String> result = new ArrayList<String>(4);
		result.add(reverse ? answer.getFront() : answer.getBack());
		// With four or fewer cards every other card is used; cards are compared by reference, so a
		// different card with the same text still adds a repeated text.
		if (mDeck.getCards().size() <= 4) {
			// simple - just choose from all the cards in the deck.
            for (Card card : mDeck.getCards()) {
                if(card != answer) {
                	result.add(reverse ? card.getFront() : card.getBack());
                }
            }
		} else {
			// hard - choose 3 random cards from the deck, making sure the answer isn't one of them
			Random rand = new Random(System.currentTimeMillis());
			int attempts = 0;
			// Keeps drawing until there are four distinct texts; the check against result also
			// keeps the answer text from repeating. The 100-attempt cap ends the loop when the
			// deck has fewer than four distinct texts, leaving a shorter list.
			while (result.size() < 4 && result.size() < mDeck.getCards().size() && attempts < 100) {
				++attempts; // just in case there's for some reason no way out
				int i = rand.nextInt(mDeck.getCards().size());
				if(i >= mDeck.getCards().size()) {
					Thread.dumpStack();
				}
				String front = (reverse ? findCard(i).getFront() : findCard(i).getBack());
				if (!result.contains(front)) {
					result.add(front);
				}
			}
		}
		return result;
	}

	/**
	 * Records the grade at once, but delays the move to the next card so the result stays on
	 * screen: 1 second when correct, 3 seconds when wrong. arg1 carries the card id so the handler
	 * can tell whether the user has since swiped away.
	 */
	protected void onAnswered(boolean correct) {
		int q = mState.currentList.get(mState.index);
		mState.markAnswer(q, correct);
		refreshScoreboard();
		Message msg = Message.obtain();
		msg.what	= CHOICE_FINISH;
		msg.arg1 = q;
		choiceHandler.sendMessageDelayed(msg, correct ? 1000 : 3000);
	}
	
	private boolean isAutoShuffle() {
        return mPrefs.getBoolean(getResources().getString(R.string.pref_auto_shuffle), true);
	}
	
	/**
	 * Multiple choice needs a single-sided deck that allows it, and then either the user
	 * preference or the deck's own choices.
	 */
	private boolean isMultipleChoiceMode() {
		return (!mDeck.isMultiSided()) && mDeck.allowMultipleChoice() && (mPrefs.getBoolean(getResources().getString(R.string.pref_multiple_choice), false) 
				|| mDeck.hasMultipleChoice());
	}
	
	/**
	 * Also true for an empty list, so an empty deck goes straight to the end process.
	 */
	private boolean isLastCard() {
		return (mState.currentList.size() == 0) || (mState.index >= mState.currentList.size());
	}
	
	/**
	 * The index is advanced before the end check. At the end, state is not saved here, because
	 * performEndProcess clears it.
	 */
	private void nextCard() {
		Log.d("gflash", "nextCard()");
		++mState.index;
		if (isLastCard()) {
			performEndProcess();
		} else {
			saveStateAsync();
			refresh();
		}
	}
	
	/**
	 * showResults runs first because it scores from goodList and badList, and clearState's reset
	 * comes after it.
	 */
	private void performEndProcess() {
		showResults();
		clearState();
	}

	/**
	 * Rebuilds the whole layout, which also reprocesses the launching intent's extras and reloads
	 * the state for the deck.
	 */
	@Override
	public void onConfigurationChanged (Configuration config) {
		super.onConfigurationChanged(config);
		setupViews();
	}

	/**
	 * if user prefers boxes then start that activity
	 */
	private boolean switchToBoxMode() {
		boolean switched = false;
		if (!mDeck.isTestOnlyMode() && mPrefs.getBoolean(getResources().getString(R.string.pref_boxes), false)) {
			// switch to box mode
			finish();
			startActivity(BoxFlashcardDisplayerActivity.buildStartIntent(this, mDeck.getId()));
			switched  = true;
		}
		return switched;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setupViews();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Test-only decks lose the quiz toggle. Otherwise its title shows the action the toggle
		// would take from the current mode.
		new MenuInflater(getApplication()).inflate(R.menu.flash_option, menu);
		if (mDeck.isTestOnlyMode()) {
			menu.removeItem(R.id.quiz_mode);
		} else {
			mQuizMenuItem = menu.findItem(R.id.quiz_mode);
			if (mState.quizMode) {
				mQuizMenuItem.setTitle("Back to Study");
			} else {
				mQuizMenuItem.setTitle("Take the Quiz");
			}
		}
		
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on a background thread so leaving the screen keeps the user's place.
		saveStateAsync();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
 
	/**
	 * On confirmation, drops progress, restarts with the whole deck and moves the pager to the
	 * first page; Cancel changes nothing.
	 */
	private void displayStartOverDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Start Over?");
		builder.setCancelable(true);
		builder.setMessage(
				"Discard your current score and start over?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearState();
				startList();
				mPager.setCurrentItem(0, true);
			}});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Leaving quiz mode happens at once and restarts the full list. Entering it waits for the
	 * dialog's Okay, so Cancel leaves both the mode and the title as they were.
	 */
	private void startQuizMode(final MenuItem item) {
		if (mState.quizMode) {
			// quiz mode is already on, go back to studying
			item.setTitle("Take the Quiz");
			mState.quizMode = false;
			startList();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Quiz Activated");
			builder.setCancelable(true);
			builder.setMessage(
					"Quiz mode has been activated.\n" +
					"Your score will be saved.\n\n" +
					"Good Luck!"
					);
			builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					item.setTitle("Back to Study");
					startQuiz();
				}});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = true;
		 int selectedItemId = item.getItemId();
		 if(selectedItemId == R.id.prefs) {
			 startActivity(new Intent(this, EditPreferencesActivity.class));
		 } else if (selectedItemId == R.id.start_over) {
			 	displayStartOverDialog();
		 } else if (selectedItemId == R.id.quiz_mode) {
			 	startQuizMode(item);
		 } else if (selectedItemId == R.id.reverse_score) {
			 	reverseLastScoring();
		 } else {
			 handled = super.onOptionsItemSelected(item);
		 }
		 return handled;
	}

	/**
	 * Lets the state undo the last grade, then redraws the scoreboard and the stats.
	 */
	private void reverseLastScoring() {
		mState.reverseLastScore();
		mScoreBoard.invalidate();
		refresh();
	}

	/**
	 * Settings may have changed while another screen was shown, so the pager adapter, full-screen
	 * flag and orientation are rebuilt before refreshing.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    if (!switchToBoxMode()) {
		    clearViewPager();
			refeshFullScreen();
			refreshOrientation();
	        refresh();
	    }
	}
	
	/**
	 * A fresh adapter makes the pager drop fragments built for the old list; it then jumps without
	 * animation to the saved position.
	 */
	private void clearViewPager() {
		mPager.removeAllViews();
		mPager.setAdapter(new MyAdapter(getSupportFragmentManager(), this));
		mPager.setCurrentItem(mState.index, false);
	}

	protected void refeshFullScreen() {
		if (mPrefs.getBoolean(getResources().getString(R.string.pref_full_screen), false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Grading buttons end up disabled even after refreshContinueButtons enables them; the
	 * displayer's showAnswer override enables them again once the answer is shown. mPager is still
	 * null during the first setupViews, when restoreState calls this.
	 */
	private void refresh() {
		refreshContinueButtons();
		enableSelfGradeButtons(false);
		if(mPager != null) {
			mPager.setCurrentItem(mState.index, true);
		}
		updateStats();
		refreshScoreboard();
	}
	
	private void refreshContinueButtons() {
		if (isMultipleChoiceMode()) {
			mCheckButton.setVisibility(View.GONE);
			mXmarkButton.setVisibility(View.GONE);
		} else {
			mCheckButton.setVisibility(View.VISIBLE);
			mXmarkButton.setVisibility(View.VISIBLE);
			enableSelfGradeButtons(true);
		}
	}
	
	/**
	 * Disabled buttons also switch to gray images so the state can be seen.
	 */
	final void enableSelfGradeButtons(boolean enable) {
		mCheckButton.setEnabled(enable);
		mXmarkButton.setEnabled(enable);
		
		mCheckButton.setBackgroundResource(enable ? R.drawable.check : R.drawable.checkgray);
		mXmarkButton.setBackgroundResource(enable ? R.drawable.xmark : R.drawable.xmarkgray);
	}
	
	/**
	 * Unlike setupViews, any value other than landscape or portrait, such as the default "auto",
	 * returns control to the sensor.
	 */
	protected void refreshOrientation() {
		String val = mPrefs.getString(getResources().getString(R.string.pref_lock_orientation), "auto");
        if("landscape".equals(val)) {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(val)) {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
	}
	
	private void refreshScoreboard() {
		if(shouldShowScoreboard()) {
			mScoreBoard.setVisibility(View.VISIBLE);
		} else {
			mScoreBoard.setVisibility(View.GONE);
		}
		mScoreBoard.refreshScore(mState);
	}

	/**
	 * Reruns every card in the current list that is not in goodList, whether it was wrong or
	 * skipped. It also adds up to two random deck cards not already in the rerun. For example, in
	 * a 10-card deck with 3 wrong, goodCount is min(2, 7) = 2, so the rerun has 5 cards.
	 */
	private void rerunWithMissed() {
		Log.d(APP_ID, "rerunWithMissed");
		ArrayList<Integer> rerunList = new ArrayList<Integer>();
		for(int i = 0; i < mState.currentList.size(); ++i) {
			int q = mState.currentList.get(i);
			if (!mState.goodList.contains(q)) {
				rerunList.add(q);
				Log.d(APP_ID, "  adding non-correct question " + q);
			}
		}
		int goodCount = Math.min(2, mDeck.getNumCards() - mState.badList.size());
		Random rand = new Random(System.currentTimeMillis());
		int maxFails = 1000;
		// now add a couple already-correct ones in there to freshen them up a bit...
		int desiredSize = rerunList.size() + goodCount;
		// Repeated draws cost one of 1000 tries each, so the loop still ends when the deck has no
		// more unused cards.
		while (maxFails > 0 && rerunList.size() < desiredSize) {
			int index = rand.nextInt(mDeck.getNumCards());
			if (!rerunList.contains(index)) {
				rerunList.add(index);
			} else {
				--maxFails;
			}
		}
		
		startList(rerunList);

	}
	
	/**
	 * Falls back to a fresh state holding every card in deck order, shuffled if auto-shuffle is
	 * on. This happens when nothing was saved or the saved index or card id no longer fits the
	 * deck, for example after the deck shrank. A test-only deck is forced into quiz mode.
	 */
	private void restoreState(long deckId) {
		mState = GFlashDbClient.fetchState(this, deckId);
		if(mState == null 
				|| mState.index >= mDeck.getCards().size()
				|| mState.index >= mState.currentList.size()
				|| mState.currentList.get(mState.index) >= mDeck.getCards().size()) {
			mState = new TermSetState();
			for(int i = 0; i < mDeck.getCards().size(); ++i) {
				mState.currentList.add(i);
			}
			doShuffle();
		}
		mScoreBoard.startScoring();
		if (!mState.quizMode && mDeck.isTestOnlyMode()) {
			startQuiz();
		}
		refresh();
	}

	/**
	 * Shuffles only when the auto-shuffle preference is on, which defaults to true.
	 */
	private void doShuffle() {
		if(isAutoShuffle()) {
			Collections.shuffle(mState.currentList, mRandom);
		}
	}
	
	/**
	 * Runs saveState on an AsyncTask worker thread so the database write stays off the UI thread.
	 */
	private void saveStateAsync() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... ignore) {
				saveState();
				return null;
			}
		}.execute();
	}

	/**
	 * An empty deck has its saved state deleted instead of written.
	 */
	private void saveState() {
		Log.d("gflash", "inSaveState "+ mDeck.getCards().size());
		if (mDeck.getCards().size() == 0) {
			GFlashDbClient.deleteState(this, mDeck.getId());
		} else {
			GFlashDbClient.saveState(this, mDeck.getId(), mState);
		}
	}

	public static Intent buildStartIntent(Activity fromActivity, long deckId) {
		 Intent intent = new Intent(fromActivity, FlashcardDisplayerActivity.class);
		 intent.putExtra("com.selretro.gflashpremier.ShowDeck", deckId);
		 return intent;
	}
	
	/**
	 * The order matters: views and button listeners first, then processIntentParameters, which
	 * loads the deck and state, then the pager, whose adapter count reads mState.currentList.
	 */
	@Override
	protected void setupViews() {
        if (mPrefs.getBoolean(getResources().getString(R.string.pref_full_screen), false)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        String val = mPrefs.getString(getResources().getString(R.string.pref_lock_orientation), "auto");
        if("landscape".equals(val)) {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(val)) {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.standard_card_mode);
        
        mProgressText = (TextView) findViewById(R.id.progress);
        mScoreText = (TextView)findViewById(R.id.score);
        mScoreBoard = (ScoreBoardView)findViewById(R.id.scoreboard);
        mCheckButton = (ImageButton)findViewById(R.id.check);
        mXmarkButton = (ImageButton)findViewById(R.id.xmark);
        
        // Self-grading marks the card and advances right away, with no delay, unlike the
        // multiple-choice path.
        mXmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Log.d("gflash", "X.onClick()");
                mState.markAnswer(mState.currentList.get(mState.index), false);
                mScoreBoard.refreshScore(mState);
                nextCard();
                mPager.setCurrentItem(mState.index, true);
            }
        });
        
        mCheckButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		Log.d("gflash", "check.onClick()");
                mState.markAnswer(mState.currentList.get(mState.index), true);
                mScoreBoard.refreshScore(mState);
                nextCard();
                mPager.setCurrentItem(mState.index, true);
            }
        });

        // Every preference change ends in refresh(); a reverse change needs nothing beyond it,
        // while the scoreboard, full-screen and orientation keys also reapply their own setting.
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
				Log.d(APP_ID, "shared prefernce changed ------------------- ");
				
				if(getResources().getString(R.string.pref_reverse).equals(key)) {
					// handled by refresh() below
				} else if(getResources().getString(R.string.pref_show_scoreboard).equals(key)) {
					refreshScoreboard();
				} else if(getResources().getString(R.string.pref_full_screen).equals(key)) {
					refeshFullScreen();
				} else if(getResources().getString(R.string.pref_lock_orientation).equals(key)) {
					refreshOrientation();
				}
				refresh();
			}			
        });
        
        processIntentParameters(getIntent().getExtras());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(new MyAdapter(getSupportFragmentManager(), this));
        mPager.setOnPageChangeListener(this);
        mPager.setCurrentItem(mState.index, true);

        super.setupViews();
	}
	
	/**
	 * Resets the answer area of every page view the pager currently holds, so a page swiped back
	 * to starts with its answer hidden. The font size preference is parsed as a float, and a
	 * non-numeric value would throw NumberFormatException.
	 */
	private void hideAllAnswers() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        float fontSize = Float.parseFloat(prefs.getString(getResources().getString(R.string.pref_font_size), 
				getResources().getString(R.string.default_font_size)));
		for(int i = 0; i < mPager.getChildCount(); ++i) {
			View child = mPager.getChildAt(i);
			ClickableHtmlView view = (ClickableHtmlView)child.findViewById(R.id.answer_text);
			view.setHtml("<span style='color:#777777'><i>Show Answer</i></span>", null, fontSize);
		}
	}
	
	/**
	 * Decks of 200 or more cards get smaller scoreboard cells. Saved state is restored only after
	 * the deck is loaded, because restoreState checks the state against the deck's size.
	 */
	@Override
	protected void processIntentParameters(Bundle savedStateContent) {
		super.processIntentParameters(savedStateContent);
		
		// scoreboard size depends on the number of cards
		if(mDeck.getCards().size() < 200) {
			mScoreBoard.setScoreSize(10);
		} else {
			mScoreBoard.setScoreSize(6);
		}
		mScoreBoard.setNumCards(mDeck.getCards().size());
		
		setTitle(mDeck);
        restoreState(mDeck.getId());
        refreshScoreboard();
	}

	/**
	 * The new deck's extras are processed before the superclass handles the intent.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		processIntentParameters(newIntent.getExtras());
	 	super.onNewIntent(newIntent);
	}
	
	private boolean shouldShowScoreboard() {
		return mPrefs.getBoolean(getResources().getString(R.string.pref_show_scoreboard), true);
	}
	
	/**
	 * score here is a percentage from 0 to 100. A quiz saves it, deletes the saved state, leaves
	 * quiz mode and finishes with RESULT_OK. A perfect study run offers the quiz, and any other
	 * study run reruns the missed cards.
	 */
	private void showResults() {
		float score = 100F * calculateScore();	// % correct answers AKA scoreboard percentage
    	if (mState.quizMode) {
    		// save quiz score if testing
    		Log.d("gflash", "saving score for deck " + mDeck.getId() + " as " + score);
			GFlashDbClient.saveScore(this, mDeck.getId(), score);
			GFlashDbClient.deleteState(this, mDeck.getId());
			mState.quizMode = false;
    		// The percent formatter multiplies by 100 itself, so it is given the fraction: 0.75
    		// shows as 75%.
    		String scoreString = NumberFormat.getPercentInstance().format(calculateScore());
			Toast.makeText(this, "Saving quiz score " + scoreString + " ...", Toast.LENGTH_LONG).show();
			allDone();
    	} else if (score >= 100.0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Here are your study results");
    		builder.setCancelable(true);
    		builder.setMessage(
    				"Congratulations! You got them all right. Would you like to take the Quiz?");
    		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				startQuiz();
    			}});
    		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				allDone();
    			}});
    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
    		Toast t = Toast.makeText(this, "Focusing on the terms you missed plus a couple others", Toast.LENGTH_LONG);
    		t.show();
    		t.setGravity(Gravity.CENTER, 0, 0);
    		rerunWithMissed();
    	}
	}
	
	/**
	 * Restarts with every deck card, in deck order before any shuffle.
	 */
	private void startList() {
		List<Integer> list = new ArrayList<Integer>();
        for(int i = 0; i < mDeck.getCards().size(); ++i) {
        	list.add(i);
        }
    	startList(list);
	}
	
	/**
	 * Resets position and grades and installs the new list. doShuffle shuffles it in place when
	 * auto-shuffle is on.
	 */
	private void startList(List<Integer> list) {
		mState.index = 0;
		mState.goodList.clear();
		mState.badList.clear();
		mScoreBoard.invalidate();
		mState.currentList = list;
		doShuffle();
		// The pages still show the cards of the old list; new pages follow the new one.
		if (mPager != null) {
			clearViewPager();
		}
		refresh();
	}
	
	/**
	 * quizMode is set before startList so the refresh it triggers already shows the quiz label.
	 */
	private void startQuiz() {
		mState.quizMode = true;
		doShuffle();
		startList();
	}
	
	private void updateStats() {
    	String scoreString = NumberFormat.getPercentInstance().format(calculateScore());
		// The card number shown is one-based: index 0 of 12 shows "Card 1 of 12".
		mProgressText.setText("Card " + (mState.index + 1) + " of " + mState.currentList.size());
		if (mState.quizMode) {
			mScoreText.setText("Quiz Score: " + scoreString);
		} else {
			mScoreText.setText("Study Score: " + scoreString);
		}
	}

	/**
	 * Handles the delayed CHOICE_FINISH messages sent by onAnswered.
	 */
	private final Handler choiceHandler = new Handler() {
		public void handleMessage(Message message) {
	        switch (message.what) {
              case CHOICE_FINISH: {
              	// All done, just go to the next card.
              	// That is, unless the user has moved back to the
              	// previous question
              	if (mState.currentList.get(mState.index) == message.arg1) {
              		Log.d("gflash", "choiceHnadler calling nextCard");
					nextCard();
				} else {
					Log.d("gflash", "ignoring CHOICE_FINISH because user has moved to a different question");
				}
              }
              break;
	        }
		    super.handleMessage(message);
		}
	};

	/**
	 * The page count follows the current list's size. Each page is given only its position and
	 * looks up its own card when it builds its view.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter {
		FlashcardDisplayerActivity thisActivity;

		public MyAdapter(FragmentManager fm, FlashcardDisplayerActivity thisActivity) {
			super(fm);
			this.thisActivity = thisActivity;
		}
		
		@Override
		public int getCount() {
			return thisActivity.mState.currentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return MyFragment.newInstance(position, thisActivity.mDeck.shuffleMultipleChoice());
		}
	}
	
	/**
	 * Fragment showing one card of the current list through a FlashcardDisplayer.
	 */
	public static class MyFragment extends Fragment {
	    FlashcardDisplayerActivity thisActivity;
	   
		/**
		 * Position of this page within mState.currentList, not a deck card index.
		 */
		int mNum;
		boolean shuffleMultipleChoice;

	    FlashcardDisplayer mFlashCardDisplayer;

	    /**
	     * Create a new instance of MyFragment, providing "num"
	     * as an argument.
	     */
	    static MyFragment newInstance(int num, boolean shuffleMultipleChoice) {
	        MyFragment f = new MyFragment();

	        // Supply num input as an argument.
	        Bundle args = new Bundle();
	        args.putInt("num", num);
	        args.putBoolean("shufflemultiplechoice", shuffleMultipleChoice);
	        f.setArguments(args);

	        return f;
	    }

	    /**
	     * When creating, retrieve this instance's number from its arguments.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // With no arguments the fragment shows position 0 and shuffles its choices.
	        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
	        shuffleMultipleChoice = getArguments() != null ? getArguments().getBoolean("shufflemultiplechoice") : true;
	    }

	    /**
	     * Inflates the flashcard layout and shows the card at this
	     * fragment's position.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
            this.thisActivity = (FlashcardDisplayerActivity)this.getActivity();
	        View v = inflater.inflate(R.layout.flashcard, container, false);
	        // A restored page may point past a list that has since shrunk, for example after a
	        // rerun, so any out-of-range position falls back to the first card.
	        if (mNum < 0 || mNum >= thisActivity.mState.currentList.size()) {
	        	mNum = 0;
	        }
	        Card card = thisActivity.findCard(thisActivity.mState.currentList.get(mNum));
	        createFlashCardDisplayer(card, v);
	        return v;
	    }

		/**
		 * When the card is null no displayer is made and mFlashCardDisplayer stays null. The
		 * overrides route showing the answer, drawing choices and answering back through this
		 * fragment and the activity.
		 */
		private void createFlashCardDisplayer(Card card, View v) {
			if (card != null) {
		        mFlashCardDisplayer = new FlashcardDisplayer(card, thisActivity, v, thisActivity.mDeck) {
		        	@Override
		        	protected void showAnswer() {
		        		super.showAnswer();
		        		thisActivity.enableSelfGradeButtons(true);
		        	}
		        	@Override
		        	protected void showChoices(Card card, boolean reverse) {
		        		MyFragment.this.refreshChoices(card, reverse);
		        	}
		        	@Override
		    		protected void onAnswered(boolean correct) {
		    			thisActivity.onAnswered(correct);
		    		}
		        };
		        mFlashCardDisplayer.refresh();
			}
		}
		
	    @Override
		public void onPause() {
			Log.d(APP_ID, "Fragment onPause for " + mNum);
			super.onPause();
		}

		@Override
		public void onResume() {
			Log.d(APP_ID, "Fragment onResume for " + mNum);
			super.onResume();
		}

		@Override
		public void onStop() {
			Log.d(APP_ID, "Fragment onStop for " + mNum);
			super.onStop();
		}

		/**
		 * Cards with their own multiple values use those choices; otherwise answers are drawn from
		 * other cards' texts.
		 */
		final void refreshChoices(Card card, boolean reverse) {
			if (card != null) {
				if (card.hasMultipleValues()) {
					refreshDefinedChoices(card);
				} else {
					refreshRandomChoicesFromOtherCards(card, reverse);
				}
			}
		}

		/**
		 * Shuffles the choices while tracking the correct slot. For example, with the correct
		 * answer at 0, swapping i=0 with r=2 moves it to 2, and the second branch sets
		 * correctAnswer to 2. Slots past the number of choices, up to MAX_CHOICES, are sent null
		 * to blank them.
		 */
		private void refreshDefinedChoices(Card card) {
			String[] choices = card.getMultipleChoices();
			int correctAnswer = card.getCorrectAnswer();
			if (shuffleMultipleChoice) {
				for(int i = 0; i < choices.length; ++i) {
					int r = (int)Math.floor(Math.random()*choices.length);
					if (r != i) {
						// swap with a random one
						String tmp = choices[i];
						choices[i] = choices[r];
						choices[r] = tmp;
						if (correctAnswer == r) {
							// we were just swapped
							correctAnswer = i;
						} else if (correctAnswer == i) {
							// someone got swapped into our place
							correctAnswer = r;
						}
					}
				}
			}
			
			for (int i = 0; i < FlashcardDisplayer.MAX_CHOICES; ++i) {
				if (i < choices.length) {
					mFlashCardDisplayer.showMultipleChoice(i, choices[i], i == correctAnswer);
				} else {
					mFlashCardDisplayer.showMultipleChoice(i, null, false);
				}
			}
			
		}

		/**
		 * The same swap shuffle as refreshDefinedChoices; correctAnswer starts at 0 because
		 * generateChoices puts the right text first.
		 */
		private void refreshRandomChoicesFromOtherCards(Card answer, boolean reverse) {
			List<String> choices = thisActivity.generateChoices(answer, reverse);
			int correctAnswer = 0;
			for(int i = 0; i < choices.size(); ++i) {
				int r = (int)Math.floor(Math.random()*choices.size());
				if (r != i) {
					// swap with a random one
					String tmp = choices.get(i);
					choices.set(i, choices.get(r));
					choices.set(r, tmp);
					if (correctAnswer == r) {
						// we were just swapped
						correctAnswer = i;
					} else if (correctAnswer == i) {
						// someone got swapped into our place
						correctAnswer = r;
					}
				}
			}
			for (int i = 0; i < FlashcardDisplayer.MAX_CHOICES; ++i) {
				if (i < choices.size()) {
					mFlashCardDisplayer.showMultipleChoice(i, choices.get(i), i == correctAnswer);
				} else {
					mFlashCardDisplayer.showMultipleChoice(i, null, false);
				}
			}
		}
		

		
	}

	
	/**
	 * Only page selection matters here, so the scroll callbacks do nothing.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * A swipe moves the current card, so the index follows the page, is saved, and the stats and
	 * buttons refresh. The answers on all held pages are then hidden again.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d("gflash", "onPageSelected changing index from " + mState.index + " to " + position);
		mState.index = position;
		saveStateAsync();
		refresh();
		hideAllAnswers();
	}

}
