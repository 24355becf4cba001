/*
 * Direction of one touch, decided by the sign of its summed vertical movement.
 */
package com.velvifen.android.view;

/**
 * 一次触摸结束时的滑动方向：UP 手指上滑（内容向下翻），DOWN 手指下滑，STOP 未移动
 */
public enum ScrollState {
	STOP, UP, DOWN
}
