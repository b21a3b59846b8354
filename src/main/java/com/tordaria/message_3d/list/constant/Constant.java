package com.tordaria.message_3d.list.constant;

/**
 * Flags shared by the screens. RESUME_OPTOTION makes the inbox rebuild its list on its next start;
 * BACK_ACTION records whether the emoji panel is open.
 */
public class Constant {
	public static boolean RESUME_OPTOTION = false;
	public static boolean BACK_ACTION = false;
}
