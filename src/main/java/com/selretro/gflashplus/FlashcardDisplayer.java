/*
 * Binds one card to a fixed set of question, answer and choice views inside parentView and updates
 * them as the user taps. The constructor reads the font size and the multiple-choice, flip and
 * reverse settings from shared preferences, finds the views and registers itself as their click
 * listener; the card appears only once refresh runs. In flip mode a tap toggles mShowAnswer and
 * starts a 90 degree rotation whose end listener calls refresh and posts SwapViews to turn the
 * card back into view. Otherwise a tap replaces the prompt with the answer below the question. All
 * text passes through setHtml, which uses the deck's premium tag to choose a base URL.
 */
package com.selretro.gflashplus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.android.apis.animation.Rotate3dAnimation;

import com.selretro.utils.AndroidUtils;

import java.io.File;
import java.util.Date;

/**
 * Displays a flashcard on the screen.
 * 
 */
public class FlashcardDisplayer implements View.OnClickListener {
	public static final int MIN_CHOICES = 4;

	/**
	 * Grey italic HTML that stands in the answer area in stacked mode until the answer is
	 * revealed.
	 */
	public static final String TAP_HERE_MESSAGE = "<span style='color:#777777'><i>Show Answer</i></span>";

	/**
	 * Letter shown before choice slot i; it has the same ten entries as choiceIds, so one index is
	 * valid for both arrays.
	 */
	private static final char[] OPTIONS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J' };

	/**
	 * View ids of the ten choice slots, in A-to-J order; its length sets MAX_CHOICES.
	 */
	private static final int[] choiceIds = { R.id.choice_a, R.id.choice_b, R.id.choice_c, R.id.choice_d,
			R.id.choice_e, R.id.choice_f, R.id.choice_g, R.id.choice_h, R.id.choice_i, R.id.choice_j, };

	public static final int MAX_CHOICES = choiceIds.length;
	/**
	 * Set after the first showChoices call, so refreshAnswer calls it only once per displayer
	 * however many refreshes follow.
	 */
	private boolean choicesShown = false;
	private GWhizCardDeck mDeck;

	/**
	 * Milliseconds at construction; onClick ignores stacked-mode answer taps until 500 ms have
	 * passed since then.
	 */
	private long creationTime;

	private View mParentView;// container of the card views
	private Activity mActivity;

	/**
	 * Whether the answer side is showing; flip toggles it before the animation starts, and
	 * showTapHerePrompt clears it.
	 */
	private boolean mShowAnswer;

	private float mFontSize;
	private boolean isMultipleChoiceMode;
	/**
	 * True if answer appears on back side of the card. False if it appears
	 * below the question in an "Answer" section.
	 */
	private boolean isFlipMode;
	private boolean isReverseMode;

	private boolean isMultiSided;

	private ViewGroup mQuestionLayout;
	
	private ViewGroup  mQuestionWrapper;
	
	private ClickableHtmlView mQuestionText;

	private ViewGroup mAnswerLayout;
	private ViewGroup mAnswerContainer;
	private ViewGroup mAnswerWrapper;
	private ClickableHtmlView mAnswerText;
	private ViewGroup mContainer;

	private Card mCard;
	/**
	 * Shared by both wrappers when a nine-patch background is inserted behind their content,
	 * filling the whole wrapper.
	 */
	FrameLayout.LayoutParams bgLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	/**
	 * parentView must contain every id looked up here, because each result is cast and used
	 * without a null check. The card is stored last, and nothing is drawn for it until refresh is
	 * called.
	 */
	public FlashcardDisplayer(Card card, Activity activity, View parentView, GWhizCardDeck deck) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		mDeck = deck;
		creationTime = new Date().getTime();
		this.mParentView = parentView;
		this.mActivity = activity;
		mShowAnswer = false;
		// The preference is stored as a string, so a value that is not a number makes parseFloat
		// throw and construction fails.
		mFontSize = Float.parseFloat(preferences.getString(activity.getResources().getString(R.string.pref_font_size),
				activity.getResources().getString(R.string.default_font_size)));
		Log.d("gflash", "FlashcardDisplayer constructor parentView=" + parentView + " mFontSize=" + mFontSize);
		// The deck must allow multiple choice, and then either the preference or the deck's own
		// flag turns it on; for example allowMultipleChoice true, preference false and
		// hasMultipleChoice true gives true.
		isMultipleChoiceMode = mDeck.allowMultipleChoice()
				&& (preferences.getBoolean(
						activity.getResources().getString(R.string.pref_multiple_choice), false) || mDeck
						.hasMultipleChoice());
		// pref_one_card defaults to true, so flip mode is off unless the user has turned that
		// setting off.
		isFlipMode = !preferences.getBoolean(
				activity.getResources().getString(R.string.pref_one_card), true);
		isReverseMode = preferences.getBoolean(
				activity.getResources().getString(R.string.pref_reverse), false);
		isMultiSided = deck.isMultiSided();

		mQuestionLayout = (ViewGroup) parentView.findViewById(R.id.question_layout);
		mQuestionWrapper = (ViewGroup) parentView.findViewById(R.id.questionWrapper);
		mQuestionText = (ClickableHtmlView) parentView.findViewById(R.id.question_text);
		// Alpha 1 of 255 gives black that is almost fully transparent.
		mQuestionText.setBackgroundColor(Color.argb(1, 0, 0, 0));
		fixFocus();

		mAnswerLayout = (ViewGroup) parentView.findViewById(R.id.answer_layout);
		mAnswerWrapper = (ViewGroup) parentView.findViewById(R.id.answerWrapper);
		mAnswerContainer = (ViewGroup) parentView.findViewById(R.id.answerContainer);
		mAnswerText = (ClickableHtmlView) parentView.findViewById(R.id.answer_text);
		mAnswerText.setBackgroundColor(Color.argb(1, 0, 0, 0));

		mContainer = (ViewGroup) parentView.findViewById(R.id.cards_layout);
		mContainer.setVisibility(View.VISIBLE);

		if (mDeck.isPremiumSet()) {
			setPremiumBackground(activity);
		}
		mAnswerWrapper.setOnClickListener(this);
		mAnswerLayout.setOnClickListener(this);
		// Taps on the space below the choices are handled by onClick the same way as taps on the
		// answer text.
		mAnswerWrapper.findViewById(R.id.spaceBelowChoices).setOnClickListener(this);

		mAnswerText.setOnClickListener(mActivity, this);
		mAnswerText.setBackgroundColor(Color.argb(1, 0, 0, 0));
		adjustFontSize(mAnswerText);

		mQuestionWrapper.setOnClickListener(this);
		mQuestionText.setOnClickListener(mActivity, this);
		adjustFontSize(mQuestionText);

		// Each of the ten slots gets the listener and font size here, including slots that
		// showMultipleChoice later hides.
		for (int choiceId : choiceIds) {
			ClickableHtmlView choiceView = (ClickableHtmlView) mParentView.findViewById(choiceId);
			choiceView.setOnClickListener(mActivity, this);
			adjustFontSize(choiceView);
		}

		this.mCard = card;

	}

	/**
	 * A colour value of 0 means the deck sets no colour, so the wrapper keeps its own background.
	 */
	private void setPremiumBackground(Context context) {
		// for front
		int backgroundColor = mDeck.getCardFrontColor();
		Log.d("gflash", "setPremiumBackground to " + Integer.toHexString(backgroundColor));

		if (backgroundColor != 0) {
			mQuestionWrapper.setBackgroundColor(backgroundColor);
		}
		// The image is added only while the wrapper holds just its content child; after one add
		// the count is 2, so a later displayer on the same views does not stack a second image.
		if (mQuestionWrapper.getChildCount() == 1) {
			GWhizCardDeck.StretchableSpec stretchSpec = mDeck.getFrontStretchableBackground();
			if (stretchSpec != null) {
				Log.d("gflash", "in setPremiumBackground stretchSpec=" + stretchSpec);
				// The colour is cleared so that the image is what shows behind the content.
				mQuestionWrapper.setBackgroundColor(0);
				String filename = AndroidUtils.getTempFilename("materials." + mDeck.getPremiumTag() + "/"
						+ stretchSpec.name);
				File file = new File(filename);
				Bitmap bitmap = AndroidUtils.loadBitmap(file);
				View ninePatch = DynamicNinePatch.makeNinePatch(context, bitmap, stretchSpec.capx, stretchSpec.capy);
				// Index 0 puts the nine-patch beneath the content child in drawing order.
				mQuestionWrapper.addView(ninePatch, 0, bgLayout);
			}
		}

		// for back
		backgroundColor = mDeck.getCardBackColor();
		if (backgroundColor != 0) {
			mAnswerWrapper.setBackgroundColor(backgroundColor);
		}
		if (mAnswerWrapper.getChildCount() == 1) {
			GWhizCardDeck.StretchableSpec stretchSpec = mDeck.getBackStretchableBackground();
			if (stretchSpec != null) {
				mAnswerWrapper.setBackgroundColor(0);
				String filename = AndroidUtils.getTempFilename("materials." + mDeck.getPremiumTag() + "/"
						+ stretchSpec.name);
				File file = new File(filename);
				Bitmap bitmap = AndroidUtils.loadBitmap(file);
				View ninePatch = DynamicNinePatch.makeNinePatch(context, bitmap, stretchSpec.capx, stretchSpec.capy);
				mAnswerWrapper.addView(ninePatch, 0, bgLayout);
			}
		}
	}

	/**
	 * Order matters: the question first, then the multi-sided rows are rebuilt for the current
	 * card, then the answer area, whose visibility depends on mShowAnswer and the mode.
	 */
	protected void refresh() {
		refreshQuestion();
		if (isMultiSided) {
			ScrollView scrollView = (ScrollView) mParentView.findViewById(R.id.multiSidedValues);
			initializeMultiSidedCard(scrollView, mCard, mDeck.hasMultisidedContextHint(), mDeck.getDataItemNames(),
					this, mActivity, mFontSize);
		}
		refreshAnswer();
		fixFocus();
	}

	protected void showChoices(Card mCard, boolean isReverse) {
		return;
	}

	/**
	 * runOnUiThread runs at once when called on the UI thread and otherwise queues the focus
	 * request there, so the request is made from any thread.
	 */
	private void fixFocus() {
		Log.d("gflash", "mActivity=" + mActivity + " mQuestionText=" + mQuestionText);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mQuestionText.requestFocus();
			}
		});
	}

	private void refreshQuestion() {
		fixFocus();
		mQuestionText.scrollTo(0, 0);
		// The back goes in the question slot only in reverse mode for a plain two-sided deck; a
		// reverse-mode multiple-choice or multi-sided deck still asks with the front.
		final boolean showBack = isReverseMode && !mDeck.hasMultipleChoice() && !isMultiSided;
		setCardText(mQuestionText, showBack ? mCard.getBack() : mCard.getFront());
	}

	/**
	 * Make the child of the parentView with the specified id the easy-to-view
	 * child, and all the others are invisible.
	 * 
	 * @param parentView
	 * @param idToShow
	 */
	private void showChild(ViewGroup parentView, int idToShow) {
		// Every child is checked, so exactly the children with the matching id end up visible and
		// scrolled to the top. GONE rather than INVISIBLE means the hidden ones take no space, and
		// if no id matches then all children are hidden.
		for (int i = parentView.getChildCount() - 1; i >= 0; i--) {
			View childView = parentView.getChildAt(i);
			if (childView.getId() == idToShow) {
				childView.setVisibility(View.VISIBLE);
				childView.scrollTo(0, 0);
			} else {
				childView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * First picks which child of the answer container is used: the multi-sided rows, the choice
	 * list or the plain answer text.
	 */
	private void refreshAnswer() {
		if (isMultiSided) {
			showChild(mAnswerContainer, R.id.multiSidedValues);
		} else if (isMultipleChoiceMode) {
			if (!choicesShown) {
				showChoices(mCard, isReverseMode);
				choicesShown = true;
			}
			showChild(mAnswerContainer, R.id.choices_layout);
		} else {
			showChild(mAnswerContainer, R.id.answer_text);
		}

		Log.d("gflash", "in refreshAnswer mShowAnswer=" + mShowAnswer + " isMultiSided=" + isMultiSided
				+ " isMultipleChoice=" + isMultipleChoiceMode);
		// In flip mode mShowAnswer chooses which side is visible; the answer text is written only
		// when that side is showing and the card is not multi-sided.
		if (isFlipMode) {
			// Show question only, or answer only on the back of the card.
			if (mShowAnswer) {
				mQuestionLayout.setVisibility(View.GONE);
				mAnswerLayout.setVisibility(View.VISIBLE);
				if (!isMultiSided) {
					showAnswer();
				}
			} else {
				mQuestionLayout.setVisibility(View.VISIBLE);
				mAnswerLayout.setVisibility(View.GONE);
			}
		} else {
			// Show both question and answer one on top of the other.
			mQuestionLayout.setVisibility(View.VISIBLE);
			mAnswerLayout.setVisibility(View.VISIBLE);

			if (!isMultiSided) {
				if (isMultipleChoiceMode) {
					// nothing special to do here
				} else {
					if (mShowAnswer) {
						showAnswer();
					} else {
						showTapHerePrompt();
					}
				}
			}
		}
	}

	protected void showTapHerePrompt() {
		android.util.Log.d("gflash", "showTapHerePrompt");
		setHtml(mAnswerText, TAP_HERE_MESSAGE);
		// Clearing the flag keeps it matching what the answer view now shows.
		mShowAnswer = false;
	}

	protected void showAnswer() {
		android.util.Log.d("gflash", "FlashcardDisplayer.showAnswer reverse=" + isReverseMode + " mCard.front="
				+ mCard.getFront() + " back=" + mCard.getBack());
		// Reverse mode swaps the sides, so the front becomes the answer, mirroring
		// refreshQuestion.
		if (isReverseMode) {
			setCardText(mAnswerText, mCard.getFront());
		} else {
			setCardText(mAnswerText, mCard.getBack());
		}
	}

	/**
	 * Characters that imageHtml accepts as part of a URL; a space, quote or angle bracket is not
	 * listed and so ends the URL.
	 */
	private static final String allowedUrlCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()[],:/#$%+=";

	private boolean isImage(String displayString) {
		// The scheme check ignores case, so any text that starts with an http or https address is
		// shown as an image.
		return displayString.toLowerCase().startsWith("http://") || displayString.toLowerCase().startsWith("https://");
	}

	private String imageHtml(String displayString) {
		// The URL runs up to the first character not allowed in URLs; the rest is shown as text.
		int i = 0;
		// The loop body is empty; i ends at the first character not in the allowed set, or at the
		// string length.
		for (i = 0; i < displayString.length()
				&& allowedUrlCharacters.indexOf(displayString.charAt(i)) >= 0; i++) {
		}

		String imageString, disp2;
		// For example, 20 URL characters followed by " Cat" stop at i = 20, giving an img tag for
		// the first 20 characters followed by the text " Cat".
		imageString = displayString.substring(0, i);
		disp2 = displayString.substring(i);
		return "<img style=\"max-width:100%\" " + " src=\"" + imageString + "\" border=\"2\"/>" + disp2;
	}

	protected void setCardText(ClickableHtmlView htmlView, String text) {
		setHtml(htmlView, (isImage(text) ? imageHtml(text) : text));
	}

	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied p arameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(200);
		// fillAfter holds the card edge-on at 90 degrees until SwapViews starts the second half.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// The listener receives mShowAnswer after flip has already toggled it, so it carries the
		// side to show next.
		rotation.setAnimationListener(new DisplayNextView(mShowAnswer));

		mContainer.startAnimation(rotation);
	}

	/**
	 * Setup a new 3D rotation on the container view.
	 */
	protected void flip() {

		// The toggle comes before the rotation so that the listener created in applyRotation sees
		// the target side. The first half turns 0 to 90 degrees, leaving the card edge-on when the
		// views are swapped.
		mShowAnswer = !mShowAnswer;
		applyRotation(0, 90);

	}

	protected void selectChoice(View view) {
		// The tag is the Boolean stored by showMultipleChoice; a slot that was never filled has no
		// tag, and unboxing it throws.
		final boolean correct = (Boolean) view.getTag();
		onAnswered(correct);

		AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		final int delayBeforeIncorrectFeedback = 3000; // milliseconds
		final int delayBeforeCorrectFeedback = 1000; // milliseconds. Note
														// positive feedback is
														// shorter
		fadeAnimation.setDuration(correct ? delayBeforeCorrectFeedback : delayBeforeIncorrectFeedback);
		fadeAnimation.setFillAfter(true); // keep it faded

		// Only visible slots are marked. The correct one gets the correct background, a wrongly
		// chosen one gets the wrong background, and the rest fade and stay faded. For example,
		// with A correct and B picked, A turns green, B is marked wrong, and C and D fade over
		// 3000 ms.
		for (int choiceId : choiceIds) {
			ClickableHtmlView answerView = (ClickableHtmlView) mParentView.findViewById(choiceId);
			if (answerView.getVisibility() != View.GONE) {
				boolean correctCard = (Boolean) answerView.getTag();
				if (correctCard) {
					answerView.setBackgroundResource(R.drawable.background_correct);
				} else if (answerView == view) {
					answerView.setBackgroundResource(R.drawable.background_wrong_choice);
				} else {
					answerView.startAnimation(fadeAnimation);
				}
			}
		}
		fixFocus();
	}

	// Overridden by subclasses to react to an answered choice.
	protected void onAnswered(boolean correct) {
		return;
	};

	// Listener to handle clicks in the window
	public void onClick(View view) {
		int id = view.getId();
		Log.d("gflash", "onClick for id " + id + " flipMode=" + isFlipMode);

		// Taps on any part of the answer area either flip the card or, in stacked mode, reveal the
		// answer under the 500 ms guard.
		if (id == R.id.answer_text || id == R.id.answerWrapper || id == R.id.answer_layout || id == R.id.spaceBelowChoices) {
			if (isFlipMode) {
				flip();
			} else {
				final long currentTime = new Date().getTime();
				// Don't show the answer until some time has elapsed since the
				// card
				// was created. This is to prevent accidentally hitting the
				// screen and
				// showing the answer for the next card (which = unfair cheating
				// on yourself.)
				if (currentTime - creationTime >= 500) {
					mShowAnswer = true;
					refreshAnswer();
				}
			}
		} else if (id == R.id.questionWrapper || id == R.id.question_text) {
			// Question taps do nothing in stacked mode; only the answer area reveals there.
			if (isFlipMode) {
				flip();
			}
		} else if (id == R.id.heading || id == R.id.stateIndicator) {
			// The row tag is set by initializeCardRow on the heading and the indicator and points
			// to the row's top view.
			if (view.getTag(R.string.parentRowTag) != null) {
				toggleAnswerDisplay((View) view.getTag(R.string.parentRowTag));
			}
		} else { // check choices
			// A tap on any other view is treated as a choice only if its id is one of the ten slot
			// ids.
			for (int choiceId : choiceIds) {
				if (choiceId == view.getId()) {
					selectChoice(view);
				}
			}
		}
	}

	/**
	 * isShown also requires every ancestor to be visible, so a row inside a hidden parent is
	 * treated as collapsed and expands on the next tap. Expanding also writes the main answer text
	 * through showAnswer and switches the arrow icon to down.
	 */
	private void toggleAnswerDisplay(View rowTop) {
		final View stackBottom = rowTop.findViewById(R.id.answerArea);
		final ImageView imageButton = (ImageView) rowTop.findViewById(R.id.stateIndicator);
		if (stackBottom.isShown()) {
			stackBottom.setVisibility(View.GONE);
			imageButton.setImageResource(R.drawable.right);
		} else {
			showAnswer();
			stackBottom.setVisibility(View.VISIBLE);
			imageButton.setImageResource(R.drawable.down);
			rowTop.invalidate();
		}
	}

	/**
	 * A 1 ms animation from alpha to the same alpha with fillAfter holds the view at that opacity;
	 * showMultipleChoice uses it to undo the lasting fade left by selectChoice.
	 */
	private static void setAlpha(View view, float alpha) {
		final AlphaAnimation answerAnimation = new AlphaAnimation(alpha, alpha);
		answerAnimation.setDuration(1);
		answerAnimation.setFillAfter(true);
		view.startAnimation(answerAnimation);
	}

	/**
	 * 
	 * @param i
	 *            Integer in range 0..(MAX_CHOICES-1), not the actual number to
	 *            be displayed as the option in the UI.
	 * @param answer - null = set the choice invisible
	 * @param correct
	 *            whether answer is correct or not
	 */
	protected void showMultipleChoice(int i, String answer, boolean correct) {

		// i indexes both choiceIds and OPTIONS, so i = 2 fills the third slot labelled "C: ".
		final ClickableHtmlView choiceTextView = (ClickableHtmlView) mParentView.findViewById(choiceIds[i]);
		if (answer == null) {
			choiceTextView.setVisibility(View.GONE);
		} else {
			// The alpha, visibility and background are reset because the same slots are reused
			// after selectChoice has faded or recoloured them.
			setAlpha(choiceTextView, 1);
			choiceTextView.setVisibility(View.VISIBLE);
			choiceTextView.setBackgroundResource(R.drawable.normal_answer_background);
			if (isImage(answer)) {
				setHtml(choiceTextView, OPTIONS[i] + ":" + imageHtml(answer));
			} else {
				setHtml(choiceTextView, OPTIONS[i] + ": " + answer);
			}
			// selectChoice reads this tag both for the chosen slot and for every other visible
			// slot.
			choiceTextView.setTag(correct);
		}
	}

	/**
	 * Only logs the view id and size; the size itself takes effect through the textSizePixels
	 * argument of setHtml.
	 */
	public static void adjustFontSize(WebView webView, float mFontSize) {
		android.util.Log.d("gflash", "FlashCardsDisplayer.adjustFontSize for " + webView.getId() + " to " + mFontSize);
	}

	private void adjustFontSize(WebView webView) {
		adjustFontSize(webView, mFontSize);
	}

	public static void initializeMultiSidedCard(ScrollView scrollView, Card card, boolean otherValuesAreContext,
			String[] dataItemNames, View.OnClickListener clicker, Activity activity, float fontSize) {
		// The rows are rebuilt from scratch on each call; removeAllViews drops the previous card's
		// rows first.
		scrollView.scrollTo(0, 0);
		LayoutInflater inflater = (LayoutInflater) scrollView.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup rowParent = (ViewGroup) scrollView.findViewById(R.id.studyRows);
		rowParent.setVisibility(View.VISIBLE);
		rowParent.removeAllViews();
		int numHeaders = 0;

		// Index 0 is never shown as a row, since the loop starts at 1.
		String[] items = card.getCurrentDataItems();

		// With context, items[1] is shown as an HTML header, and every following row shifts by
		// one. For example, with four items there is a header from items[1] and rows from items[2]
		// and items[3] labelled by dataItemNames[1] and [2]; without context there are rows from
		// items[1] to items[3] labelled [1] to [3].
		if (otherValuesAreContext) {
			WebView webView = new WebView(scrollView.getContext());
			webView.loadDataWithBaseURL("file:///android_asset/", items[1], "text/html", "utf-8", null);
			rowParent.addView(webView);
			numHeaders = 1;
		}

		for (int i = 1; i < items.length - numHeaders; i++) {
			String item = items[i + numHeaders];
			// Null items are skipped, so no row appears for them.
			if (item != null) {
				View riTop = inflater.inflate(R.layout.studyrow, null);
				initializeCardRow(riTop, get(dataItemNames, i), get(items, i + numHeaders), clicker, activity, fontSize);
				rowParent.addView(riTop);
			}
		}
	}

	/**
	 * Data Item Row
	 * 
	 * @param rowTop
	 * @param header
	 * @param answer
	 * @param clicker
	 */
	private static void initializeCardRow(View rowTop, String header, String answer, View.OnClickListener clicker,
			Activity activity, float fontSize) {
		TextView head = (TextView) rowTop.findViewById(R.id.heading);
		ClickableHtmlView ans = (ClickableHtmlView) rowTop.findViewById(R.id.answer);
		ImageView stateIndicator = (ImageView) rowTop.findViewById(R.id.stateIndicator);
		// The heading and the indicator both carry the row top as a tag, which lets onClick find
		// the row to toggle.
		stateIndicator.setOnClickListener(clicker);
		ans.setOnClickListener(activity, clicker);
		stateIndicator.setTag(R.string.parentRowTag, rowTop);
		// With no header the row cannot be toggled, because both of its tap targets are hidden.
		if (header == null || header.length() == 0) {
			head.setVisibility(View.GONE);
			stateIndicator.setVisibility(View.GONE);
		} else {
			head.setText(Html.fromHtml(header));
			if (clicker != null) {
				head.setOnClickListener(clicker);
			}
			head.setTag(R.string.parentRowTag, rowTop);
			head.setTextSize(fontSize);
			head.setVisibility(View.VISIBLE);
			stateIndicator.setVisibility(View.VISIBLE);
		}
		adjustFontSize(ans, fontSize);
		// A null premium tag means the answer loads with no base URL, even for a premium deck.
		setHtml(ans, answer, null, fontSize);
	}

	private static String get(String[] items, int i) {
		// An index outside the array gives a placeholder; for example, with two names, i = 3 gives
		// "Part 3", and a negative index does the same.
		return (i < items.length && i >= 0) ? items[i] : "Part " + i;
	}

	private void setHtml(ClickableHtmlView wv, String html) {
		setHtml(wv, html, mDeck.getPremiumTag(), mFontSize);
	}

	private static void setHtml(ClickableHtmlView wv, String html, String premiumTag, float textSizePixels) {
		// Newlines become HTML line breaks so that multi-line plain text keeps its breaks.
		String h = html.replace("\n", "<br />");
		if (premiumTag != null) {
			// The base URL is the premium deck's materials folder, so relative image sources in
			// the card HTML resolve there.
			wv.setHtml(h, "file://" + AndroidUtils.getTempFilename("materials." + premiumTag + "/"), textSizePixels);
		} else {
			wv.setHtml(h, null, textSizePixels);
		}
	}

	private Drawable normalAnswerBackground = null;

	private Drawable getNormalAnswerBackground() {
		// The drawable is loaded once, then the cached instance is returned.
		if (normalAnswerBackground == null) {
			normalAnswerBackground = mActivity.getResources().getDrawable(R.drawable.normal_answer_background);
		}
		return normalAnswerBackground;
	}


	/**
	 * This class listens for the end of the first half of the animation. It
	 * then posts a new action that effectively swaps the views when the
	 * container is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final boolean mShowBack;

		private DisplayNextView(boolean showBack) {
			mShowBack = showBack;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// The swap is posted to the container's queue rather than run inside the callback,
			// while refresh runs at once and in flip mode sets the layouts from the same flag.
			mContainer.post(new SwapViews(mShowBack));
			refresh();
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
		private final boolean mShowBack;

		public SwapViews(boolean showBack) {
			mShowBack = showBack;
		}

		/**
		 * Sets which side is visible, then turns from -90 to 0 degrees over 200 ms, so the whole
		 * flip takes about 400 ms.
		 */
		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (mShowBack) {
				mQuestionLayout.setVisibility(View.GONE);
				mAnswerLayout.setVisibility(View.VISIBLE);
			} else {
				mQuestionLayout.setVisibility(View.VISIBLE);
				mAnswerLayout.setVisibility(View.GONE);
			}

			// Create a new 3D rotation with the supplied parameter
			rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			rotation.setDuration(200);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}

}
