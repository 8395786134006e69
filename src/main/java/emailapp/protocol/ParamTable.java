/*
 * Stores request parameters in typed arrays that share one numeric index space: setParam routes an
 * index by range to a boolean, int or string slot. For some string slots, setParam takes an int
 * that picks an entry from a static name table. The constructor seeds every slot with a default,
 * and indexOf maps a name back to its position in such a table. The public name and code tables
 * are constants for the rest of the protocol package.
 */
package emailapp.protocol;

import emailapp.cache.ResourceManager;
import emailapp.util.EmailUtils;

public final class ParamTable {

    /**
     * Scans linearly and returns the first position whose element equals value, cast to short; for
     * example indexOf(SETTING_MODE_NAMES, "custom") gives 2. It returns -1 when EmailUtils.isEmpty
     * reports value as empty or when nothing matches.
     */
    public static short indexOf(String[] array, String value) {
        if (EmailUtils.isEmpty(value)) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Written by setParam indexes 0 to 2.
     */
    private boolean[] taskFlags;

    /**
     * Written by indexes 3 to 11, so index 5 lands in slot 2.
     */
    private boolean[] encodingFlags;

    /**
     * Written by indexes 100 to 108.
     */
    private boolean[] returnTypeFlags;

    /**
     * Written by indexes 109 and 110; -1 marks an unset value.
     */
    public int[] accountIntParams;

    /**
     * Slot 0 holds a MATCH_TYPE_NAMES entry set through index 200, and slot 1 holds a
     * SELECT_PAGE_TYPE_NAMES entry set through index 201.
     */
    public String[] selectedValues;

    /**
     * Written by index 202; intParams1 and intParams2 below take 203 and 204.
     */
    private String[] stringParams;

    private int[] intParams1;

    private int[] intParams2;

    /**
     * Written by indexes 205 to 213, so index 206 sets slot 1.
     */
    private boolean[] boolParams;

    /**
     * Has only slot 0, which index 300 writes with an int that selects a MESSAGE_BOOL_PARAM_NAMES
     * entry.
     */
    public String[] settingValues;

    /**
     * setParam never writes modeValues or answerValues, so they keep their constructor defaults
     * unless changed directly.
     */
    public String[] modeValues;

    public String[] answerValues;

    /**
     * Sets slot 0 of each boolean group to true and the rest to false, every int slot to -1, and
     * each string slot to the first entry of its name table. The static tables are initialized
     * when the class loads, before any constructor runs, so reading them here works even though
     * they are declared further down.
     */
    public ParamTable() {
        taskFlags = new boolean[3];
        taskFlags[0] = true;
        taskFlags[1] = false;
        taskFlags[2] = false;
        encodingFlags = new boolean[9];
        encodingFlags[0] = true;
        encodingFlags[1] = false;
        encodingFlags[2] = false;
        encodingFlags[3] = false;
        encodingFlags[4] = false;
        encodingFlags[5] = false;
        encodingFlags[6] = false;
        encodingFlags[7] = false;
        encodingFlags[8] = false;
        returnTypeFlags = new boolean[9];
        returnTypeFlags[0] = true;
        returnTypeFlags[1] = false;
        returnTypeFlags[2] = false;
        returnTypeFlags[3] = false;
        returnTypeFlags[4] = false;
        returnTypeFlags[5] = false;
        returnTypeFlags[6] = false;
        returnTypeFlags[7] = false;
        returnTypeFlags[8] = false;
        accountIntParams = new int[2];
        accountIntParams[0] = -1;
        accountIntParams[1] = -1;
        selectedValues = new String[2];
        selectedValues[0] = MATCH_TYPE_NAMES[0];
        selectedValues[1] = SELECT_PAGE_TYPE_NAMES[0];
        stringParams = new String[] { "" };
        intParams1 = new int[] { -1 };
        intParams2 = new int[] { -1 };
        boolParams = new boolean[9];
        boolParams[0] = true;
        boolParams[1] = false;
        boolParams[2] = false;
        boolParams[3] = false;
        boolParams[4] = false;
        boolParams[5] = false;
        boolParams[6] = false;
        boolParams[7] = false;
        boolParams[8] = false;
        settingValues = new String[] { MESSAGE_BOOL_PARAM_NAMES[0] };
        modeValues = new String[] { SETTING_MODE_NAMES[0] };
        answerValues = new String[] { MESSAGE_ANSWER_STATUS_SET[0] };
    }

    // The index range selects the target array; out-of-range writes are ignored
    public final void setParam(short index, boolean boolValue, int intValue,
            String stringValue) {
        // Negative indexes are dropped before any routing.
        if (index < 0) {
            return;
        }
        // A slot past an array's end, or an intValue outside a name table, throws inside this
        // block and is absorbed by the empty catch; for example index 111 maps past the two
        // account slots and changes nothing.
        try {
            if (index < 100) {
                if (index < 3) {
                    taskFlags[index] = boolValue;
                    return;
                }
                // Indexes 12 to 99 match no branch and fall through without a write.
                if (index < 12) {
                    encodingFlags[index - 3] = boolValue;
                    return;
                }
            } else if (index < 200) {
                if (index < 109) {
                    returnTypeFlags[index - 100] = boolValue;
                    return;
                }
                // This test always holds at this point, so indexes 109 to 199 all route here, but
                // only 109 and 110 fit the array.
                if (index < 200) {
                    accountIntParams[index - 109] = intValue;
                    return;
                }
            } else if (index < 300) {
                if (index < 202) {
                    if (index == 200) {
                        // intValue picks the name: 0 stores "absolute" and 1 stores "relative".
                        selectedValues[index - 200] = MATCH_TYPE_NAMES[intValue];
                        return;
                    }
                    if (index == 201) {
                        selectedValues[index - 200] = SELECT_PAGE_TYPE_NAMES[intValue];
                        return;
                    }
                } else {
                    if (index < 203) {
                        stringParams[index - 202] = stringValue;
                        return;
                    }
                    if (index < 205) {
                        if (index < 204) {
                            intParams1[index - 203] = intValue;
                            return;
                        }
                        intParams2[index - 204] = intValue;
                        return;
                    }
                    // Indexes 214 to 299 fall through unchanged.
                    if (index < 214) {
                        boolParams[index - 205] = boolValue;
                        return;
                    }
                }
            } else if (index < 302) {
                // Reached for 300 and 301; indexes from 302 upward match no branch.
                settingValues[index - 300] = MESSAGE_BOOL_PARAM_NAMES[intValue];
            }
        } catch (Exception e) {
        }
    }

    public final ParamItem createParam(short index, String value, short type) {
        // The index becomes the item's id and type becomes its kind.
        return new ParamItem(this, index, value, type);
    }

    /**
     * Private source table; positions 3 to 6 reach other code only through
     * MESSAGE_OPERATION_NAMES.
     */
    private static String TASK_TYPE_NAMES[] = { "all", "type", "function",
            "read", "write", "delete", "rename", "unread", "total" };

    private static String MATCH_TYPE_NAMES[] = { "absolute", "relative" };

    private static String SELECT_PAGE_TYPE_NAMES[] = { "next", "previous" };

    public static final String MESSAGE_FUNCTION_NAMES[] = { "system", "user" };

    public static final String MESSAGE_FOLDER_NAMES[] = { "inbox", "outbox",
            "spam", "sent", "draft", "trash", "saved", "other" };

    /**
     * Static initializers run in textual order, so TASK_TYPE_NAMES must stay declared above this
     * line; the result is read, write, delete, rename.
     */
    public static final String MESSAGE_OPERATION_NAMES[] = { TASK_TYPE_NAMES[3],
            TASK_TYPE_NAMES[4], TASK_TYPE_NAMES[5], TASK_TYPE_NAMES[6] };

    /**
     * Parallel by position to MESSAGE_OPERATION_NAMES, where only write is true.
     */
    public static final boolean MESSAGE_OPERATION_SHARED[] = { false, true,
            false, false };

    public static final String MESSAGE_BOOL_PARAM_NAMES[] = { "term",
            "notification", "devid", "user", "bodypreloadmax", "bodypreloadtype",
            "caching", "maxSizeKb", "maxFileSizeKb", "maxCount",
            "uploadAttachment" };

    public static final String SETTING_MODE_NAMES[] = { "all", "off", "custom" };

    public static final String MESSAGE_STATUS_NAMES[] = { "status" };

    public static final String MESSAGE_ANSWER_STATUS_SET[] = { "accepted" };

    public static final String MESSAGE_ANSWER_STATUS_NAMES[] = { "answer" };

    public static final String SETTING_SCALE_NAMES[] = { "none", "ssl", "tls" };

    public static final String SETTING_AUTHENTICATION_NAMES[] = { "none",
            "plain", "login" };

    public static final String SETTING_SCOPE_NAMES[] = { "pop3", "imap" };

    /**
     * Holds 16 codes, the same count as MESSAGE_ERROR_POSITIONS, so one index is valid in both
     * arrays.
     */
    public static final short MESSAGE_ERROR_CODES[] = { 400, 401, 403, 405, 406,
            407, 500, 501, 502, 503, 504, 505, 205, 922, 923, 974 };

    /**
     * Entries mix Short values with ResourceManager.styleSlotM, so a reader must check each
     * element's type before using it.
     */
    public static final Object MESSAGE_ERROR_POSITIONS[] = { new Short((short) 228),
            ResourceManager.styleSlotM, new Short((short) 236),
            new Short((short) 500), new Short((short) 230),
            ResourceManager.styleSlotM, new Short((short) 235),
            new Short((short) 231), new Short((short) 241),
            new Short((short) 241), new Short((short) 241),
            new Short((short) 227), new Short((short) 500),
            new Short((short) 240), new Short((short) 239),
            new Short((short) 238) };

}
