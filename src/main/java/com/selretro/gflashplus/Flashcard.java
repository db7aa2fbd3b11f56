package com.selretro.gflashplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A card holds either a plain back text or a list of choices with the index of the correct one;
 * getBack and getMultipleChoices convert between the two on demand.
 */
public final class Flashcard implements Card, Parcelable {

    /**
     * Marks the correct choice inside a joined back string; getMultipleChoices strips exactly two
     * characters, so this must stay two long.
     */
    private final static String CORRECT_ANSWER_INDICATOR = ">>";

    private String front;
    private String back;
    private String[] choices;
    private int correctAnswer;

    public Flashcard(String front) {
        setFront(front);
    }

    public Flashcard(String front, String back) {
        setFront(front);
        setBack(back);
    }

    public Flashcard(String front, String[] choices, int correctAnswer) {
        Log.d("gflash", "creating multiple choice flashcard.   question=" + front + " choices.length=" + choices.length + " correctAnswer=" + correctAnswer);
        setFront(front);
        setMultipleChoice(choices, correctAnswer);
    }


    /**
     * @return the back
     */
    public String getBack() {
        Log.d("gflash", "getBack() back=" + back + "   choices=" + choices);
        if (back == null && choices != null) {
            StringBuilder answer = new StringBuilder();
            int i = 0;
            for (String c : choices) {
                // separate multiple values with ASCII character 31, UNIT SEPARATOR,
                // since it isn't likely to appear in natural data.
                if (i != 0) answer.append("\u001f");
                // identify correct answer with >>[CORRECT_ANSWER_INDICATOR]
                // when populating the multiple values list
                // FIXME the following hack needs to be addressed correctly
                // we are ensuring that the answer given is not the only one in the list
                // doing so for example in the case when we only have a single question
                // with multiple possibilities.
                if (i == correctAnswer && choices.length > 1) {
                    Log.d("gflash", "getBack choices.length=" + choices.length + " i=" + i + " choice=" + c);
                    answer.append(CORRECT_ANSWER_INDICATOR);
                }
                answer.append(c);
                i++;
            }

            return answer.toString();
        } else {
            return back;

        }
    }

    /**
     * @return the front
     */
    public String getFront() {
        return front;
    }

    /**
     * @param back the back to set
     */
    public void setBack(String back) {
        this.back = back;
    }

    /**
     * @param front the front to set
     */
    private void setFront(String front) {
        this.front = front;
    }

    public String[] getCurrentDataItems() {
        String[] backItems = this.back.split("\u001f");
        String[] dataItems = new String[backItems.length + 1];
        dataItems[0] = getFront();
        int dataItemsIndex = 1;
        for (String backItem : backItems) {
            dataItems[dataItemsIndex] = backItem;
            ++dataItemsIndex;
        }
        return dataItems;
    }

    public void setMultipleChoice(String[] choices, int correctAnswer) {
        this.choices = choices;
        this.correctAnswer = correctAnswer;
    }

    public String[] getMultipleChoices() {
        if (choices == null && back != null && back.contains("\u001f")) {
            choices = back.split("\u001f");
            int i = 0;
            // Only the first marked choice is used; the scan stops there.
            int cIndex = -1;
            for (String answer : choices) {
                if (answer.startsWith(CORRECT_ANSWER_INDICATOR)) {
                    choices[i] = answer.substring(2);
                    cIndex = i;
                    break;
                }
                ++i;
            }
            if (cIndex == -1) {
                // we didn't find the correct answer marked, so randomly permute the list.
                cIndex = 0;
                for (i = 0; i < choices.length; i++) {
                    int j = (int) Math.floor(Math.random() * choices.length);
                    if (j != i) {
                        String t = choices[i];
                        choices[i] = choices[j];
                        choices[j] = t;
                        if (cIndex == j) cIndex = i;
                        else if (cIndex == i) cIndex = j;
                    }
                }
            }
            // Caching the parsed choices means later calls return the same order instead of
            // shuffling again.
            setMultipleChoice(choices, cIndex);
        }

        // A plain back is the one choice and the correct one; no back gives no choices.
        if (choices == null) return back == null ? new String[0] : new String[] { back };
        // A copy is returned so callers cannot reorder the cached choices.
        return choices.clone();
    }

    public int getCorrectAnswer() {
        // Triggers the lazy parse so correctAnswer is set for cards built from a back string.
        getMultipleChoices();
        return correctAnswer;
    }

    /**
     * @return returns true if there are any media in the flashcard; this is
     * a check for URLs in the front or back.
     */
    public boolean hasMedia() {
        // Any "http" substring counts, so https links match too.
        return front.contains("http") ||
                (back != null && back.contains("http"));
    }

    public boolean hasMultipleValues() {
        return choices != null || back.contains("\u001f");
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("front: ").append(front).append(";\n");
        text.append("back: ").append(back).append(";\n");
        text.append("choices: ").append(choices == null ? "null" : choices.toString()).append(";\n");
        text.append("correctAnswer: ").append(correctAnswer).append(";\n");
        return text.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // Front and back are written, in the order createFromParcel reads them; getBack joins
            // choices with the correct one marked, which getMultipleChoices parses back.
            out.writeString(front);
            out.writeString(getBack());
        } catch (Exception e) {
            Log.e("gflash", "Error: " + e);
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<Flashcard> CREATOR
            = new Parcelable.Creator<Flashcard>() {
        public Flashcard createFromParcel(Parcel in) {
            String front = in.readString();
            String back = in.readString();
            return new Flashcard(front, back);
        }

        public Flashcard[] newArray(int size) {
            return new Flashcard[size];
        }
    };

    /**
     * An empty array gives an empty string, and no delimiter follows the last element.
     */
    public static String join(String[] elements, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i != 0) sb.append(delimiter);
            sb.append(elements[i]);
        }

        return sb.toString();
    }

}
