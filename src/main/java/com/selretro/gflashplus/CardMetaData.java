/*
 * A string-to-string map that carries the settings and descriptive values attached to a set of
 * flash cards, plus the fixed strings used with it. The class adds no behavior to HashMap, so
 * nothing checks which keys or values are stored. A lookup for an absent key returns null, so
 * callers must supply their own defaults. Because it is Serializable, a whole metadata map can be
 * written and restored as one object.
 */
package com.selretro.gflashplus;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds meta data associated with a set of flash cards.  It is merely a Map<String, String>.
 *
 */
public class CardMetaData extends HashMap<String, String> implements Serializable {
    /**
     * Each constant is a plain string, and the map itself enforces no pairing between keys and
     * allowed values.
     */
    public static final String SOURCE = "source";
    public static final String SOURCE_GWHIZLIB = "gwhizlib";
    public static final String SOURCE_GOOGLEDOC = "gdoc";
    public static final String SOURCE_QUIZLET = "quizlet";
    public static final String SOURCE_STUDYSTACK = "studystack";
    public static final String SOURCE_SAMPLE = "sample";
    public static final String SOURCE_PREMIUM_LIB = "premiumlib";
    public static final String GROUP_NAME = "groupname";
    public static final String GROUP_IMAGE = "groupimage";
    public static final String NAVBAR_IMAGE = "navbarimage";
    public static final String DESCRIPTION = "description";
    public static final String DATA_FILENAME = "datafilename";
    public static final String CARD_FRONT_COLOR = "cardfrontcolor";
    public static final String CARD_BACK_COLOR = "cardbackcolor";
    public static final String STRETCHABLE_CARD_FRONT_IMAGE = "stretchablecardfrontimage";
    public static final String STRETCHABLE_CARD_BACK_IMAGE = "stretchablecardbackimage";
    public static final String LEITNER_BOX_COLOR = "leitnerboxcolor";
    public static final String LEITNER_CARD_COLOR = "leitnercardcolor";
    public static final String CSSFILE = "cssfile";
    public static final String MULTISIDED_KEY = "multisided";
    public static final String ALLOWED_EDITS = "allowedits";
    public static final String TEST_ONLY_KEY = "testonlymode";
    public static final String ALLOW_MULTIPLE_CHOICE_KEY = "multiplechoice";
    public static final String WELCOME_MSG_KEY = "welcomemessage";
    public static final String MULTISIDED_TITLES_KEY = "multisidedtitles";
    /**
     * This is a separator string, not a map key, so it is never stored as an entry on its own.
     */
    public static final String MULTISIDED_TITLE_DELIMITER = ":";
    public static final String MULTISIDED_HAS_CONTEXT_HINT = "multisidedhascontexthint";
    public static final String SHUFFLE_MULTIPLE_CHOICE = "shufflemultiplechoice";
    public static final String PREMIUMTAG = "premiumtag";  
    public static final String MATERIALS_IS_BASEURL = "materialsisbaseurl";
    public static final String BIG_ICON = "bigicon";
    public static final String SMALL_ICON = "smallicon";
    /**
     * This pins the serialization stream identifier, so changing it makes previously serialized
     * maps fail to deserialize.
     */
    private static final long serialVersionUID = 7074870981232659339L;
}
