/*
 * Shared constants: the game page address loaded by MainActivity and preference key names.
 */
package com.norviria.snul.common;

public class Constant {
    public static final String TMCQ_H5_URL = "https://cdn.h5game.example/game/index.html"; //H5游戏地址

    public static final String SP_NAME = "userInfo";
    public static final String SP_NAME_FBID = "FbId";
    public static final String SP_NAME_GUESTID = "GuestId";
}
