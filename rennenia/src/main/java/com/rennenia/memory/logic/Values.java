package com.rennenia.memory.logic;

/**
 * List of used string values
 *
 * @FIRST_NAME
 * @SECOND_NAME
 * @CHEAT_MODE_TRIGGER
 * @RESULT
 * @MARKET_REQUEST
 */
public interface Values {

    public String FIRST_NAME = "FIRST_NAME";
    public String SECOND_NAME = "SECOND_NAME";
    /**
     * Unlike the other keys this string is lowercase, so match it exactly.
     */
    public String CHEAT_MODE_TRIGGER = "cheat_mode";
    public String RESULT = "RESULT";
    public int MARKET_REQUEST = 12345;

}
