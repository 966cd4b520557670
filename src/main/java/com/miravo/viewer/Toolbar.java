package com.miravo.viewer;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

/**
 * Overlay toolbar with keyboard, menu and up to nine monitor buttons, added into the activity's
 * main view.
 */
public class Toolbar implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private static final int MAX_MONITORS = 9;
	private ViewGroup mMainView;
	private ViewGroup mToolbarView;
	private Handler mHandler;

	boolean mCadEnabled;

	private ImageButton mMonitorButtons[];
	private int mMonitorCount = 1;
	private int mActiveMonitor;

	//
	// creation and initialization
	//
	public Toolbar() {
		// Bound to the constructing thread's looper; runnables posted from other threads run
		// there.
		mHandler = new Handler();
		LayoutInflater inflater = MainActivity.getActivity().getLayoutInflater();
		mMainView = MainActivity.getActivity().mainView();
		// A non-null root attaches the inflated toolbar to the main view.
		inflater.inflate(R.layout.view_toolbar, mMainView);

		mToolbarView = mMainView.findViewById(R.id.toolbarLayout);

		// initialize the fixed set of button views; caller can assign their icons after
		mMonitorButtons = new ImageButton[MAX_MONITORS];

		// Children after the first two are monitor buttons. More than MAX_MONITORS of them would
		// overrun the array.
		for (int i = 2; i < mToolbarView.getChildCount(); i++) {
			mMonitorButtons[i - 2] = (ImageButton) mToolbarView.getChildAt(i);
		}
	}

	public void showInMainView() {

		ImageButton btnKeyBoard = mToolbarView.findViewById(R.id.keyboardButton);
		btnKeyBoard.setOnClickListener(this);
		ImageButton btnMenu = mToolbarView.findViewById(R.id.menuButton);
		btnMenu.setOnClickListener(this);

		for (int i = 2; i < mToolbarView.getChildCount(); i++) {
			mMonitorButtons[i - 2].setOnClickListener(this);
		}

		mToolbarView.setVisibility(View.VISIBLE);
	}

	public void bringToFront() {
		// maintain frontness as views are added
		mMainView.bringChildToFront(mToolbarView);
	}

	public void hide() {
		mToolbarView.setVisibility(View.GONE);
	}

	public void enableButtons(final RdpSession.ProtocolCaps protoCaps) {
		// caps are only applied when received off the Activity UI thread, by posting to it
		boolean run_on_uithread = (Looper.getMainLooper().getThread() != Thread.currentThread());

		class ApplyCaps implements Runnable {
			public void run() {
				// Send CAD is offered only for non-Mac hosts whose input flags have bit 0 set.
				if (!MainActivity.sScreenFragment.macHost() && ((protoCaps.mInputFlags & 1L) != 0)) {
					mCadEnabled = true;
				} else {
					mCadEnabled = false;
				}
			}
		}
		if (run_on_uithread) {
			mHandler.post(new ApplyCaps());
		}
	}

	public void updateMonitors(RdpSession session) {
		// Reads from offset 9: the secondary count byte, the active index byte, then 13 bytes per
		// entry: a uint handle, one byte and four ushorts. Two entries end at offset 37.
		session.setNextReadDataOffset(9);
		final short secondaryCount = session.getNextDataUbyte();
		final short activeIndex = session.getNextDataUbyte();
		final long secondaryHandles[] = new long [secondaryCount];

		if (secondaryCount > 0) {
			for (int i = 0; i < secondaryCount; i++ ) {
				secondaryHandles[i] = session.getNextDataUint();
				session.getNextDataUbyte();
				session.getNextDataUshort();
				session.getNextDataUshort();
				session.getNextDataUshort();
				session.getNextDataUshort();
			}
		}

		boolean run_on_uithread = (Looper.getMainLooper().getThread() != Thread.currentThread());
		class LoadMonitors implements Runnable {
			public void run() {
				updateMonitorsMainThread(secondaryHandles, activeIndex);
			}
		}
		// The update is applied only when it arrives off the UI thread.
		if (run_on_uithread) {
			mHandler.post(new LoadMonitors());
		}
	}

	private void updateMonitorsMainThread(long monitorHandles[], short activeIndex) {
		if ((mMonitorCount == 1) && (monitorHandles.length == 0)) {
			// bypass button setup (icons) on initial sysmsg packet, as there will only be a primary monitor
			return;
		}
		// Two handles give a count of 3.
		mMonitorCount = monitorHandles.length + 1; // primary plus n secondaries
		mActiveMonitor = activeIndex;

		for (int i = 0; i < MAX_MONITORS; i++) {
			ImageButton mb = mMonitorButtons[i];
			// Buttons 0 to length are shown: button 0 is the primary, button i holds handle i-1.
			// Handles past the eighth get no button.
			if (monitorHandles.length > 0 && i <= monitorHandles.length) {
				// Drawables are numbered from 1; the active monitor uses the sel variant.
				String fmt = (i == mActiveMonitor) ? "toolbar_sel%d" : "toolbar_mon%d";
				String name = String.format(fmt, i + 1);
				Resources res = MainActivity.getActivity().getResources();
				int drawId = res.getIdentifier(name, "drawable", MainActivity.getActivity().getPackageName());
				mb.setImageResource(drawId);

				// Tag holds handle for use in monitor switch activity
				if (i == 0) {
					// Stored as a boxed Long so the (long) cast in onSwitchMonitor works for the
					// primary too.
					mb.setTag((long)0);
				} else {
					mb.setTag(monitorHandles[i - 1]);
				}
				mb.setVisibility(View.VISIBLE);
			} else {
				mb.setVisibility(View.GONE);
			}
		}
	}

	//
	// toolbar buttons
	//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.keyboardButton:
				onShowKeyboard(v);
				break;

			case R.id.menuButton:
				onShowMenu(v);
				break;

			case R.id.mon1Button:
			case R.id.mon2Button:
			case R.id.mon3Button:
			case R.id.mon4Button:
			case R.id.mon5Button:
			case R.id.mon6Button:
			case R.id.mon7Button:
			case R.id.mon8Button:
			case R.id.mon9Button:
				onSwitchMonitor(v);
				break;
		}
	}

	private void onShowKeyboard(View v) {
		MainActivity.sScreenFragment.inputCursor().toggleKeyboard();
	}

	private void onShowMenu(View v) {
		PopupMenu popup = new PopupMenu(MainActivity.getActivity(), v);

		Menu menu = popup.getMenu();
		if (mCadEnabled) {
			// The CAD item is added only when mCadEnabled is set.
			menu.add(Menu.NONE, R.id.cadItem, Menu.NONE, "Send CAD");
		}
		menu.add(Menu.NONE, R.id.endItem, Menu.NONE, "End Session");

		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.cadItem:
				MainActivity.sScreenFragment.onCtlAltDel();
				return true;

			case R.id.endItem:
				MainActivity.sScreenFragment.onEndSession();
				return true;
		}
		return false;
	}

	private void onSwitchMonitor(View v) {
		// ignore a click on the already active monitor, otherwise get the monitor handle from the tag
		ImageButton mb = (ImageButton) v;
		for (int i = 0; i < MAX_MONITORS; i++) {
			if (mb == mMonitorButtons[i]) {
				if (i == mActiveMonitor) {
					return;
				} else {
					break;
				}
			}
		}
		long handle = (long)mb.getTag();

		// send handle to host via screen command packet
		byte [] data = new byte[11];
		// 11-byte screen command: value 3 at offset 0 and the handle as a uint at offset 3. The
		// other bytes stay zero. It is sent as type 1 on channel 1.
		RdpSession.setNextDataUbyte((short) RdpPacket.ScreenType.SWITCH_DISPLAY, data, 0);
		RdpSession.setNextDataUint(handle, data, 3);
		MainActivity.sScreenFragment.sendRdpPacket(data, data.length, RdpPacket.DataType.SCREEN, false, 1);
	}
}
