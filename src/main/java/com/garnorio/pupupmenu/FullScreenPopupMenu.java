/*
 * Shows a two-window full-screen menu: a match-parent background window and a focusable bottom
 * window holding a list filled from the given MenuAdapter. onKeycodeMenuPressed toggles both
 * windows, while taps on the background, item clicks and the home-key broadcast all go through
 * onHomePressed, which dismisses both. Whenever the menu window is dismissed, its dismiss listener
 * also removes the background, so the two never stay apart. startHomeWatcher and stopHomeWatcher
 * must be called as a pair on the same context, because stop unregisters the receiver that start
 * created.
 */
package com.garnorio.pupupmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garnorio.popupmenu.R;
import com.velvifen.android.utils.MenuAdapter;

/**
 * 全屏弹出菜单：变暗的背景加底部的选项列表。菜单键切换显示，Home 键、点背景或选中一项后关闭。
 */
public class FullScreenPopupMenu implements PopupMenuListener {

	private Context context;
	private View anchor;
	/**
	 * bg is the dimming layer under menu; both windows are built once in the constructor and
	 * reused for every show.
	 */
	private PopupWindow bg, menu;
	private BroadcastReceiver homeWatcher;

	public FullScreenPopupMenu(Context context, final AdapterView.OnItemClickListener listener,
			MenuAdapter adapter, View anchor) {
		this.context = context;
		this.anchor = anchor;
		LayoutInflater inflater = LayoutInflater.from(context);

		View bgView = inflater.inflate(R.layout.defaultpopupmenubg, null);
		bgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the dim area closes the whole menu, the same way the home key does.
				onHomePressed();
			}
		});
		bg = new PopupWindow(bgView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bg.setAnimationStyle(R.style.default_popup_menu_bg_style);

		View menuView = inflater.inflate(R.layout.popupmenu, null);
		ListView list = (ListView) menuView.findViewById(R.id.menuList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu is closed before the caller's listener runs, so the listener always
				// sees the popup already dismissed.
				onHomePressed();
				listener.onItemClick(parent, view, position, id);
			}
		});
		// 可获得焦点并设置背景，返回键即可关闭
		menu = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// The drawable is transparent so that only the bg window supplies the dimming behind the
		// list.
		menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menu.setAnimationStyle(R.style.default_popup_menu_style);
		menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// A back key or outside touch dismisses only menu, so this call is what removes
				// the background in those cases.
				bg.dismiss();
			}
		});
	}

	/**
	 * 显示菜单，已显示时关闭
	 */
	@Override
	public void onKeycodeMenuPressed() {
		if (menu.isShowing()) {
			onHomePressed();
		} else {
			// bg is shown first so that menu, added afterwards, sits on top of it.
			bg.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
			menu.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onHomePressed() {
		// Called whatever the current state; menu's dismiss listener already dismisses bg, and the
		// second call covers the case where menu was not showing.
		menu.dismiss();
		bg.dismiss();
	}

	/**
	 * 监听 Home 键（系统对话框关闭广播，reason 为 homekey）
	 */
	public void startHomeWatcher() {
		homeWatcher = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Comparing against the literal first means a missing reason extra (null) is
				// simply ignored.
				if ("homekey".equals(intent.getStringExtra("reason")))
					onHomePressed();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// targetSdk 34 起动态注册必须声明是否导出
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(homeWatcher, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(homeWatcher, filter);
	}

	public void stopHomeWatcher() {
		// Must follow startHomeWatcher on the same context; homeWatcher is the receiver that
		// method registered.
		context.unregisterReceiver(homeWatcher);
	}
}
