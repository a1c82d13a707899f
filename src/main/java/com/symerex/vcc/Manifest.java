/*
 * Declares the name of the messages permission group as a string constant.
 */
package com.symerex.vcc;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
	public static final class permission_group {
		public static final String MESSAGES="android.permission-group.MESSAGES";
	};
}
