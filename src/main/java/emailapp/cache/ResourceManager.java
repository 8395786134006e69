/*
 * Resolves user-facing text and theme colors for the email client. Text comes from a per-locale
 * language resource that is opened once and kept in langStream. A message id is either given
 * directly or picked from one of the 11-entry styleSlot tables by the current variant; it is then
 * read from the file, unescaped and filled with arguments. initialize must run once to fill those
 * tables, and until then every table entry is 0. Colors come from a 12-by-50 table that getColor
 * builds on first use and indexes by currentTheme; applyTheme sets currentTheme, and
 * loadColorOverrides can patch the table from a colors.xml resource.
 */
package emailapp.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import emailapp.prefs.AccountManager;
import emailapp.ui.ItemScreen;
import emailapp.util.EmailUtils;

/**
 * Holds only static state. The private constructor means the one instance exists only so its Class
 * object can look up resources.
 */
public final class ResourceManager {
    /**
     * Used only as the Class handle for getResourceAsStream when the language file is opened.
     */
    private static ResourceManager instance = new ResourceManager();
    /**
     * Guards fillStyleTables so that initialize fills the tables at most once.
     */
    private static boolean initialized;
    /**
     * Each styleSlot array has 11 entries indexed by variant, each holding a message id, and
     * getStringFromTableArgs reads entry [variant]. Indexes 4, 6 and 7 are never filled in any
     * table, so under those variants every table lookup reads message id 0.
     */
    public static final short[] styleSlotA = new short[11];
    public static final short[] styleSlotB = new short[11];
    public static final short[] styleSlotC = new short[11];
    public static final short[] styleSlotD = new short[11];
    public static final short[] styleSlotE = new short[11];
    public static final short[] styleSlotF = new short[11];
    public static final short[] styleSlotG = new short[11];
    public static final short[] styleSlotH = new short[11];
    public static final short[] styleSlotI = new short[11];
    public static final short[] styleSlotJ = new short[11];
    public static final short[] styleSlotK = new short[11];
    public static final short[] styleSlotL = new short[11];
    public static final short[] styleSlotM = new short[11];
    public static final short[] styleSlotN = new short[11];
    public static final short[] styleSlotO = new short[11];
    public static final short[] styleSlotP = new short[11];
    public static final short[] styleSlotQ = new short[11];
    public static final short[] styleSlotR = new short[11];
    public static final short[] styleSlotS = new short[11];
    public static final short[] styleSlotT = new short[11];
    public static final short[] styleSlotU = new short[11];
    public static final short[] styleSlotV = new short[11];
    public static final short[] styleSlotW = new short[11];
    public static final short[] styleSlotX = new short[11];
    public static final short[] styleSlotY = new short[11];
    public static final short[] styleSlotZ = new short[11];
    public static final short[] styleSlotUpperA = new short[11];
    public static final short[] styleSlotUpperB = new short[11];
    public static final short[] styleSlotUpperC = new short[11];
    public static final short[] styleSlotUpperD = new short[11];
    public static final short[] styleSlotUpperE = new short[11];
    public static final short[] styleSlotUpperF = new short[11];
    public static final short[] styleSlotUpperG = new short[11];
    public static final short[] styleSlotUpperH = new short[11];
    public static final short[] styleSlotUpperI = new short[11];
    public static final short[] styleSlotUpperJ = new short[11];
    public static final short[] styleSlotUpperK = new short[11];
    public static final short[] styleSlotUpperL = new short[11];
    public static final short[] styleSlotUpperM = new short[11];
    public static final short[] styleSlotUpperN = new short[11];
    public static final short[] styleSlotUpperO = new short[11];
    public static final short[] styleSlotUpperP = new short[11];
    public static final short[] styleSlotUpperQ = new short[11];
    public static final short[] styleSlotUpperR = new short[11];
    public static final short[] styleSlotUpperS = new short[11];
    public static final short[] styleSlotUpperT = new short[11];
    public static final short[] styleSlotUpperU = new short[11];
    public static final short[] styleSlotUpperV = new short[11];
    public static final short[] styleSlotUpperW = new short[11];
    public static final short[] styleSlotUpperX = new short[11];
    public static final short[] styleSlotUpperY = new short[11];
    public static final short[] styleSlotUpperZ = new short[11];
    public static final short[] styleSlotAa = new short[11];
    public static final short[] styleSlotAb = new short[11];
    public static final short[] styleSlotAc = new short[11];
    /**
     * Per-variant tables without a letter name: the default signature, the feature text (empty
     * turns every feature off) and the account-type label.
     */
    public static final short[] variantKeyIds = styleSlotI;
    /**
     * Same array object as styleSlotUpperT, not a copy. After initialize it yields 93 for variant
     * 3, 94 for variant 1 and 92 for the other filled variants.
     */
    public static final short[] settingKeyIds = styleSlotUpperT;
    /**
     * Same array object as styleSlotUpperK. Variants 0 and 5 give 78, and the other filled
     * variants give 79.
     */
    public static final short[] accountTypeNames = styleSlotUpperK;
    /**
     * Message ids used by name: a short command label, then its long label.
     */
    public static final short BACK_LABEL = 446;
    /**
     * BACK_LONG_LABEL and COMPOSE_TITLE share id 357, so both resolve to exactly the same text
     * from the language file.
     */
    public static final short BACK_LONG_LABEL = 357;
    public static final short COMPOSE_TITLE = 357;
    public static final short VIEW_LABEL = 451;
    public static final short VIEW_LONG_LABEL = 362;
    public static final short EDIT_LABEL = 457;
    public static final short EDIT_LONG_LABEL = 368;
    /**
     * DELETE, SELECT_LABEL and disallowedLabelMsg all share 477, and DELETE_LONG and
     * SELECT_LONG_LABEL share 388. Each group reads the same entry of the language file, so
     * changing one id's text changes all of them.
     */
    public static final short DELETE = 477;
    public static final short DELETE_LONG = 388;
    public static final short SELECT_LABEL = 477;
    public static final short SELECT_LONG_LABEL = 388;
    public static final short DESELECT_LABEL = 490;
    public static final short DESELECT_LONG_LABEL = 491;
    public static final short PREV_MESSAGE_LABEL = 497;
    public static final short PREV_MESSAGE_LONG_LABEL = 498;
    public static final short NEXT_MESSAGE_LABEL = 499;
    public static final short NEXT_MESSAGE_LONG_LABEL = 501;
    public static final short SETTINGS_LABEL = 419;
    public static final short SETTINGS_LONG_LABEL = 328;
    public static final short MOVE = 464;
    public static final short MOVE_LONG = 375;
    public static final short OPEN = 465;
    public static final short OPEN_LONG = 377;
    public static final short LABEL_SAVE = 443;
    public static final short SLOT_SAVE = 354;
    public static final short nextCommandMsg = 466;
    public static final short nextCommandLongMsg = 378;
    /**
     * Unlike the styleSlot tables, these are single ids. Text looked up through getMessage with
     * them does not change with the variant.
     */
    public static final short REPLY_PREFIX = 502;
    public static final short FORWARD_PREFIX = 504;
    public static final short CONNECTING = 505;
    public static final short CODE_PROMPT = 506;
    /** Key of the folder the help command opens. */
    public static final short HELP_ACCOUNT_NAME = 507;
    /** Shortcut keys outside the menu never fire a command with these labels. */
    public static final short disallowedLabelMsg = 477;
    public static final short shortcutBlockedMsg = 510;
    public static final short shortcutBlockedAltMsg = 511;
    /**
     * Locale read once at class load, which may be null when the platform sets no
     * microedition.locale. readLocalizedString reads the property again itself and does not use
     * this field.
     */
    private static String locale;
    /**
     * Open language file shared by all lookups. It is marked at its start and reset there after
     * every read. It is null until the first lookup, and again after a failed reset.
     */
    private static DataInputStream langStream;
    /**
     * Index into every styleSlot table. setVariant replaces it and getStringForVariant swaps it
     * briefly. Only values 0 to 10 fit the 11-entry tables.
     */
    private static int variant;
    /**
     * Theme rows by color columns, 12 by 50. It is built on the first getColor call and then
     * patched in place by loadColorOverrides.
     */
    private static int[][] colorCache;
    /**
     * Row of colorCache that getColor reads. It is 11 at start, and applyTheme maps negative
     * themes to 11 as well.
     */
    private static int currentTheme;
    /**
     * Pairs of a color name and its boxed column index, 0 to 49, with one pair per colorCache
     * column.
     */
    private static final Object[][] defaultColorNames;
    /**
     * Name-to-column map built from defaultColorNames the first time loadColorOverrides needs it.
     */
    private static Hashtable colorIndexByName;

    static {
        EmailUtils.splitString("en_US", ',', false);
        // Captured once here, and getLocale returns this value for the rest of the run.
        locale = System.getProperty("microedition.locale");
        langStream = null;
        variant = 0;
        colorCache = null;
        // Starts on row 11, the last row of the 12-row color table.
        currentTheme = 11;
        // The position of each name in this list equals its column index. BCOLOR_EMAIL_FOREGROUND
        // is entry 12, so a colors.xml value under that name lands where getColor(12) reads.
        defaultColorNames = new Object[][]{
        	{"BCOLOR_EMAIL_BACKGROUND",new Integer(0)},
        	{"BCOLOR_EMAIL_CHECKBOX",new Integer(1)},
        	{"BCOLOR_EMAIL_COMMANDS",new Integer(2)},
        	{"BCOLOR_EMAIL_COMMANDS_BACKGROUND",new Integer(3)},
        	{"BCOLOR_EMAIL_COMMANDS_BACKGROUND_BORDER",new Integer(4)},
        	{"BCOLOR_EMAIL_COMMAND_VISUALIZATION_BACKGROUND",new Integer(5)},
        	{"BCOLOR_EMAIL_COMMAND_VISUALIZATION_TEXT",new Integer(6)},
        	{"BCOLOR_EMAIL_DECOBAR_BAR",new Integer(7)},
        	{"BCOLOR_EMAIL_DECOBAR_GRADIENT_BEGIN",new Integer(8)},
        	{"BCOLOR_EMAIL_DECOBAR_GRADIENT_END",new Integer(9)},
        	{"BCOLOR_EMAIL_DECOBAR_HEADER_TEXT",new Integer(10)},
        	{"BCOLOR_EMAIL_DECOBAR_TEXT",new Integer(11)},
        	{"BCOLOR_EMAIL_FOREGROUND",new Integer(12)},
        	{"BCOLOR_EMAIL_FORM_CUSTOM_BACKGROUND",new Integer(13)},
        	{"BCOLOR_EMAIL_HEADERS",new Integer(14)},
        	{"BCOLOR_EMAIL_INPUT_MODE_BACKGROUND",new Integer(15)},
        	{"BCOLOR_EMAIL_INPUT_MODE_TEXT",new Integer(16)},
        	{"BCOLOR_EMAIL_ITEM_ACTIVE_BACKGROUND",new Integer(17)},
        	{"BCOLOR_EMAIL_ITEM_ACTIVE_BORDER",new Integer(18)},
        	{"BCOLOR_EMAIL_ITEM_CHARACTER_ACTIVE",new Integer(19)},
        	{"BCOLOR_EMAIL_ITEM_INACTIVE_BACKGROUND",new Integer(20)},
        	{"BCOLOR_EMAIL_ITEM_INACTIVE_BORDER",new Integer(21)},
        	{"BCOLOR_EMAIL_ITEM_TEXT_EDITABLE",new Integer(22)},
        	{"BCOLOR_EMAIL_ITEM_TEXT_UNEDITABLE",new Integer(23)},
        	{"BCOLOR_EMAIL_LIST_ITEM_LINE",new Integer(24)},
        	{"BCOLOR_EMAIL_LOGIN_TEXT",new Integer(25)},
        	{"BCOLOR_EMAIL_OVERLAY_ITEM",new Integer(26)},
        	{"BCOLOR_EMAIL_PROVIDER_LIST_TEXT",new Integer(27)},
        	{"BCOLOR_EMAIL_RADIO_OFF",new Integer(28)},
        	{"BCOLOR_EMAIL_SCROLLABLE_RECT",new Integer(29)},
        	{"BCOLOR_EMAIL_SCROLLBAR",new Integer(30)},
        	{"BCOLOR_EMAIL_SCROLL_BOX",new Integer(31)},
        	{"BCOLOR_EMAIL_SELECTABLE_ITEM",new Integer(32)},
        	{"BCOLOR_EMAIL_SELECTION",new Integer(33)},
        	{"BCOLOR_EMAIL_SELECTION_BOX",new Integer(34)},
        	{"BCOLOR_EMAIL_SELECTION_HIGHLIGHT",new Integer(35)},
        	{"BCOLOR_EMAIL_SELECTION_SHADE",new Integer(36)},
        	{"BCOLOR_EMAIL_SELECTION_SHADE_HIGHLIGHT",new Integer(37)},
        	{"BCOLOR_EMAIL_SELECTION_TEXT",new Integer(38)},
        	{"BCOLOR_EMAIL_SOFTKEY_GRADIENT_BEGIN",new Integer(39)},
        	{"BCOLOR_EMAIL_SOFTKEY_GRADIENT_END",new Integer(40)},
        	{"BCOLOR_EMAIL_STATUS_BACKGROUND",new Integer(41)},
        	{"BCOLOR_EMAIL_TAB_LINE",new Integer(42)},
        	{"BCOLOR_EMAIL_TEXT_FIELD_INDICATION",new Integer(43)},
        	{"BCOLOR_EMAIL_TIP_HEADER",new Integer(44)},
        	{"BCOLOR_EMAIL_TIP_UNSELECT_BORDER",new Integer(45)},
        	{"BCOLOR_EMAIL_TIP_UNSELECT_FILL",new Integer(46)},
        	{"BCOLOR_EMAIL_TITLE_BAR",new Integer(47)},
        	{"BCOLOR_EMAIL_TITLE_TEXT",new Integer(48)},
        	{"BCOLOR_EMAIL_UNSELECTED_TAB_ARROW",new Integer(49)}
        };
        Object[][] resourceDigests = new Object[][]{{"email.lng", "f22d5f63fa4c3fd17cc2d49e7401a8bc"}, {"email\\data\\AIM\\colors.xml", "9416d25022190e1d4b724386fc1637c1"}, {"email\\data\\AOL\\colors.xml", "9416d25022190e1d4b724386fc1637c1"}, {"email\\data\\YMail\\colors.xml", "493c08ede35c293a519847d985ac5e45"}, {"email\\data\\colors.xml", "31e4327e21b9cabfbdbe15e387f449ce"}, {"email\\data\\config.xml", "15a279863a97934ac64e1a13ae62b101"}, {"email\\data\\generic\\colors.xml", "3aa08b1d97a2122392a38faa7709c184"}, {"email\\data\\gmail\\colors.xml", "cff6abb71e29bee1c73d9246a72a0644"}, {"email\\data\\googlemail\\colors.xml", "45c4f945ab62c7317e1ced3294d2cd4e"}, {"email\\data\\ovi\\colors.xml", "85a81b4ab8e31855434f0f87a568603c"}, {"email\\data\\providers.xml", "24fe3cec6205fbd8689ee823be96a3b9"}, {"email\\data\\windows_live\\colors.xml", "1e45cfd1b5b46e7cb6e570e9f48f9041"}, {"email\\icons\\AIM\\db.png", "a2c21207eebd78fdacc07dd25a0d3cab"}, {"email\\icons\\AIM\\n_icon.png", "81914ffbb0498f8575bd21adf264feb5"}, {"email\\icons\\AIM\\s_icon.png", "d9461901b9d007d2e7ef1d0365317c86"}, {"email\\icons\\AIM\\softnote.png", "edb2576475276b250c3189d8846f1ed7"}, {"email\\icons\\AIM\\status.png", "81914ffbb0498f8575bd21adf264feb5"}, {"email\\icons\\AIM\\wm.png", "0987209a62ff3391f1d6239a8e44ce6c"}, {"email\\icons\\AOL\\db.png", "a5f084088fc7b145accf3d64fb18b2ae"}, {"email\\icons\\AOL\\icons.png", "8abd4ecdfe87448edb4ee6ede048bbbd"}, {"email\\icons\\AOL\\n_icon.png", "bd3d3212a7018f77ea286c8b67b2dc7c"}, {"email\\icons\\AOL\\notif.png", "c77c063e86cde98964f3bb9b75ea6562"}, {"email\\icons\\AOL\\s_icon.png", "2efcb256a26eda4c663a00027832b7b0"}, {"email\\icons\\AOL\\softnote.png", "6dc4a6fdbe5021770b8ff9998ed13856"}, {"email\\icons\\AOL\\status.png", "bd3d3212a7018f77ea286c8b67b2dc7c"}, {"email\\icons\\AOL\\wm.png", "0987209a62ff3391f1d6239a8e44ce6c"}, {"email\\icons\\YMail\\anim.png", "616fb4105643821695442d4f95587fa0"}, {"email\\icons\\YMail\\db.png", "4f133dd13cd4633cf30855ccd9a70643"}, {"email\\icons\\YMail\\icons.png", "6d3cef2acb5460e465ade5b68cc11775"}, {"email\\icons\\YMail\\n_icon.png", "481c1653fca25b001c1f052ee273de5d"}, {"email\\icons\\YMail\\notif.png", "1cfacc0fd1609d746e972f8e84c3fe55"}, {"email\\icons\\YMail\\s_icon.png", "066f7dd8617fa028301288ba1510ee7c"}, {"email\\icons\\YMail\\wm.png", "cf532c2ee34ed45156ab537a7be7ca45"}, {"email\\icons\\about.png", "c44995c0672daafdf9883371699df602"}, {"email\\icons\\ac_icon.png", "00313b747c990ceaacf16067185c1b26"}, {"email\\icons\\ad_icon.png", "00313b747c990ceaacf16067185c1b26"}, {"email\\icons\\add_account.png", "f6460063a05b8f7cc131a63064a3e877"}, {"email\\icons\\an_icon.png", "ddefca12dbe1dba5773b6008eeccf55a"}, {"email\\icons\\anim.png", "0987209a62ff3391f1d6239a8e44ce6c"}, {"email\\icons\\app.png", "87e2c5d8673309cc7cd515b7bbad3fe5"}, {"email\\icons\\arrows.png", "6b15688b67bc40b22abed4638acabb89"}, {"email\\icons\\at.png", "345796d97d80a39f23de70fd827c1d5e"}, {"email\\icons\\bg.png", "aa019fbc1b17d69d5558f2ef551de283"}, {"email\\icons\\case_sensitive.png", "f21ea1384a359516dd1de6ff48d4face"}, {"email\\icons\\cb_rb.png", "3e427fc6eb5c477b1acfbd2519f53dbb"}, {"email\\icons\\collapse.png", "1c035959ced86471c2e4792637355220"}, {"email\\icons\\dlg.png", "9b8b777d82add5c184b42b368b7c13f9"}, {"email\\icons\\dlg_popup.png", "43ee6e4a88589e659b55a2a830ea42dc"}, {"email\\icons\\dot_progress_bar.png", "94ae4ae60067654eb6a42d4ee353aa16"}, {"email\\icons\\expand.png", "c17242d31697d04468b0b51f70bcfa8b"}, {"email\\icons\\file_browser.png", "246e221a609ad3bc286644b8ebc4a149"}, {"email\\icons\\generic\\anim.png", "e38c991ee92bc3d2891e9bd4eacf2e48"}, {"email\\icons\\generic\\db.png", "6b3223448fcea0b13907c5b6006404b6"}, {"email\\icons\\generic\\folder.png", "51c8f9f5deaaa396ad71412cbc7330e3"}, {"email\\icons\\generic\\icons.png", "b8be451f0c01dd9e7f27012eb91dcfcb"}, {"email\\icons\\generic\\n_icon.png", "81914ffbb0498f8575bd21adf264feb5"}, {"email\\icons\\generic\\notif.png", "e38c991ee92bc3d2891e9bd4eacf2e48"}, {"email\\icons\\generic\\s_icon.png", "d1be27eac314dbc338d61cf9b81db26e"}, {"email\\icons\\generic\\status.png", "81914ffbb0498f8575bd21adf264feb5"}, {"email\\icons\\generic\\wm.png", "234bd107e16f5084a250747a331956c7"}, {"email\\icons\\gmail\\db.png", "1d44a9675c3a69ab9d5b001895f1dfb9"}, {"email\\icons\\gmail\\n_icon.png", "0dbed2e0fc56849c8b95fe54b6ecee76"}, {"email\\icons\\gmail\\s_icon.png", "046e7eb78182c5e59ea7f957bbd3c6c2"}, {"email\\icons\\gmail\\softnote.png", "2854fbc5db02f3d9ee5f17651d6828cf"}, {"email\\icons\\gmail\\status.png", "0dbed2e0fc56849c8b95fe54b6ecee76"}, {"email\\icons\\googlemail\\db.png", "2ed635379f23f6641a1cc3644a7c2b96"}, {"email\\icons\\googlemail\\icons.png", "85f5ca3de41d4033e1914fe2ae0c7f7a"}, {"email\\icons\\googlemail\\n_icon.png", "0dbed2e0fc56849c8b95fe54b6ecee76"}, {"email\\icons\\googlemail\\s_icon.png", "00ce734e6fd162748954b30eefc7d074"}, {"email\\icons\\googlemail\\softnote.png", "2854fbc5db02f3d9ee5f17651d6828cf"}, {"email\\icons\\googlemail\\status.png", "0dbed2e0fc56849c8b95fe54b6ecee76"}, {"email\\icons\\op_logo.png", "6b3223448fcea0b13907c5b6006404b6"}, {"email\\icons\\op_logo_about.png", "6b3223448fcea0b13907c5b6006404b6"}, {"email\\icons\\other_prov.png", "b3175d2ea2f086c8fdde2a9bf724d2e7"}, {"email\\icons\\ovi\\db.png", "0148b749e8f7f9136380b7d21377edaf"}, {"email\\icons\\ovi\\icons.png", "cad89c26bdbb5bd238988d7ecc82e63b"}, {"email\\icons\\ovi\\n_icon.png", "b4fc10796faf995fbae2b4e265548f61"}, {"email\\icons\\ovi\\s_icon.png", "7965d77e15c3b96ea153ef91a3858ace"}, {"email\\icons\\ovi\\softnote.png", "fa45ef56f61dffd39ae1a549c3ffb815"}, {"email\\icons\\ovi\\status.png", "b1eae117f2fc998f8dbdac20c3ffce79"}, {"email\\icons\\ovi\\wm.png", "6e9ed74162a04a2eb9578dcf295d8557"}, {"email\\icons\\progress_bar.png", "cd1bb6dfbdc61088253785ab48d84d3f"}, {"email\\icons\\rsa_logo.png", "97d13f58e1fa00a9bc21e9de0578ae00"}, {"email\\icons\\shortcuts.png", "10b1478b0fed5d76e4491efe105d3dd2"}, {"email\\icons\\signin.png", "2944759bf46c4e14a2813b2490b9ad29"}, {"email\\icons\\softnote.png", "edb2576475276b250c3189d8846f1ed7"}, {"email\\icons\\splash.png", "3d5cba41938c4daed3c739a7b7adf7f3"}, {"email\\icons\\tab.png", "4e827bcd054d27aa7fd789b1db0d8f39"}, {"email\\icons\\text_mode.png", "2f36e8b9a2d3efefb4320bcff9c93dce"}, {"email\\icons\\tips_icon.png", "27943dc8d1b4e24a2d9e6c778be025db"}, {"email\\icons\\tips_prog.png", "cf942b37bff939b4fe448cb6706a45e8"}, {"email\\icons\\tips_text.png", "1441716e6b7117eb6f4eb4e4c1dc62e6"}, {"email\\icons\\ud.png", "a04cd2dbf22744600ad380e661502d81"}, {"email\\icons\\wait.png", "5848e43361a363d136f651da1488467f"}, {"email\\icons\\windows_live\\anim.png", "ce3e3a5981b6b7d555c4fce5b1d6791d"}, {"email\\icons\\windows_live\\db.png", "4868117f1325bc2aaab4d40a23887f45"}, {"email\\icons\\windows_live\\folder.png", "7f74ed2447ca90a32b2f75899b3234bf"}, {"email\\icons\\windows_live\\icons.png", "cff26e83ccb1081a836714e43d3ae501"}, {"email\\icons\\windows_live\\n_icon.png", "650793920b6fd61d1a0d14a224e4c5cd"}, {"email\\icons\\windows_live\\notif.png", "027a015eaf396e12847dbaa0e60e5108"}, {"email\\icons\\windows_live\\s_icon.png", "e1e1233b8f7709cb4328028553d33a0b"}, {"email\\icons\\windows_live\\softnote.png", "96f99affb25350e344f94eb396665488"}, {"email\\icons\\windows_live\\status.png", "8b6fa32c7c125a5d278bc98fd73e346b"}, {"email\\icons\\windows_live\\wm.png", "6e9ed74162a04a2eb9578dcf295d8557"}, {"lang.xx", "5cb3117b6554d040a8d56effd6e0e7f5"}};
        // Stays null until buildColorIndex runs.
        colorIndexByName = null;
    }

    /**
     * Idempotent: the synchronized check-and-set lets only the first caller fill the tables, and
     * later calls return at once. Before it has run, every styleSlot entry is 0, so every
     * table-based lookup reads message id 0.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        fillStyleTables();
    }

    // Each table maps a theme index to a message id.
    private static final void fillStyleTables() {
        // Every table gets the same eight indexes, written in the order 9, 5, 0, 3, 1, 2, 8, 10.
        // The order has no effect because each write hits its own slot. styleSlotA gives id 1 for
        // all eight.
        styleSlotA[9] = 1;
        styleSlotA[5] = 1;
        styleSlotA[0] = 1;
        styleSlotA[3] = 1;
        styleSlotA[1] = 1;
        styleSlotA[2] = 1;
        styleSlotA[8] = 1;
        styleSlotA[10] = 1;
        styleSlotB[9] = 2;
        styleSlotB[5] = 2;
        styleSlotB[0] = 2;
        styleSlotB[3] = 2;
        styleSlotB[1] = 2;
        styleSlotB[2] = 2;
        styleSlotB[8] = 2;
        styleSlotB[10] = 2;
        styleSlotC[9] = 3;
        styleSlotC[5] = 3;
        styleSlotC[0] = 3;
        styleSlotC[3] = 3;
        // Variant 1 is the only one that differs in this table: it reads id 4, while every other
        // filled variant reads 3.
        styleSlotC[1] = 4;
        styleSlotC[2] = 3;
        styleSlotC[8] = 3;
        styleSlotC[10] = 3;
        // Three distinct ids here: variant 5 reads 5, variant 0 reads 6, and the remaining filled
        // variants read 7.
        styleSlotD[9] = 7;
        styleSlotD[5] = 5;
        styleSlotD[0] = 6;
        styleSlotD[3] = 7;
        styleSlotD[1] = 7;
        styleSlotD[2] = 7;
        styleSlotD[8] = 7;
        styleSlotD[10] = 7;
        styleSlotE[9] = 10;
        styleSlotE[5] = 8;
        styleSlotE[0] = 9;
        styleSlotE[3] = 10;
        styleSlotE[1] = 10;
        styleSlotE[2] = 10;
        styleSlotE[8] = 10;
        styleSlotE[10] = 10;
        styleSlotF[9] = 12;
        styleSlotF[5] = 12;
        styleSlotF[0] = 11;
        styleSlotF[3] = 12;
        styleSlotF[1] = 13;
        styleSlotF[2] = 12;
        styleSlotF[8] = 12;
        styleSlotF[10] = 12;
        styleSlotG[9] = 14;
        styleSlotG[5] = 14;
        styleSlotG[0] = 14;
        styleSlotG[3] = 14;
        styleSlotG[1] = 14;
        styleSlotG[2] = 14;
        styleSlotG[8] = 14;
        styleSlotG[10] = 14;
        styleSlotH[9] = 15;
        styleSlotH[5] = 15;
        styleSlotH[0] = 15;
        styleSlotH[3] = 15;
        styleSlotH[1] = 15;
        styleSlotH[2] = 15;
        styleSlotH[8] = 15;
        styleSlotH[10] = 15;
        // This is the array variantKeyIds points to, and it has the widest spread, ids 16 to 21.
        // Variant 5 reads 16, 0 reads 17, 3 and 2 read 18, 8 and 10 read 19, 1 reads 20 and 9
        // reads 21.
        styleSlotI[9] = 21;
        styleSlotI[5] = 16;
        styleSlotI[0] = 17;
        styleSlotI[3] = 18;
        styleSlotI[1] = 20;
        styleSlotI[2] = 18;
        styleSlotI[8] = 19;
        styleSlotI[10] = 19;
        styleSlotJ[9] = 23;
        styleSlotJ[5] = 22;
        styleSlotJ[0] = 22;
        styleSlotJ[3] = 23;
        styleSlotJ[1] = 23;
        styleSlotJ[2] = 24;
        styleSlotJ[8] = 23;
        styleSlotJ[10] = 23;
        styleSlotK[9] = 25;
        styleSlotK[5] = 25;
        styleSlotK[0] = 25;
        styleSlotK[3] = 25;
        styleSlotK[1] = 26;
        styleSlotK[2] = 25;
        styleSlotK[8] = 25;
        styleSlotK[10] = 25;
        styleSlotL[9] = 28;
        styleSlotL[5] = 27;
        styleSlotL[0] = 27;
        styleSlotL[3] = 28;
        styleSlotL[1] = 29;
        styleSlotL[2] = 30;
        styleSlotL[8] = 28;
        styleSlotL[10] = 28;
        styleSlotM[9] = 32;
        styleSlotM[5] = 31;
        styleSlotM[0] = 31;
        styleSlotM[3] = 34;
        styleSlotM[1] = 33;
        styleSlotM[2] = 35;
        styleSlotM[8] = 32;
        styleSlotM[10] = 32;
        styleSlotN[9] = 36;
        styleSlotN[5] = 36;
        styleSlotN[0] = 36;
        styleSlotN[3] = 36;
        styleSlotN[1] = 36;
        styleSlotN[2] = 36;
        styleSlotN[8] = 36;
        styleSlotN[10] = 36;
        styleSlotO[9] = 37;
        styleSlotO[5] = 37;
        styleSlotO[0] = 37;
        styleSlotO[3] = 37;
        styleSlotO[1] = 37;
        styleSlotO[2] = 37;
        styleSlotO[8] = 37;
        styleSlotO[10] = 37;
        styleSlotP[9] = 39;
        styleSlotP[5] = 38;
        styleSlotP[0] = 38;
        styleSlotP[3] = 39;
        styleSlotP[1] = 40;
        styleSlotP[2] = 39;
        styleSlotP[8] = 39;
        styleSlotP[10] = 39;
        styleSlotQ[9] = 42;
        styleSlotQ[5] = 41;
        styleSlotQ[0] = 42;
        styleSlotQ[3] = 42;
        styleSlotQ[1] = 43;
        styleSlotQ[2] = 41;
        styleSlotQ[8] = 42;
        styleSlotQ[10] = 42;
        styleSlotR[9] = 45;
        styleSlotR[5] = 45;
        styleSlotR[0] = 44;
        styleSlotR[3] = 45;
        styleSlotR[1] = 46;
        styleSlotR[2] = 45;
        styleSlotR[8] = 45;
        styleSlotR[10] = 45;
        // Variant 2 gets its own id, 51, and so does variant 9, with 50. Variants 5 and 0 share
        // 47, 3, 8 and 10 share 48, and 1 reads 49.
        styleSlotS[9] = 50;
        styleSlotS[5] = 47;
        styleSlotS[0] = 47;
        styleSlotS[3] = 48;
        styleSlotS[1] = 49;
        styleSlotS[2] = 51;
        styleSlotS[8] = 48;
        styleSlotS[10] = 48;
        styleSlotT[9] = 52;
        styleSlotT[5] = 52;
        styleSlotT[0] = 52;
        styleSlotT[3] = 52;
        styleSlotT[1] = 52;
        styleSlotT[2] = 52;
        styleSlotT[8] = 52;
        styleSlotT[10] = 52;
        styleSlotU[9] = 54;
        styleSlotU[5] = 53;
        styleSlotU[0] = 53;
        styleSlotU[3] = 54;
        styleSlotU[1] = 54;
        styleSlotU[2] = 54;
        styleSlotU[8] = 54;
        styleSlotU[10] = 54;
        // styleSlotV holds 67 for every variant, out of the rising run of ids the neighbouring
        // tables use.
        styleSlotV[9] = 67;
        styleSlotV[5] = 67;
        styleSlotV[0] = 67;
        styleSlotV[3] = 67;
        styleSlotV[1] = 67;
        styleSlotV[2] = 67;
        styleSlotV[8] = 67;
        styleSlotV[10] = 67;
        styleSlotW[9] = 55;
        styleSlotW[5] = 55;
        styleSlotW[0] = 55;
        styleSlotW[3] = 55;
        styleSlotW[1] = 55;
        styleSlotW[2] = 55;
        styleSlotW[8] = 55;
        styleSlotW[10] = 55;
        styleSlotX[9] = 56;
        styleSlotX[5] = 56;
        styleSlotX[0] = 56;
        styleSlotX[3] = 56;
        styleSlotX[1] = 56;
        styleSlotX[2] = 56;
        styleSlotX[8] = 56;
        styleSlotX[10] = 56;
        // styleSlotY and styleSlotUpperC hold identical values, 63 for variant 0 and 64 for the
        // rest, so both resolve to the same text.
        styleSlotY[9] = 64;
        styleSlotY[5] = 64;
        styleSlotY[0] = 63;
        styleSlotY[3] = 64;
        styleSlotY[1] = 64;
        styleSlotY[2] = 64;
        styleSlotY[8] = 64;
        styleSlotY[10] = 64;
        styleSlotZ[9] = 59;
        styleSlotZ[5] = 57;
        styleSlotZ[0] = 58;
        styleSlotZ[3] = 59;
        styleSlotZ[1] = 59;
        styleSlotZ[2] = 59;
        styleSlotZ[8] = 59;
        styleSlotZ[10] = 59;
        styleSlotUpperA[9] = 61;
        styleSlotUpperA[5] = 61;
        styleSlotUpperA[0] = 60;
        styleSlotUpperA[3] = 61;
        styleSlotUpperA[1] = 61;
        styleSlotUpperA[2] = 61;
        styleSlotUpperA[8] = 61;
        styleSlotUpperA[10] = 61;
        styleSlotUpperB[9] = 62;
        styleSlotUpperB[5] = 62;
        styleSlotUpperB[0] = 62;
        styleSlotUpperB[3] = 62;
        styleSlotUpperB[1] = 62;
        styleSlotUpperB[2] = 62;
        styleSlotUpperB[8] = 62;
        styleSlotUpperB[10] = 62;
        styleSlotUpperC[9] = 64;
        styleSlotUpperC[5] = 64;
        styleSlotUpperC[0] = 63;
        styleSlotUpperC[3] = 64;
        styleSlotUpperC[1] = 64;
        styleSlotUpperC[2] = 64;
        styleSlotUpperC[8] = 64;
        styleSlotUpperC[10] = 64;
        styleSlotUpperD[9] = 65;
        styleSlotUpperD[5] = 65;
        styleSlotUpperD[0] = 65;
        styleSlotUpperD[3] = 65;
        styleSlotUpperD[1] = 65;
        styleSlotUpperD[2] = 65;
        styleSlotUpperD[8] = 65;
        styleSlotUpperD[10] = 65;
        styleSlotUpperE[9] = 66;
        styleSlotUpperE[5] = 66;
        styleSlotUpperE[0] = 66;
        styleSlotUpperE[3] = 66;
        styleSlotUpperE[1] = 66;
        styleSlotUpperE[2] = 66;
        styleSlotUpperE[8] = 66;
        styleSlotUpperE[10] = 66;
        styleSlotUpperF[9] = 68;
        styleSlotUpperF[5] = 68;
        styleSlotUpperF[0] = 68;
        styleSlotUpperF[3] = 69;
        styleSlotUpperF[1] = 70;
        styleSlotUpperF[2] = 68;
        styleSlotUpperF[8] = 68;
        styleSlotUpperF[10] = 68;
        styleSlotUpperG[9] = 71;
        styleSlotUpperG[5] = 71;
        styleSlotUpperG[0] = 71;
        styleSlotUpperG[3] = 71;
        styleSlotUpperG[1] = 72;
        styleSlotUpperG[2] = 71;
        styleSlotUpperG[8] = 71;
        styleSlotUpperG[10] = 71;
        styleSlotUpperH[9] = 73;
        styleSlotUpperH[5] = 73;
        styleSlotUpperH[0] = 73;
        styleSlotUpperH[3] = 73;
        styleSlotUpperH[1] = 73;
        styleSlotUpperH[2] = 73;
        styleSlotUpperH[8] = 73;
        styleSlotUpperH[10] = 73;
        styleSlotUpperI[9] = 74;
        styleSlotUpperI[5] = 74;
        styleSlotUpperI[0] = 74;
        styleSlotUpperI[3] = 74;
        styleSlotUpperI[1] = 74;
        styleSlotUpperI[2] = 74;
        styleSlotUpperI[8] = 74;
        styleSlotUpperI[10] = 74;
        styleSlotUpperJ[9] = 77;
        styleSlotUpperJ[5] = 75;
        styleSlotUpperJ[0] = 76;
        styleSlotUpperJ[3] = 77;
        styleSlotUpperJ[1] = 77;
        styleSlotUpperJ[2] = 77;
        styleSlotUpperJ[8] = 77;
        styleSlotUpperJ[10] = 77;
        // This array is also accountTypeNames, so these values are what that name reads.
        styleSlotUpperK[9] = 79;
        styleSlotUpperK[5] = 78;
        styleSlotUpperK[0] = 78;
        styleSlotUpperK[3] = 79;
        styleSlotUpperK[1] = 79;
        styleSlotUpperK[2] = 79;
        styleSlotUpperK[8] = 79;
        styleSlotUpperK[10] = 79;
        styleSlotUpperL[9] = 80;
        styleSlotUpperL[5] = 80;
        styleSlotUpperL[0] = 80;
        styleSlotUpperL[3] = 80;
        styleSlotUpperL[1] = 80;
        styleSlotUpperL[2] = 80;
        styleSlotUpperL[8] = 80;
        styleSlotUpperL[10] = 80;
        styleSlotUpperM[9] = 82;
        styleSlotUpperM[5] = 82;
        styleSlotUpperM[0] = 81;
        styleSlotUpperM[3] = 82;
        styleSlotUpperM[1] = 82;
        styleSlotUpperM[2] = 82;
        styleSlotUpperM[8] = 82;
        styleSlotUpperM[10] = 82;
        styleSlotUpperN[9] = 83;
        styleSlotUpperN[5] = 83;
        styleSlotUpperN[0] = 83;
        styleSlotUpperN[3] = 83;
        styleSlotUpperN[1] = 83;
        styleSlotUpperN[2] = 83;
        styleSlotUpperN[8] = 83;
        styleSlotUpperN[10] = 83;
        // styleSlotUpperO and styleSlotUpperR are identical, 87 for variant 0 and 88 for the rest.
        styleSlotUpperO[9] = 88;
        styleSlotUpperO[5] = 88;
        styleSlotUpperO[0] = 87;
        styleSlotUpperO[3] = 88;
        styleSlotUpperO[1] = 88;
        styleSlotUpperO[2] = 88;
        styleSlotUpperO[8] = 88;
        styleSlotUpperO[10] = 88;
        styleSlotUpperP[9] = 85;
        styleSlotUpperP[5] = 85;
        styleSlotUpperP[0] = 84;
        styleSlotUpperP[3] = 85;
        styleSlotUpperP[1] = 85;
        styleSlotUpperP[2] = 85;
        styleSlotUpperP[8] = 85;
        styleSlotUpperP[10] = 85;
        styleSlotUpperQ[9] = 86;
        styleSlotUpperQ[5] = 86;
        styleSlotUpperQ[0] = 86;
        styleSlotUpperQ[3] = 86;
        styleSlotUpperQ[1] = 86;
        styleSlotUpperQ[2] = 86;
        styleSlotUpperQ[8] = 86;
        styleSlotUpperQ[10] = 86;
        styleSlotUpperR[9] = 88;
        styleSlotUpperR[5] = 88;
        styleSlotUpperR[0] = 87;
        styleSlotUpperR[3] = 88;
        styleSlotUpperR[1] = 88;
        styleSlotUpperR[2] = 88;
        styleSlotUpperR[8] = 88;
        styleSlotUpperR[10] = 88;
        // Variants 9, 5 and 0 read 89, and variants 3, 1, 2, 8 and 10 read 90.
        styleSlotUpperS[9] = 89;
        styleSlotUpperS[5] = 89;
        styleSlotUpperS[0] = 89;
        styleSlotUpperS[3] = 90;
        styleSlotUpperS[1] = 90;
        styleSlotUpperS[2] = 90;
        styleSlotUpperS[8] = 90;
        styleSlotUpperS[10] = 90;
        // This array is also settingKeyIds, so these values are what that name reads.
        styleSlotUpperT[9] = 92;
        styleSlotUpperT[5] = 92;
        styleSlotUpperT[0] = 92;
        styleSlotUpperT[3] = 93;
        styleSlotUpperT[1] = 94;
        styleSlotUpperT[2] = 92;
        styleSlotUpperT[8] = 92;
        styleSlotUpperT[10] = 92;
        styleSlotUpperU[9] = 95;
        styleSlotUpperU[5] = 95;
        styleSlotUpperU[0] = 95;
        styleSlotUpperU[3] = 95;
        styleSlotUpperU[1] = 96;
        styleSlotUpperU[2] = 95;
        styleSlotUpperU[8] = 95;
        styleSlotUpperU[10] = 95;
        styleSlotUpperV[9] = 91;
        styleSlotUpperV[5] = 91;
        styleSlotUpperV[0] = 91;
        styleSlotUpperV[3] = 91;
        styleSlotUpperV[1] = 91;
        styleSlotUpperV[2] = 91;
        styleSlotUpperV[8] = 91;
        styleSlotUpperV[10] = 91;
        styleSlotUpperW[9] = 97;
        styleSlotUpperW[5] = 97;
        styleSlotUpperW[0] = 97;
        styleSlotUpperW[3] = 97;
        styleSlotUpperW[1] = 97;
        styleSlotUpperW[2] = 97;
        styleSlotUpperW[8] = 97;
        styleSlotUpperW[10] = 97;
        styleSlotUpperX[9] = 98;
        styleSlotUpperX[5] = 98;
        styleSlotUpperX[0] = 98;
        styleSlotUpperX[3] = 98;
        styleSlotUpperX[1] = 98;
        styleSlotUpperX[2] = 98;
        styleSlotUpperX[8] = 98;
        styleSlotUpperX[10] = 98;
        styleSlotUpperY[9] = 102;
        styleSlotUpperY[5] = 101;
        styleSlotUpperY[0] = 101;
        styleSlotUpperY[3] = 102;
        styleSlotUpperY[1] = 102;
        styleSlotUpperY[2] = 102;
        styleSlotUpperY[8] = 102;
        styleSlotUpperY[10] = 102;
        styleSlotUpperZ[9] = 104;
        styleSlotUpperZ[5] = 104;
        styleSlotUpperZ[0] = 103;
        styleSlotUpperZ[3] = 104;
        styleSlotUpperZ[1] = 104;
        styleSlotUpperZ[2] = 104;
        styleSlotUpperZ[8] = 104;
        styleSlotUpperZ[10] = 104;
        styleSlotAa[9] = 106;
        styleSlotAa[5] = 106;
        styleSlotAa[0] = 105;
        styleSlotAa[3] = 106;
        styleSlotAa[1] = 106;
        styleSlotAa[2] = 106;
        styleSlotAa[8] = 106;
        styleSlotAa[10] = 106;
        styleSlotAb[9] = 109;
        styleSlotAb[5] = 107;
        styleSlotAb[0] = 108;
        styleSlotAb[3] = 109;
        styleSlotAb[1] = 109;
        styleSlotAb[2] = 109;
        styleSlotAb[8] = 109;
        styleSlotAb[10] = 109;
        // Last table. Its 111 is the highest id any table holds.
        styleSlotAc[9] = 111;
        styleSlotAc[5] = 110;
        styleSlotAc[0] = 110;
        styleSlotAc[3] = 111;
        styleSlotAc[1] = 111;
        styleSlotAc[2] = 111;
        styleSlotAc[8] = 111;
        styleSlotAc[10] = 111;
    }

    /**
     * Only code in this class can create an instance: the static field initializer and the null
     * check in readLocalizedString.
     */
    private ResourceManager() {
        super();
    }

    /**
     * Replaces each occurrence of target and resumes the search just past the inserted
     * replacement. "Hi %U, %U" with "%U" replaced by "Bob" gives "Hi Bob, Bob". Both callers pass
     * non-empty placeholders.
     */
    private static String replaceAllText(String text, String target, String replacement) {
        StringBuffer stringBuffer = new StringBuffer(text);
        int from = 0;
        // The break on a failed indexOf is what normally ends the loop, and the length bound only
        // stops a search from starting past the end.
        while (from <= stringBuffer.length()) {
            int found;
            if ((found = stringBuffer.toString().indexOf(target, from)) < 0) break;
            // Delete then insert at the same index. For "Hi %U" with "Bob", the buffer goes from
            // "Hi %U" to "Hi " and then to "Hi Bob".
            stringBuffer.delete(found, found + target.length());
            stringBuffer.insert(found, replacement);
            // Skipping past the inserted text means a replacement that itself contains target is
            // never searched again. Replacing "%U" with "%U%U" therefore ends after one pass over
            // the original matches.
            from = found + replacement.length();
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the class-load value, possibly null. Changing the system property later does not
     * affect it.
     */
    public static synchronized String getLocale() {
        return locale;
    }

    /**
     * Only the int is stored. Later lookups through any styleSlot table read entry newVariant, and
     * a value outside 0 to 10 makes those lookups throw ArrayIndexOutOfBoundsException.
     */
    public static synchronized void setVariant(String name, int newVariant) {
        variant = newVariant;
    }

    /**
     * A Short is used as a message id directly. Any other object is cast to short[] and resolved
     * through the current variant, so other types throw ClassCastException. Neither path passes
     * arguments.
     */
    public static synchronized String getStringFromObject(Object object) {
        if (object instanceof Short) {
            return ResourceManager.getFormattedMessage(((Short)object).shortValue(), null);
        }
        short[] table = (short[])object;
        return ResourceManager.getStringFromTableArgs(table, null);
    }

    /**
     * Shorthand for getStringFromTableArgs with no arguments.
     */
    public static synchronized String getStringFromTable(short[] table) {
        return ResourceManager.getStringFromTableArgs(table, null);
    }

    /**
     * Reads the id at table[variant] and formats it. For styleSlotD with variant 0 this reads id
     * 6, and with variant 3 it reads id 7.
     */
    public static synchronized String getStringFromTableArgs(short[] table, String[] args) {
        short messageId = table[variant];
        return ResourceManager.getFormattedMessage(messageId, args);
    }

    /**
     * Resolves a fixed id with no arguments, without consulting the variant.
     */
    public static synchronized String getMessage(int messageId) {
        return ResourceManager.getFormattedMessage(messageId, null);
    }

    /**
     * Resolves one table under another variant and then puts the stored one back. For
     * styleSlotUpperT with tempVariant 1 it returns the text of id 94 and restores the saved
     * variant. The class lock is held across the swap, so other synchronized readers never see
     * tempVariant.
     */
    public static synchronized String getStringForVariant(short[] table, int tempVariant) {
        int savedVariant = variant;
        variant = tempVariant;
        String result = ResourceManager.getStringFromTableArgs(table, null);
        variant = savedVariant;
        return result;
    }

    // Escapes are processed in readLocalizedString before arguments are substituted, so
    // argument text is kept as given.
    public static synchronized String getFormattedMessage(int messageId, String[] args) {
        // Every text lookup in the class ends up here, and this adds nothing beyond
        // readLocalizedString.
        return ResourceManager.readLocalizedString(messageId, args);
    }

    // The language file starts with a table of unsigned short offsets, one per message id.
    private static synchronized String readLocalizedString(int messageId, String[] args) {
        // Any IOException while opening, seeking or reading turns into the text "Err". A missing
        // language resource gives "NoLang" instead.
        try {
            if (instance == null) {
                instance = new ResourceManager();
            }
            // The file is opened once and reused. Later calls start from the marked position at
            // its beginning.
            if (langStream == null) {
                // A null locale property is treated as "en". A locale such as en_US makes the
                // lookup ask for /lang.en_US.
                String localeName = System.getProperty("microedition.locale");
                if (localeName == null) {
                    localeName = "en";
                }
                InputStream input;
                // When the locale-specific resource is absent, the fixed fallback /lang.xx is
                // tried instead.
                if ((input = ResourceManager.instance.getClass().getResourceAsStream(new StringBuffer().append("/lang.").append(localeName).toString())) == null) {
                    localeName = "en";
                    input = ResourceManager.instance.getClass().getResourceAsStream("/lang.xx");
                }
                if (input != null) {
                    langStream = new DataInputStream(input);
                    // The mark lets reset return to byte 0 after each lookup. With a read limit of
                    // 512, a stream that drops the mark after that many bytes makes reset fail.
                    // The handler below then closes and clears the stream so the next call reopens
                    // it.
                    langStream.mark(512);
                }
                if (langStream == null) {
                    return "NoLang";
                }
            }
            // The seek works like this: for id 5 it skips 10 bytes, landing on that id's two-byte
            // slot in the offset table.
            langStream.skipBytes(messageId << 1);
            int offset;
            // readShort is signed, so offsets past 32767 come back negative. Adding 65536 restores
            // them, so -28672 becomes 36864.
            if ((offset = langStream.readShort()) < 0) {
                offset += 65536;
            }
            // Offsets count from the start of the file, and 2*id + 2 bytes are already consumed.
            // For id 5 and offset 36864 this skips 36852 more bytes.
            langStream.skipBytes(offset - (messageId << 1) - 2);
            // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
            String message = langStream.readUTF();
            try {
                langStream.reset();
            }
            catch (IOException iOException) {
                // Closing and nulling forces the next lookup to reopen the resource from the
                // start. The message already read is still returned.
                langStream.close();
                langStream = null;
            }
            // Turns escaped "\n" and "\\" sequences into real characters. The newline pass runs
            // first, so a backslash, a backslash and an "n" (three characters) turn into a
            // backslash followed by a line break.
            message = ResourceManager.replaceAllWithChar(message, "\\n", '\n');
            message = ResourceManager.replaceAllWithChar(message, "\\\\", '\\');
            // Null args leaves the message as read, placeholders included.
            if (args != null) {
                // A single argument fills every %U only, and %0U stays as it is. An empty array
                // goes to the else branch, where the loop does nothing.
                if (args.length == 1) {
                    message = ResourceManager.replaceAllText(message, "%U", args[0]);
                } else {
                    int index = 0;
                    while (index < args.length) {
                        // The placeholder is built from the index, so index 0 gives %0U and index
                        // 10 gives %10U.
                        String placeholder = new StringBuffer().append("%").append(index).append("U").toString();
                        // Each pass rescans the whole message. Arguments {"a", "b"} turn "%0U to
                        // %1U" into "a to b", and if args[0] itself contains %1U, the next pass
                        // replaces that too.
                        message = ResourceManager.replaceAllText(message, placeholder, args[index]);
                        ++index;
                    }
                }
            }
            return message;
        }
        catch (IOException iOException) {
            return "Err";
        }
    }

    /**
     * Replaces each occurrence of target with one character by rebuilding the string around it. An
     * absent target returns text unchanged.
     */
    private static String replaceAllWithChar(String text, String target, char replacement) {
        // Each search resumes just past the inserted character, so it never joins the following
        // text into a new match. Four backslashes collapse to two.
        int found = text.indexOf(target);
        while (found != -1) {
            text = new StringBuffer().append(text.substring(0, found)).append(replacement).append(text.substring(found + target.length(), text.length())).toString();
            found = text.indexOf(target, found + 1);
        }
        return text;
    }

    /**
     * Builds the default color table afresh on each call. Rows are themes 0 to 11 and columns are
     * the 50 names in defaultColorNames. Rows 4, 6 and 7 are never assigned and stay all 0, so
     * getColor returns 0 for every color under those themes.
     */
    private static int[][] createColorTable() {
        int[][] table = new int[12][50];
        // Rows are written in the same 9, 5, 0, 3, 1, 2, 8, 10 order as the style tables, then row
        // 11.
        table[9][0] = 16777215;
        table[9][1] = 0;
        table[9][2] = 0;
        table[9][3] = 14214891;
        table[9][4] = 13755113;
        table[9][5] = 358849;
        table[9][6] = 16777215;
        table[9][7] = 13750737;
        table[9][8] = 1796243;
        table[9][9] = 10599367;
        table[9][10] = 16777215;
        table[9][11] = 128;
        table[9][12] = 0;
        table[9][13] = 15132390;
        table[9][14] = 11184810;
        table[9][15] = 6723993;
        table[9][16] = 16777215;
        table[9][17] = 16777215;
        table[9][18] = 6723993;
        table[9][19] = 16711680;
        table[9][20] = 16777215;
        table[9][21] = 0;
        table[9][22] = 0;
        table[9][23] = 10855845;
        table[9][24] = 14737632;
        table[9][25] = 9211020;
        table[9][26] = 65280;
        table[9][27] = 0;
        table[9][28] = 0;
        table[9][29] = 0;
        table[9][30] = 0;
        table[9][31] = 255;
        table[9][32] = 2105504;
        table[9][33] = 12572642;
        table[9][34] = 16777215;
        table[9][35] = 12572642;
        table[9][36] = 5541550;
        table[9][37] = 5541550;
        table[9][38] = 0;
        table[9][39] = 16777215;
        table[9][40] = 12698049;
        table[9][41] = 14737632;
        table[9][42] = 0;
        table[9][43] = 2509866;
        table[9][44] = 0;
        table[9][45] = 15201527;
        table[9][46] = 15201527;
        table[9][47] = 13750737;
        table[9][48] = 128;
        table[9][49] = 0;
        // Row 5 holds exactly the same 50 values as row 0 below, so themes 5 and 0 give the same
        // colors unless colors.xml overrides one of them.
        table[5][0] = 16777215;
        table[5][1] = 0;
        table[5][2] = 0;
        table[5][3] = 14737632;
        table[5][4] = 10855845;
        table[5][5] = 9882078;
        table[5][6] = 16777215;
        table[5][7] = 13750737;
        table[5][8] = 11711154;
        table[5][9] = 16777215;
        table[5][10] = 0;
        table[5][11] = 128;
        table[5][12] = 0;
        table[5][13] = 15724527;
        table[5][14] = 11184810;
        table[5][15] = 1586064;
        table[5][16] = 16777215;
        table[5][17] = 16777215;
        table[5][18] = 549031;
        table[5][19] = 16711680;
        table[5][20] = 16777215;
        table[5][21] = 549031;
        table[5][22] = 0;
        table[5][23] = 10855845;
        table[5][24] = 14737632;
        table[5][25] = 9211020;
        table[5][26] = 65280;
        table[5][27] = 0;
        table[5][28] = 0;
        table[5][29] = 0;
        table[5][30] = 3355443;
        table[5][31] = 255;
        table[5][32] = 2105504;
        table[5][33] = 9882078;
        table[5][34] = 549031;
        table[5][35] = 9882078;
        table[5][36] = 549031;
        table[5][37] = 549031;
        table[5][38] = 0;
        table[5][39] = 16777215;
        table[5][40] = 14280179;
        table[5][41] = 14737632;
        table[5][42] = 0;
        table[5][43] = 2509866;
        table[5][44] = 0;
        table[5][45] = 15819813;
        table[5][46] = 16244653;
        table[5][47] = 13750737;
        table[5][48] = 128;
        table[5][49] = 0;
        table[0][0] = 16777215;
        table[0][1] = 0;
        table[0][2] = 0;
        table[0][3] = 14737632;
        table[0][4] = 10855845;
        table[0][5] = 9882078;
        table[0][6] = 16777215;
        table[0][7] = 13750737;
        table[0][8] = 11711154;
        table[0][9] = 16777215;
        table[0][10] = 0;
        table[0][11] = 128;
        table[0][12] = 0;
        table[0][13] = 15724527;
        table[0][14] = 11184810;
        table[0][15] = 1586064;
        table[0][16] = 16777215;
        table[0][17] = 16777215;
        table[0][18] = 549031;
        table[0][19] = 16711680;
        table[0][20] = 16777215;
        table[0][21] = 549031;
        table[0][22] = 0;
        table[0][23] = 10855845;
        table[0][24] = 14737632;
        table[0][25] = 9211020;
        table[0][26] = 65280;
        table[0][27] = 0;
        table[0][28] = 0;
        table[0][29] = 0;
        table[0][30] = 3355443;
        table[0][31] = 255;
        table[0][32] = 2105504;
        table[0][33] = 9882078;
        table[0][34] = 549031;
        table[0][35] = 9882078;
        table[0][36] = 549031;
        table[0][37] = 549031;
        table[0][38] = 0;
        table[0][39] = 16777215;
        table[0][40] = 14280179;
        table[0][41] = 14737632;
        table[0][42] = 0;
        table[0][43] = 2509866;
        table[0][44] = 0;
        table[0][45] = 15819813;
        table[0][46] = 16244653;
        table[0][47] = 13750737;
        table[0][48] = 128;
        table[0][49] = 0;
        table[3][0] = 16777215;
        table[3][1] = 0;
        table[3][2] = 0;
        table[3][3] = 1077150;
        table[3][4] = 16777215;
        table[3][5] = 358849;
        table[3][6] = 16777215;
        table[3][7] = 1077150;
        table[3][8] = 1796243;
        table[3][9] = 10599367;
        table[3][10] = 16777215;
        table[3][11] = 16777215;
        table[3][12] = 0;
        table[3][13] = 15132390;
        table[3][14] = 11184810;
        table[3][15] = 36563;
        table[3][16] = 16777215;
        table[3][17] = 16777215;
        table[3][18] = 36563;
        table[3][19] = 16711680;
        table[3][20] = 16777215;
        table[3][21] = 0;
        table[3][22] = 0;
        table[3][23] = 10855845;
        table[3][24] = 11184810;
        table[3][25] = 9211020;
        table[3][26] = 65280;
        table[3][27] = 0;
        table[3][28] = 0;
        table[3][29] = 0;
        table[3][30] = 6447974;
        table[3][31] = 11710897;
        table[3][32] = 2105504;
        table[3][33] = 12572642;
        table[3][34] = 16777215;
        table[3][35] = 12572642;
        table[3][36] = 5541550;
        table[3][37] = 5541550;
        table[3][38] = 0;
        table[3][39] = 16777215;
        table[3][40] = 12698049;
        table[3][41] = 14737632;
        table[3][42] = 0;
        table[3][43] = 2509866;
        table[3][44] = 0;
        table[3][45] = 1077150;
        table[3][46] = 13684944;
        table[3][47] = 13750737;
        table[3][48] = 128;
        table[3][49] = 0;
        // Row 1 is the only row with a nonzero value in column 2, BCOLOR_EMAIL_COMMANDS, and the
        // only one with 0 in column 16.
        table[1][0] = 16777215;
        table[1][1] = 0;
        table[1][2] = 16777215;
        table[1][3] = 14214891;
        table[1][4] = 13755113;
        table[1][5] = 11329000;
        table[1][6] = 16777215;
        table[1][7] = 13750737;
        table[1][8] = 11711154;
        table[1][9] = 16777215;
        table[1][10] = 0;
        table[1][11] = 128;
        table[1][12] = 0;
        table[1][13] = 14674679;
        table[1][14] = 11184810;
        table[1][15] = 11329000;
        table[1][16] = 0;
        table[1][17] = 16777215;
        table[1][18] = 11329000;
        table[1][19] = 16711680;
        table[1][20] = 16777215;
        table[1][21] = 0;
        table[1][22] = 0;
        table[1][23] = 10855845;
        table[1][24] = 14737632;
        table[1][25] = 9211020;
        table[1][26] = 65280;
        table[1][27] = 0;
        table[1][28] = 0;
        table[1][29] = 0;
        table[1][30] = 0;
        table[1][31] = 255;
        table[1][32] = 2105504;
        table[1][33] = 11329000;
        table[1][34] = 16777215;
        table[1][35] = 11329000;
        table[1][36] = 4895164;
        table[1][37] = 4895164;
        table[1][38] = 0;
        table[1][39] = 14980;
        table[1][40] = 31677;
        table[1][41] = 14737632;
        table[1][42] = 0;
        table[1][43] = 2509866;
        table[1][44] = 0;
        table[1][45] = 15201527;
        table[1][46] = 15201527;
        table[1][47] = 13750737;
        table[1][48] = 128;
        table[1][49] = 0;
        table[2][0] = 16777215;
        table[2][1] = 0;
        table[2][2] = 0;
        table[2][3] = 14737632;
        table[2][4] = 10855845;
        table[2][5] = 16771975;
        table[2][6] = 0;
        table[2][7] = 13750737;
        table[2][8] = 6776679;
        table[2][9] = 11447982;
        table[2][10] = 16777215;
        table[2][11] = 128;
        table[2][12] = 0;
        table[2][13] = 15132390;
        table[2][14] = 11184810;
        table[2][15] = 7810702;
        table[2][16] = 16777215;
        table[2][17] = 16777215;
        table[2][18] = 7810702;
        table[2][19] = 16711680;
        table[2][20] = 16777215;
        table[2][21] = 0;
        table[2][22] = 0;
        table[2][23] = 10855845;
        table[2][24] = 14737632;
        table[2][25] = 9211020;
        table[2][26] = 65280;
        table[2][27] = 0;
        table[2][28] = 0;
        table[2][29] = 0;
        table[2][30] = 3355443;
        table[2][31] = 255;
        table[2][32] = 2105504;
        table[2][33] = 16771975;
        table[2][34] = 16777215;
        table[2][35] = 16771975;
        table[2][36] = 16427337;
        table[2][37] = 16427337;
        table[2][38] = 0;
        table[2][39] = 16777215;
        table[2][40] = 12830149;
        table[2][41] = 14737632;
        table[2][42] = 0;
        table[2][43] = 2509866;
        table[2][44] = 0;
        table[2][45] = 12953289;
        table[2][46] = 13816530;
        table[2][47] = 13750737;
        table[2][48] = 128;
        table[2][49] = 0;
        // Rows 8 and 10 match in every column except 35, BCOLOR_EMAIL_SELECTION_HIGHLIGHT, where
        // row 8 has 12968185 and row 10 has 554427.
        table[8][0] = 16777215;
        table[8][1] = 0;
        table[8][2] = 0;
        table[8][3] = 14214891;
        table[8][4] = 13755113;
        table[8][5] = 11329000;
        table[8][6] = 16777215;
        table[8][7] = 13750737;
        table[8][8] = 11447982;
        table[8][9] = 16777215;
        table[8][10] = 0;
        table[8][11] = 128;
        table[8][12] = 0;
        table[8][13] = 15132390;
        table[8][14] = 11184810;
        table[8][15] = 554427;
        table[8][16] = 16777215;
        table[8][17] = 16777215;
        table[8][18] = 554427;
        table[8][19] = 16711680;
        table[8][20] = 16777215;
        table[8][21] = 554427;
        table[8][22] = 0;
        table[8][23] = 10855845;
        table[8][24] = 14737632;
        table[8][25] = 9211020;
        table[8][26] = 65280;
        table[8][27] = 0;
        table[8][28] = 0;
        table[8][29] = 0;
        table[8][30] = 0;
        table[8][31] = 255;
        table[8][32] = 2105504;
        table[8][33] = 12968185;
        table[8][34] = 16777215;
        table[8][35] = 12968185;
        table[8][36] = 554427;
        table[8][37] = 554427;
        table[8][38] = 0;
        table[8][39] = 16777215;
        table[8][40] = 12698049;
        table[8][41] = 14737632;
        table[8][42] = 0;
        table[8][43] = 2509866;
        table[8][44] = 0;
        table[8][45] = 15201527;
        table[8][46] = 15201527;
        table[8][47] = 13750737;
        table[8][48] = 128;
        table[8][49] = 0;
        table[10][0] = 16777215;
        table[10][1] = 0;
        table[10][2] = 0;
        table[10][3] = 14214891;
        table[10][4] = 13755113;
        table[10][5] = 11329000;
        table[10][6] = 16777215;
        table[10][7] = 13750737;
        table[10][8] = 11447982;
        table[10][9] = 16777215;
        table[10][10] = 0;
        table[10][11] = 128;
        table[10][12] = 0;
        table[10][13] = 15132390;
        table[10][14] = 11184810;
        table[10][15] = 554427;
        table[10][16] = 16777215;
        table[10][17] = 16777215;
        table[10][18] = 554427;
        table[10][19] = 16711680;
        table[10][20] = 16777215;
        table[10][21] = 554427;
        table[10][22] = 0;
        table[10][23] = 10855845;
        table[10][24] = 14737632;
        table[10][25] = 9211020;
        table[10][26] = 65280;
        table[10][27] = 0;
        table[10][28] = 0;
        table[10][29] = 0;
        table[10][30] = 0;
        table[10][31] = 255;
        table[10][32] = 2105504;
        table[10][33] = 12968185;
        table[10][34] = 16777215;
        table[10][35] = 554427;
        table[10][36] = 554427;
        table[10][37] = 554427;
        table[10][38] = 0;
        table[10][39] = 16777215;
        table[10][40] = 12698049;
        table[10][41] = 14737632;
        table[10][42] = 0;
        table[10][43] = 2509866;
        table[10][44] = 0;
        table[10][45] = 15201527;
        table[10][46] = 15201527;
        table[10][47] = 13750737;
        table[10][48] = 128;
        table[10][49] = 0;
        // Row 11 is the row currentTheme starts on and the one negative themes map to.
        table[11][0] = 16777215;
        table[11][1] = 0;
        table[11][2] = 0;
        table[11][3] = 1077150;
        table[11][4] = 16777215;
        table[11][5] = 12111057;
        table[11][6] = 16777215;
        table[11][7] = 14737632;
        table[11][8] = 11711154;
        table[11][9] = 16777215;
        table[11][10] = 0;
        table[11][11] = 128;
        table[11][12] = 0;
        table[11][13] = 16777215;
        table[11][14] = 11184810;
        table[11][15] = 10855845;
        table[11][16] = 16777215;
        table[11][17] = 16777215;
        table[11][18] = 0;
        table[11][19] = 2105599;
        table[11][20] = 16777215;
        table[11][21] = 0;
        table[11][22] = 0;
        table[11][23] = 0;
        table[11][24] = 11184810;
        table[11][25] = 9211020;
        table[11][26] = 65280;
        table[11][27] = 0;
        table[11][28] = 0;
        table[11][29] = 0;
        table[11][30] = 1077150;
        table[11][31] = 255;
        table[11][32] = 2105504;
        table[11][33] = 358849;
        table[11][34] = 11710897;
        table[11][35] = 219534;
        table[11][36] = 5541550;
        table[11][37] = 5541550;
        table[11][38] = 16777215;
        table[11][39] = 16777215;
        table[11][40] = 14540253;
        table[11][41] = 14737632;
        table[11][42] = 0;
        table[11][43] = 2509866;
        table[11][44] = 0;
        table[11][45] = 0;
        table[11][46] = 16777215;
        table[11][47] = 14737632;
        table[11][48] = 128;
        table[11][49] = 0;
        return table;
    }

    /**
     * Re-runs applyTheme with the stored theme. That value is never negative, because applyTheme
     * stores 11 in that case.
     */
    public static void reloadTheme() {
        ResourceManager.applyTheme(currentTheme);
    }

    /**
     * currentTheme is set before ItemScreen.initColors is called, so any getColor call made during
     * it reads the new row.
     */
    public static void applyTheme(int theme) {
        currentTheme = theme;
        // A negative theme is stored as 11, but the branch tests below still use the original
        // negative value.
        if (theme < 0) {
            currentTheme = 11;
        }
        ItemScreen.initColors();
        // Every path through these branches ends in the same initSoftkeyBarAlt(true) call. Themes
        // 3, 8 and 10 reach the final call directly.
        if (theme != 3 && theme != 8 && theme != 10) {
            if (theme == 9) {
                ItemScreen.initSoftkeyBarAlt(true);
                return;
            }
            if (theme != 7) {
                if (theme != 2) {
                	ItemScreen.initSoftkeyBarAlt(true);
                    return;
                }
            }
        }
        ItemScreen.initSoftkeyBarAlt(true);
    }

    /**
     * Builds the table on first use. colorIndex must be 0 to 49 and currentTheme 0 to 11, or the
     * array access throws. With the start theme 11, getColor(12) returns 0.
     */
    public static int getColor(int colorIndex) {
        if (colorCache == null) {
            colorCache = ResourceManager.createColorTable();
        }
        int color = colorCache[currentTheme][colorIndex];
        return color;
    }

    /**
     * Reads name-value pairs from a colors.xml resource and writes them into the colorCache row
     * for that theme. Later getColor calls under that theme see the overridden values.
     */
    public static void loadColorOverrides(int theme) {
        int themeIndex = theme;
        if (themeIndex < 0) {
            themeIndex = 11;
        }
        // The folder comes from AccountManager.providerNameKeys at the theme's index. An
        // out-of-range index or an empty key leaves it empty, giving /email/data/colors.xml. A key
        // k gives /email/data/k/colors.xml.
        String folder = "";
        if (themeIndex > -1 && themeIndex < AccountManager.providerNameKeys.length) {
            folder = AccountManager.providerNameKeys[themeIndex];
        }
        if (folder.length() > 0) {
            folder = new StringBuffer().append(folder).append("/").toString();
        }
        String path = new StringBuffer().append("/email/data/").append(folder).append("colors.xml").toString();
        byte[] data = null;
        // With no ResourceCache instance, or with missing or empty data, nothing changes.
        ResourceCache resourceCache = ResourceCache.instance;
        if (resourceCache != null) {
            data = resourceCache.loadBytes(path);
        }
        if (data != null && data.length > 0) {
            Hashtable hashtable;
            // The bytes are decoded with the platform default charset.
            String xml = new String(data);
            // parseDataSetValues yields a Hashtable whose keys and values are used as Strings. The
            // keys are matched against the BCOLOR_ names.
            Enumeration enumeration = (hashtable = DownloadStore.parseDataSetValues(xml)).keys();
            while (enumeration.hasMoreElements()) {
                String name = (String)enumeration.nextElement();
                String value = (String)hashtable.get(name);
                // The name map is built once here and kept for later calls.
                if (colorIndexByName == null) {
                    buildColorIndex();
                }
                Integer boxedIndex;
                // An unknown name gives -1, so the array write below throws and the catch skips
                // that entry. The writes also need colorCache to exist already, so getColor must
                // have run once first; otherwise each write fails the same way and no override is
                // kept.
                int colorIndex = (boxedIndex = (Integer)colorIndexByName.get(name)) == null ? -1 : boxedIndex.intValue();
                try {
                    // Values starting with "0x" or "0X" are parsed as hexadecimal and all others
                    // as decimal, so "0xFFFFFF" and "16777215" store the same value. A value
                    // shorter than two characters is parsed as decimal. Any value that does not
                    // fit a signed int, such as "0xFFFFFFFF", is skipped.
                    if (value.toLowerCase().startsWith("0x")) {
                        value = value.substring(2);
                        colorCache[themeIndex][colorIndex] = Integer.parseInt(value, 16);
                        // continue skips the decimal parse below once the hex value is stored.
                        continue;
                    }
                    colorCache[themeIndex][colorIndex] = Integer.parseInt(value);
                }
                catch (Exception exception) {}
            }
        }
    }

    /**
     * Fills colorIndexByName from defaultColorNames. All 50 names differ, so the map ends with 50
     * entries mapping each name to its column.
     */
    private static void buildColorIndex() {
        colorIndexByName = new Hashtable();
        int index = 0;
        while (index < defaultColorNames.length) {
            colorIndexByName.put(defaultColorNames[index][0], defaultColorNames[index][1]);
            ++index;
        }
    }

}
