/*
 * Holds one mutable global, the score wall's current group position, starting at 0.
 */
package cn.melvono.vip.feng.ui.scorewall.utils;

public class DevSignConstant {

	/** 积分墙当前分组的位置 */
	public static int GROUP_POSITION = 0;
}
