/*
 * Holds one flashcard deck: its id, uuid, title, card count, average score, rating, a string-keyed
 * metadata map and its cards, and lets it be passed between Android components as a Parcelable.
 * Cards come in through addFlashCard and settings through setMetaData. Most query methods read
 * named metadata keys and turn their string values into flags, colors, title lists or background
 * specs. writeToParcel and the private Parcel constructor must use the same field order (uuid,
 * title, metadata, cards, id). Card count, average score and rating are not written to the parcel.
 */
package com.selretro.gflashplus;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Iterator;

public class GWhizCardDeck implements CardDeck {

	// Intent extra name under which a deck is passed to another activity
	public static final String INTENT_PARM_NAME = "com.selretro.gflashpremier.ShowDeck";

	// Unique identifier for deck
	private final String uuid;

	private long id;

	private final CardMetaData metaMap = new CardMetaData();
	private final CardSet cardSet = new CardSet();
	private String[] dataItemNames = null;

	/**
	 * Can be set by the constructor before any cards are loaded, so it may exceed the current size
	 * of cardSet.
	 */
	private int numCards;

	private float aveScore;

	private String title;

	private float rating;
	
	public GWhizCardDeck(long id, String uuid, String title, int cardCount, float aveScore) {
		this.id = id;
		this.uuid = uuid;
		this.title = title;
		this.numCards = cardCount;
		this.aveScore = aveScore;
	}

	public GWhizCardDeck(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * The order of writes must match the reads in the Parcel constructor exactly, since a Parcel
	 * is read back in sequence.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(this.uuid);
			dest.writeString(this.title);
			dest.writeMap(this.metaMap);
			dest.writeList(this.cardSet);
			dest.writeLong(this.id);
		} catch (Exception e) {
			Log.e("gflash","Error: " + e);
			e.printStackTrace();
		}
	}
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	private GWhizCardDeck(Parcel in) {
		this.uuid = in.readString();
		this.title = in.readString();

		// The class loader is passed explicitly so that the app's own
		// parcelable classes can be resolved.
		in.readMap(metaMap, getClass().getClassLoader());
		in.readList(this.cardSet, getClass().getClassLoader());
		this.id = in.readLong();
	}

	public static final Parcelable.Creator<GWhizCardDeck> CREATOR
	= new Parcelable.Creator<GWhizCardDeck>() {
		public GWhizCardDeck createFromParcel(Parcel in) {
			return new GWhizCardDeck(in);
		}

		public GWhizCardDeck[] newArray(int size) {
			return new GWhizCardDeck[size];
		}
	};

	public void setTitle(String value) {
		title = value;
	}

	public void setMetaData(String key, String value){
		metaMap.put(key, value);
	}

	public void addFlashCard(Flashcard card) {
		cardSet.add(card);
		// Only ever raises the count to the set size, so a count given at construction is kept
		// until more cards than that are added.
		if (numCards < cardSet.size())
			numCards = cardSet.size();
	}

	public long getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public int getNumCards() {
		return numCards;
	}

	public float getAveScore() {
		return aveScore;
	}
	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#hasMedia()
	 */
	@Override
	public boolean hasMedia() {
		// Stops at the first card reporting media; an empty deck gives false.
		boolean itDoes = false;
		Iterator<Card> iter = cardSet.iterator();
		while (!itDoes && iter.hasNext())
			itDoes = iter.next().hasMedia();
		return itDoes;
	}

	public boolean isMultiSided() {
		String multiSidedValue = metaMap.get("multisided");
		boolean hasMultisidedTitles = metaMap.get("multisidedtitles") != null;
		// Both keys are needed, and the flag must be exactly "TRUE" (case-sensitive), unlike the
		// context-hint flag, which ignores case.
		return hasMultisidedTitles && "TRUE".equals(multiSidedValue);
	}

	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#getWelcomeMessage()
	 */
	@Override
	public String getWelcomeMessage() {
		return metaMap.get("welcomemessage");
	}

	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#hasMultipleChoice()
	 */
	@Override
	public boolean hasMultipleChoice() {
		// True only for a deck that is not multi-sided and whose every card has multiple values;
		// because hasMultiples starts true, an empty deck also gives true.
		boolean result = false;
		if (!isMultiSided()) {
			Iterator<Card> iter = cardSet.iterator();
			Card card;
			boolean hasMultiples = true;
			while (iter.hasNext()) {
				card = iter.next();
				hasMultiples = card.hasMultipleValues();
				if (!hasMultiples) break;
			}
			result = hasMultiples;
		}
		return result;
	}

	@Override
	public String toString() { return title; }

	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#getMetaData()
	 */
	@Override
	public CardMetaData getMetaData() { return metaMap; }

	public String getPremiumTag() { return getMetaData().get("premiumtag"); }

	public boolean isPremiumSet() { return getPremiumTag() != null; }

	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#getCards()
	 */
	@Override
	public CardSet getCards() { return cardSet; }
	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#getRating()
	 */
	@Override
	public float getRating() { return rating; }
	public void setRating(float rating) { this.rating = rating; }


	public boolean hasMultisidedContextHint() {
		// Absent or any value other than "true" in any case gives false.
		return "TRUE".equalsIgnoreCase(metaMap.get("multisidedhascontexthint"));
	}

	public String[] getMultisidedTitles() {
		// Requires the multisidedtitles key to be set; for example "Kanji:Reading:Meaning" yields
		// three titles.
		return metaMap.get("multisidedtitles").split(":");
	}

	public boolean shuffleMultipleChoice() {
		String mcKey = "shufflemultiplechoice";
		// Missing or any value but "FALSE" (any case) means shuffle.
		return !"FALSE".equalsIgnoreCase(metaMap.get(mcKey)); 
	}

	/**
	 * Built once and cached. Slot 0 is null for the card front, followed by the back titles;
	 * titles "A:B" give [null, "A", "B"], and a deck that is not multi-sided gives [null, "Back"].
	 */
	public String[] getDataItemNames() {
		if (dataItemNames == null) {
			if (this.isMultiSided()) {
				String[] backTitles = getMultisidedTitles();
				dataItemNames = new String[backTitles.length + 1];
				dataItemNames[0] = null;
				int index = 1;
				for (String name : backTitles) {
					dataItemNames[index] = name;
					index++;
				}
			} else {
				dataItemNames = new String[2];
				dataItemNames[0] = null;
				dataItemNames[1] = "Back";
			}
		}
		return dataItemNames;
	}

	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#isTestOnlyMode()
	 */
	@Override
	public boolean isTestOnlyMode() {
		String value = metaMap.get("testonlymode");
		return "TRUE".equals(value);
	}
	/* (non-Javadoc)
	 * @see com.selretro.gflashplus.CardDeck#allowMultipleChoice()
	 */
	@Override
	public boolean allowMultipleChoice() {
		String propName = "multiplechoice";
		String value = metaMap.get(propName);
		if (value == null) {
			// The underscored key is read only when the plain key is missing; if neither is set,
			// multiple choice is allowed.
			propName = "multiple_choice";
			value = metaMap.get(propName);
		}
		return !"FALSE".equals(value);
	}

	public String getDescription() {
		return metaMap.get("description");
	}

	public String getSource() {
		String source = metaMap.get("source");
		// Returns an empty string instead of null when no source is set.
		if (source == null) source = "";
		return source;
	}

	public int getCardFrontColor() {
		return getColor("cardfrontcolor", 0);
	}

	public int getCardBackColor() {
		return getColor("cardbackcolor", 0);
	}

	public int getProgressCardColor() {
		// Defaults to opaque white, while the front and back colors default to 0.
		return getColor("leitnercardcolor", 0xffffffff);
	}

	public StretchableSpec getFrontStretchableBackground() {
		return getStretchableSpec("stretchablecardfrontimage");
	}

	public StretchableSpec getBackStretchableBackground() {
		return getStretchableSpec("stretchablecardbackimage");
	}

	private StretchableSpec getStretchableSpec(String propName) {
		StretchableSpec spec = null;
		String parmValue = metaMap.get(propName);		
		if (parmValue != null) {
			// Expects "name,capx,capy"; for example "card_bg,12,8" gives name card_bg, capx 12 and
			// capy 8.
			String[] parts = parmValue.split(",");
			spec = new StretchableSpec(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		}
		return spec;
	}

	private int getColor(String propName, int defaultColor) {
		int result = defaultColor;
		String propVal = metaMap.get(propName);
		if (propVal != null) {
			// Parts are fractions from 0 to 1, with alpha optional; "1,0.5,0" gives red 255, green
			// 127, blue 0 and alpha 255. Fewer than three parts keeps the default.
			String[] parts = propVal.split(",");
			if (parts.length >= 3) {
				int red = getVal255(parts[0]);
				int green = getVal255(parts[1]);
				int blue = getVal255(parts[2]);
				int alpha = 255;
				if (parts.length >= 4) alpha = getVal255(parts[3]);
				result = Color.argb(alpha, red,green,blue);
			}
		}
		return result;
	}

	private int getVal255(String value) {
		float f = Float.parseFloat(value);
		// The cast truncates, so 0.5 becomes 127 rather than 128.
		return (int)(255f * f);
	}

	/**
	 * Not static, so each instance belongs to an enclosing deck.
	 */
	public class StretchableSpec {
		public String name;
		public int capx;
		public int capy;

		public StretchableSpec(String name, int capx, int capy) {
			this.name = name; this.capx = capx; this.capy = capy;
		}
	}
}
