/*
 * Draws the remote host's cursor and turns local mouse, soft keyboard and on-screen key presses
 * into RDP input packets, all from one hidden 1x1 focusable view. recvCursorPacket sends each
 * cursor packet to an image, position or cached handler. These update the shared cursor state
 * (bitmap, size, hotspot, draw position) and repaint the old and new areas through
 * invalidateCursor. drawCursor then scales that state to the ScreenView's pixel size. IME text and
 * key events pass through handleText or handleEvent to sendAsciiCode or sendWinVkCode, and
 * sendAnyModifiers releases latched on-screen modifiers after each key. No packet is sent unless
 * inControl() holds.
 */
package com.miravo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

public class InputCursor extends View implements View.OnClickListener {

	/**
	 * Codes that callers pass to sendMouseClick; MOVED has no case there, so it falls to the
	 * default branch and nothing is sent.
	 */
	public class MouseType {
		public static final int LEFT_DOWN = 1;
		public static final int LEFT_UP = 2;
		public static final int RIGHT_DOWN = 3;
		public static final int RIGHT_UP = 4;
		public static final int MIDDLE_DOWN = 5;
		public static final int MIDDLE_UP = 6;
		public static final int MOVED = 7;
		public static final int WHEEL = 8;
	}

	static {
		// Loaded in the static initializer so the native newCursor method is bound before any
		// instance can call it.
		System.loadLibrary("miravo-jni");
	}
	
	/**
	 * Cache slots are indexed 0 to 15; image packets with a larger index are not cached, and
	 * cached packets outside the range are ignored.
	 */
	final static private int CURSOR_CACHE_SIZE = 16;

	private boolean mControl;
	private boolean mDrawCursor;
	/**
	 * True while mCursor is the same bitmap held by a cache slot; recvImagePacket clears its own
	 * reference only when this is false.
	 */
	private boolean mCursorCached;
	/**
	 * Set after the sync packet is sent and cleared by setControl(false), so the next call to
	 * setControl(true) syncs again.
	 */
	private boolean mSync;
	
	/**
	 * Local pointer position set by updateMousePosition and sent by sendMousePosition.
	 */
	private Point mCursorPosition;
	/**
	 * Cursor position in remote-screen coordinates; it is moved by local updates and by host
	 * position packets alike.
	 */
	private Point mDrawPosition;
	private Bitmap mCursor;
	private int mCursorWidth;
	private int mCursorHeight;
	private Point mCursorHotspot;
	/**
	 * Both de-duplication points start at (0,0), so a first send or update at (0,0) is skipped.
	 */
	private Point mPreviousSend;
	private Point mPreviousUpdate;
	/**
	 * Reused by every invalidateCursor and drawCursor call instead of allocating a new Rect each
	 * time.
	 */
	private Rect mUpdateRect;
	private Rect mDrawRect;
	private SystemCursor[] mCursorCache;
	
	private Handler mHandler;
	/**
	 * Last icon set by showSystemCursor; it stays null before the first call and on releases below
	 * N.
	 */
	private PointerIcon mHiddenCursor;
	
	private ViewGroup mMainView;
	private ViewGroup mDesktopKeys;
	private ViewGroup mFunctionKeys;
	private Button mShiftButton;
	private Button mCtrlButton;
	private Button mWinButton;
	private Button mAltButton;
	/**
	 * False while the desktop key bar is the current one, true while the function key bar is.
	 */
	private boolean mShowFunction;
	
	private final static int CUSTOM_MODIFIER_COLOR = 0xFF007AFF;
	// Windows virtual key codes
	final short kInvalidKeycode 	= 0x100;	
	final short kWinVkBack 			= 0x008;
	final short kWinVkTab 			= 0x009;
	final short kWinVkReturn 		= 0x00D;
	final short kWinVkShift 		= 0x010;
	final short kWinVkControl 		= 0x011;
	final short kWinVkMenu 			= 0x012;
	final short kWinVkEscape 		= 0x01B;
	final short kWinVkLeft 			= 0x025;
	final short kWinVkRight 		= 0x027;
	final short kWinVkInsert 		= 0x02D;
	final short kWinVkDelete 		= 0x02E;
	final short kWinVkLWin 			= 0x05B;
	final short kWinVkF1 			= 0x070;
	final short kWinVkF2 			= 0x071;
	final short kWinVkF3 			= 0x072;
	final short kWinVkF4 			= 0x073;
	final short kWinVkF5 			= 0x074;
	final short kWinVkF6 			= 0x075;
	final short kWinVkF7 			= 0x076;
	final short kWinVkF8 			= 0x077;
	final short kWinVkF9 			= 0x078;
	final short kWinVkF10 			= 0x079;
	final short kWinVkF11 			= 0x07A;
	final short kWinVkF12 			= 0x07B;
	/**
	 * Indexed by character code and 128 entries long. sendAsciiCode rejects larger codes and sends
	 * nothing for kInvalidKeycode entries. Shift is not encoded here; handleText adds it
	 * separately.
	 */
	final short[] kAsciiKeyToWinKeyMap = {
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		kWinVkBack, kWinVkTab, kWinVkReturn, kInvalidKeycode, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kWinVkEscape, 
		kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, kInvalidKeycode, 
		0x20, 0x31, 0xDE, 0x33, 0x34, 0x35, 0x37, 0xDE, 0x39, 0x30, 0x38, 0xBB, 0xBC, 0xBD, 0xBE, 0xBF, 
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0xBA, 0xBA, 0xBC, 0xBB, 0xBE, 0xBF, 
		0x32, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 
		0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0xDB, 0xDC, 0xDD, 0x36, 0xBD, 
		0xC0, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 
		0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0xDB, 0xDC, 0xDD, 0xC0, 0x2E
	};
	
	
	public PointerIcon hiddenCursor() { return mHiddenCursor; }	
	/**
	 * isShown follows the visibility that toggleKeyboard switches, so this reports whether the
	 * input view is open.
	 */
	public boolean keyboardShowing() { return isShown(); }
	
	
	/**
	 * Starts GONE at 1x1 with a transparent background, so it can take IME focus without covering
	 * the screen. It must be built after MainActivity's main view exists, because initCustomKeys
	 * inflates into it.
	 */
	public InputCursor(Context context) {
		super(context);
		setLayoutParams( new ViewGroup.LayoutParams(1, 1) );
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(View.GONE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		mCursorPosition = new Point();
		mDrawPosition = new Point();
		mCursorHotspot = new Point();
		mPreviousSend = new Point();
		mPreviousUpdate = new Point();
		mUpdateRect = new Rect();
		mDrawRect = new Rect();
		
		mCursorCache = new SystemCursor[CURSOR_CACHE_SIZE];
		for (int i = 0; i < CURSOR_CACHE_SIZE; ++i) {
			mCursorCache[i] = new SystemCursor();
		}

		// The Handler is bound to the constructing thread's Looper; adjustOsModifiers posts its
		// label changes to it.
		mHandler = new Handler();
		initCustomKeys();
	}
	
	/**
	 * Inflates both key bars into the main view and registers this view as the click listener on
	 * each direct child. The four modifier buttons looked up here are read later by handleText and
	 * sendAnyModifiers.
	 */
	private void initCustomKeys() {
		mMainView = MainActivity.getActivity().mainView();
		LayoutInflater inflater = MainActivity.getActivity().getLayoutInflater();
		 
		inflater.inflate(R.layout.view_desktopkeys, mMainView);
		mDesktopKeys = mMainView.findViewById(R.id.desktopkeysLayout);
		for (int i=0; i<mDesktopKeys.getChildCount(); i++) {
			mDesktopKeys.getChildAt(i).setOnClickListener(this);
		}
		
		mShiftButton = mDesktopKeys.findViewById(R.id.shiftButton);
		mCtrlButton = mDesktopKeys.findViewById(R.id.ctrlButton);
		mWinButton = mDesktopKeys.findViewById(R.id.winButton);
		mAltButton = mDesktopKeys.findViewById(R.id.altButton);		
		
		inflater.inflate(R.layout.view_functionkeys, mMainView);
		mFunctionKeys = mMainView.findViewById(R.id.functionkeysLayout);
		for (int i=0; i<mFunctionKeys.getChildCount(); i++) {
			mFunctionKeys.getChildAt(i).setOnClickListener(this);
		}
	}
	
	
	/**
	 * Reports focus whatever the real state is; toggleKeyboard decides its direction with
	 * hasFocus(), not with this.
	 */
	@Override
	public boolean isFocused() { return true; }
	
	public void setControl(boolean control) {
		mControl = control;
		
	    // only sync once
		if (mControl == true && !mSync) {
	    	// The sync packet goes out before the modifier buttons are relabelled for the host
	    	// type.
	    	sendSyncPacket(); 
	    	adjustOsModifiers();
	    	mSync = true;
	    } 
	    else if (mControl == false) {
	    	mSync = false;
	    }	
	}
	
	/**
	 * Every send path checks this: control must be on and the screen must be neither hidden nor
	 * paused.
	 */
	public boolean inControl() {
		int screenState = MainActivity.sScreenFragment.screenView().state();
		return mControl && screenState != ScreenView.State.HIDE && screenState != ScreenView.State.PAUSE;
	}
	
	
	////////////////////////////
	// Cursor
	////////////////////////////

	private void sendSyncPacket() {
		// sync packet
		byte[] buffer = new byte[RdpPacket.DATA_INPUTSYNC_LEN];		
    	// Byte 0 holds the input type; byte 1 is 0 for a Mac host and 2 otherwise.
    	RdpSession.setNextDataUbyte((short)RdpPacket.InputType.SYNC, buffer, 0);
    	RdpSession.setNextDataUbyte(MainActivity.sScreenFragment.macHost() ? (short)0 : (short)2, buffer, 1);
   	 	MainActivity.sScreenFragment.sendRdpPacket(buffer, buffer.length, RdpPacket.DataType.INPUT, false, 1);
   	}
	
	/**
	 * Reads only the one-byte type here; a packet of an unknown type is left unread and ignored.
	 */
	public void recvCursorPacket(RdpSession rdp) {
	    short type  = rdp.getNextDataUbyte();
	    
	    if (type == RdpPacket.CursorType.IMAGE) {
	    	recvImagePacket(rdp);
	    }
	    else if (type == RdpPacket.CursorType.POSITION) {
	    	recvPositionPacket(rdp);
	    }
	    else if (type == RdpPacket.CursorType.CACHED) {
	    	recvCachedPacket(rdp);
	    }	
	}
	
	/**
	 * Erases the old cursor area before any geometry field is overwritten. Wire order after the
	 * type byte: flags, cache index (ushort), image type, width, height, hotspot x and y (ubytes),
	 * then data length (ushort). Width and height are therefore at most 255.
	 */
	private void recvImagePacket(RdpSession rdp) {
		invalidateCursor(false);
	    // A cached bitmap is still referenced by its slot, so only an uncached one loses its last
	    // reference here.
	    if (mCursor != null && !mCursorCached) {
	    	mCursor = null;
	    }
	    
	    short flags  			= rdp.getNextDataUbyte(); 
	    int   cacheIndex 		= rdp.getNextDataUshort(); 
	    short type       		= rdp.getNextDataUbyte(); 
	    mCursorWidth  			= rdp.getNextDataUbyte();
	    mCursorHeight 			= rdp.getNextDataUbyte();
	    mCursorHotspot.x 		= rdp.getNextDataUbyte(); 
	    mCursorHotspot.y     	= rdp.getNextDataUbyte(); 
	    int   dataBytes    		= rdp.getNextDataUshort(); 

	    // create bitmap here, the native code fills it
	    mCursor = Bitmap.createBitmap(mCursorWidth, mCursorHeight, Bitmap.Config.ARGB_8888);
	    
	    // parse and convert cursor data into bitmap
	    if( !newCursor(rdp.getReadDataBuf(), rdp.getNextReadDataOffset(), dataBytes, 
	    		mCursorWidth, mCursorHeight, type, mCursor) ) return;
	    invalidateCursor(true);
	    
	    // Bit 0 of flags asks for caching. For example, flags 0x01 with index 3 stores the cursor
	    // in slot 3, and a later cached packet with index 3 restores it.
	    if ( (flags & 1) > 0 && cacheIndex < CURSOR_CACHE_SIZE ){ 
	    	SystemCursor scursor = mCursorCache[cacheIndex];
	    	scursor.mCursor = mCursor;
	    	scursor.mWidth = mCursorWidth;
	    	scursor.mHeight = mCursorHeight;
	    	scursor.mHotspot.x = mCursorHotspot.x;
	    	scursor.mHotspot.y = mCursorHotspot.y;
	        mCursorCached = true;
	    }
	    else {
	    	mCursorCached = false;
	    }
	}
	
	/**
	 * Skips one byte, then reads x and y as ushorts in remote coordinates. The cursor is erased at
	 * its old spot and marked at the new one.
	 */
	private void recvPositionPacket(RdpSession rdp) {
		rdp.getNextDataUbyte();
		invalidateCursor(false);

	    mDrawPosition.x = rdp.getNextDataUshort();
	    mDrawPosition.y = rdp.getNextDataUshort();
	    invalidateCursor(true);
	}
	
	/**
	 * An out-of-range index only redraws the current cursor unchanged. A slot that was never
	 * filled has a null bitmap, so drawCursor shows nothing after selecting it.
	 */
	private void recvCachedPacket(RdpSession rdp) {
		rdp.getNextDataUbyte();
		invalidateCursor(false);

	    int cacheIndex = rdp.getNextDataUshort();
	    if (cacheIndex < 0 || cacheIndex >= CURSOR_CACHE_SIZE) {
	    	invalidateCursor(true);
	    	return;
	    }
	    mCursorCached = true;    
	    SystemCursor scursor = mCursorCache[cacheIndex];
	    mCursor = scursor.mCursor;
	    mCursorWidth = scursor.mWidth;
	    mCursorHeight = scursor.mHeight;
	    mCursorHotspot.x = scursor.mHotspot.x;
	    mCursorHotspot.y = scursor.mHotspot.y;
	    invalidateCursor(true);
	}
	    
	/**
	 * The rectangle comes from the current draw position minus the hotspot, sized to the cursor.
	 * Callers therefore erase with false before changing geometry and mark with true afterwards.
	 * For example, position (100,50), hotspot (4,2) and a 16x16 cursor give (96,48)-(112,64).
	 */
	private void invalidateCursor(boolean draw) {	    	
	    mDrawCursor = draw;
	    mUpdateRect.left = mDrawPosition.x - mCursorHotspot.x;
	    mUpdateRect.top = mDrawPosition.y - mCursorHotspot.y;
	    mUpdateRect.right = mUpdateRect.left + mCursorWidth;
	    mUpdateRect.bottom = mUpdateRect.top + mCursorHeight;   
	    MainActivity.sScreenFragment.screenView().updateRect(mUpdateRect);
	}
		
	/**
	 * Scales remote coordinates by view pixels over remote size. For example, a remote width of
	 * 1920 shown in 960 pixels maps left 96 to 48 and cursor width 16 to 8.
	 */
	public void drawCursor(Canvas canvas, Paint paint) {
		ScreenView sview = MainActivity.sScreenFragment.screenView();
		if (mCursor == null || !mDrawCursor) return;
	    if (sview.state() == ScreenView.State.HIDE 
	    		|| sview.state() == ScreenView.State.PAUSE)
	    	return;
	    
		int rtWidth = sview .getWidth();
		int rtHeight = sview.getHeight();
		
		mDrawRect.left = mDrawPosition.x - mCursorHotspot.x;
		mDrawRect.top = mDrawPosition.y - mCursorHotspot.y; 
		
		mDrawRect.left = Math.round(mDrawRect.left * (float)rtWidth / sview.width());
		mDrawRect.top = Math.round(mDrawRect.top * (float)rtHeight / sview.height());
		
		// Width and height are rounded on their own and then added to the rounded left and top, so
		// the drawn size does not depend on where the cursor sits.
		mDrawRect.right = Math.round(mCursorWidth * (float)rtWidth / sview.width());
		mDrawRect.right += mDrawRect.left;
		mDrawRect.bottom = Math.round(mCursorHeight * (float)rtHeight / sview.height());
		mDrawRect.bottom += mDrawRect.top;
		
		canvas.drawBitmap(mCursor, null, mDrawRect, paint);
	}
	
	/**
	 * Hides the local pointer (TYPE_NULL) while in control with the screen in SHOW state;
	 * otherwise it restores the default arrow. On releases below N it returns and changes nothing.
	 */
	public void showSystemCursor() {
		// pointerIcon only available on android N
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
		
		int screenState = MainActivity.sScreenFragment.screenView().state();
		ScreenView sview = MainActivity.sScreenFragment.screenView();
		if( inControl() && screenState == ScreenView.State.SHOW )
			sview.setPointerIcon(mHiddenCursor = PointerIcon.getSystemIcon(MainActivity.getActivity(), PointerIcon.TYPE_NULL));
		else
			sview.setPointerIcon(mHiddenCursor = PointerIcon.getSystemIcon(MainActivity.getActivity(), PointerIcon.TYPE_DEFAULT));  
	}
	
	
	/**
	 * Sends only when the position changed since the last send. Byte 1 is set to 1 and the
	 * coordinates are written as ushorts at offsets 2 and 4.
	 */
	public void sendMousePosition() {
		if (!inControl()) return;
		if (mPreviousSend.x == mCursorPosition.x && mPreviousSend.y == mCursorPosition.y ) return;
		mPreviousSend.x = mCursorPosition.x;
		mPreviousSend.y = mCursorPosition.y;
		

		byte[] data = new byte[RdpPacket.DATA_MOUSE_LEN];
	    short mouseMove = 1;

	    RdpSession.setNextDataUbyte((short)RdpPacket.InputType.MOUSE, data, 0);
	    RdpSession.setNextDataUbyte(mouseMove, data, 1);
	    RdpSession.setNextDataUshort(mCursorPosition.x, data, 2);
	    RdpSession.setNextDataUshort(mCursorPosition.y, data, 4);
		MainActivity.sScreenFragment.sendRdpPacket(data, data.length, RdpPacket.DataType.INPUT, false, 1);
	}



	/**
	 * Moves the drawn cursor right away, without waiting for a host position packet. Nothing is
	 * sent here; sendMousePosition transmits the stored position.
	 */
	public void updateMousePosition(int x, int y) {
		if (!inControl()) return;
		if (mPreviousUpdate.x == x && mPreviousUpdate.y == y) return;
		mPreviousUpdate.x = x;
		mPreviousUpdate.y = y;
		

		invalidateCursor(false);
		mCursorPosition.x = x;
		mCursorPosition.y = y;

		mDrawPosition.x = x;
		mDrawPosition.y = y;
		invalidateCursor(true);
	}



	/**
	 * Maps each button event to a flag value in byte 1. For WHEEL the x field carries the scroll
	 * amount and y is 0; for button events x and y are sent as given.
	 */
	public void sendMouseClick(int type, int x, int y, int scroll) {
		if (!inControl()) return;
		int mouseFlags = 1;
		switch (type) {
			case MouseType.LEFT_DOWN:		mouseFlags = 2; break;
			case MouseType.LEFT_UP:			mouseFlags = 3; break;
			case MouseType.RIGHT_DOWN:		mouseFlags = 4; break;
			case MouseType.RIGHT_UP:		mouseFlags = 5; break;
			case MouseType.MIDDLE_DOWN:		mouseFlags = 6; break;
			case MouseType.MIDDLE_UP:		mouseFlags = 7; break;
			case MouseType.WHEEL:			mouseFlags = 8; x = scroll; y = 0; break;
			default: return;
		}
	    
		byte[] data = new byte[RdpPacket.DATA_MOUSE_LEN];
	    RdpSession.setNextDataUbyte((short)RdpPacket.InputType.MOUSE, data, 0);
	    RdpSession.setNextDataUbyte((short)mouseFlags, data, 1);
	    RdpSession.setNextDataUshort(x, data, 2);
	    RdpSession.setNextDataUshort(y, data, 4);
	    
	    MainActivity.sScreenFragment.sendRdpPacket(data, data.length, RdpPacket.DataType.INPUT, false, 1);
	}

	
	////////////////////////////
	// Keyboard
	////////////////////////////
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
	    // Losing focus while shown releases any latched modifiers, so the host does not keep them
	    // pressed.
	    super.onFocusChanged(gainFocus, direction, prev);
	    if( isShown() && !gainFocus ) sendAnyModifiers();
	}
 
	/**
	 * Returning true lets the IME connect through onCreateInputConnection.
	 */
	@Override
	public boolean onCheckIsTextEditor() { return true; }

	/**
	 * One cache slot. All 16 are allocated up front with a hotspot Point, and each bitmap stays
	 * null until an image packet fills it.
	 */
	private class SystemCursor {
		public Bitmap mCursor;
		public Point mHotspot;
		public int mWidth;
		public int mHeight;
		public SystemCursor() { mHotspot = new Point(); }
	}
	
	/**
	 * Wraps each character in a Shift press and release when it is uppercase or in the
	 * shifted-symbol list and Shift is not already latched. Latched modifiers are released after
	 * the first character. For example, "Ab" with Ctrl latched sends Ctrl with A, then a plain b.
	 */
	private void handleText(CharSequence text) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
	        boolean hasShift = Character.isUpperCase(ch) || ("~!@#$%^&*()_+{}|:\"<>?".indexOf(ch) >= 0);
	        if (hasShift && !mShiftButton.isSelected()) {
				sendWinVkCode((char)kWinVkShift, false );
			}
		
			sendAsciiCode(ch, false);
			sendAsciiCode(ch, true);

	        if (hasShift && !mShiftButton.isSelected()) {
				sendWinVkCode((char)kWinVkShift, true );
			}
	        sendAnyModifiers();
		}
	}
	
	/**
	 * Acts only on ACTION_DOWN and sends both press and release then, so ACTION_UP events do
	 * nothing. Keys outside the five mapped ones are dropped.
	 */
	private void handleEvent(KeyEvent event) {
		
		 if (event.getAction() != KeyEvent.ACTION_DOWN) return;

		 int code = kInvalidKeycode;
		 switch(event.getKeyCode()) {		 
		     case KeyEvent.KEYCODE_ENTER:
		         code = kWinVkReturn;
		         break;
		     case KeyEvent.KEYCODE_DEL:
		         code = kWinVkBack;
		         break;
		     case KeyEvent.KEYCODE_DPAD_LEFT:
		         code = kWinVkLeft;
		         break;
		     case KeyEvent.KEYCODE_DPAD_RIGHT:
		         code = kWinVkRight;
		         break;
		     case KeyEvent.KEYCODE_FORWARD_DEL:
		         code = kWinVkDelete;
		         break;
		     default:
		         return;
		 }
		 char ch = (char)code;
		 sendWinVkCode( ch, false );
		 sendWinVkCode( ch, true );
	     sendAnyModifiers(); 
	}
	
	
	/**
	 * Picks its direction with hasFocus(). To show, it makes the view and the current key bar
	 * visible, then takes focus before asking the IME to show, since the IME serves the focused
	 * view. To hide, it reverses those steps.
	 */
	public void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (!hasFocus()) {
			setVisibility(View.VISIBLE);
			if( !mShowFunction ) {
				mDesktopKeys.setVisibility(View.VISIBLE); 
				mMainView.bringChildToFront(mDesktopKeys);
			}
			else {
				mFunctionKeys.setVisibility(View.VISIBLE);
				mMainView.bringChildToFront(mFunctionKeys);
			}
			requestFocus();
			imm.showSoftInput(this, 0);
		} 
		else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			clearFocus();
			setVisibility(View.GONE);
			// Only the current bar needs hiding; onCustomFunc has already set the other one to
			// GONE.
			if( !mShowFunction ) mDesktopKeys.setVisibility(View.GONE); 
			else mFunctionKeys.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // Back hides the view and its key bar here, and the event is still passed to super for its
	    // normal handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			clearFocus();
			setVisibility(View.GONE);
			if( !mShowFunction ) mDesktopKeys.setVisibility(View.GONE); 
			else mFunctionKeys.setVisibility(View.GONE);
		}
	    return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Shows the IME again when the window regains focus while this view is visible.
		if (hasWindowFocus && isShown()) { 
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, 0);
		}
	}
	
	public void hideKeyboard() {
		// Goes through toggleKeyboard only when shown, so this call can close the keyboard but
		// never open it.
		if( isShown() ) {
			toggleKeyboard(); 
		}
	}
	
	@Override 
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Visible-password text with the ASCII flag asks the IME for plain characters, without
		// suggestions or fullscreen mode.
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
		outAttrs.initialSelStart = 0;
		outAttrs.initialSelEnd = 0;
		// The connection has no editable buffer. Committed text and key events go straight to the
		// handlers and are reported as consumed, so nothing is kept locally.
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				handleText(text);
				return true;
			}
			
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				handleEvent(event);
				return true;
			}
			
			@Override //Doesn't support getEditable
			public Editable getEditable() { return null; }
		};
	}

	/**
	 * Looks the code up in kAsciiKeyToWinKeyMap. Byte 0 is the input type, byte 1 is 2 on release
	 * and 0 on press, and the key code is at offset 2. For example, backspace (8) selects the
	 * kWinVkBack entry.
	 */
	private void sendAsciiCode(char code, boolean up) {
		if (!inControl()) return;
	    if (code >= kAsciiKeyToWinKeyMap.length) return;
	    int winKeyCode = kAsciiKeyToWinKeyMap[code];
	    if (winKeyCode == kInvalidKeycode) return;

		byte[] data = new byte[RdpPacket.DATA_KEYBD_LEN];
		RdpSession.setNextDataUbyte((short)RdpPacket.InputType.KEYBD, data, 0);
	    RdpSession.setNextDataUbyte(up ? (short)2 : (short)0, data, 1);
	    RdpSession.setNextDataUshort(winKeyCode, data, 2);
	    
	    MainActivity.sScreenFragment.sendRdpPacket(data, data.length, RdpPacket.DataType.INPUT, false, 1);
	}
	
	/**
	 * Same packet layout as sendAsciiCode, but the code is sent as given, without a table lookup.
	 */
	private void sendWinVkCode(char ch, boolean up) {
		if (!inControl()) return;
		byte[] data = new byte[RdpPacket.DATA_KEYBD_LEN];
		RdpSession.setNextDataUbyte((short)RdpPacket.InputType.KEYBD, data, 0);
	    RdpSession.setNextDataUbyte(up ? (short)2 : (short)0, data, 1);
	    RdpSession.setNextDataUshort(ch, data, 2);
	    
	    MainActivity.sScreenFragment.sendRdpPacket(data, data.length, RdpPacket.DataType.INPUT, false, 1);
	}
	
	@Override
	public void onClick(View v) {	
		// Views whose ids are not listed here are ignored.
		switch( v.getId() ) {
			case R.id.shiftButton:
			case R.id.ctrlButton:
			case R.id.winButton:
			case R.id.altButton: 
				onCustomModifier(v);
				break;				
			case R.id.pgdnButton:
			case R.id.pgupButton:
			case R.id.escButton:
			case R.id.tabButton:
			case R.id.insButton:
			case R.id.delButton:
			case R.id.f1Button:	
			case R.id.f2Button:	
			case R.id.f3Button:	
			case R.id.f4Button:	
			case R.id.f5Button:	
			case R.id.f6Button:	
			case R.id.f7Button:	
			case R.id.f8Button:	
			case R.id.f9Button:	
			case R.id.f10Button:
			case R.id.f11Button:
			case R.id.f12Button:
				onCustomKey(v);
				break;	
			case R.id.deskButton:
			case R.id.fnButton:
				onCustomFunc(v);
				break;			
		}	
	}
	
	
	private void onCustomKey(View v) {
		// The key code comes from the view's tag, parsed as a decimal short; a non-numeric tag
		// throws NumberFormatException. With Ctrl latched, F4 sends Ctrl+F4 and then releases
		// Ctrl.
		char ch = (char)Short.parseShort((String)v.getTag());
		sendWinVkCode(ch, false );
		sendWinVkCode(ch, true );
		sendAnyModifiers();
	}
	
	/**
	 * Swaps the two key bars and brings the shown one to the front; mShowFunction records which
	 * bar is current.
	 */
	private void onCustomFunc(View v) {
		if( !mShowFunction ) {
			mDesktopKeys.setVisibility(View.GONE);
			mFunctionKeys.setVisibility(View.VISIBLE);
			mMainView.bringChildToFront(mFunctionKeys);
		}
		else {
			mFunctionKeys.setVisibility(View.GONE);
			mDesktopKeys.setVisibility(View.VISIBLE);
			mMainView.bringChildToFront(mDesktopKeys);
		}
		mShowFunction = !mShowFunction;
	}
	
	/**
	 * Toggles the button's selection and highlight, then sends a press when it becomes selected
	 * and a release when it is cleared. sendAnyModifiers reuses this to release keys.
	 */
	private void onCustomModifier(View v) {
		Button button = (Button)v;
		if( button.isSelected() ) {
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setSelected(false);
		}
		else {
			button.setBackgroundColor(CUSTOM_MODIFIER_COLOR);
			button.setSelected(true);
		}
		char ch = (char)Short.parseShort((String)button.getTag());
		sendWinVkCode(ch, !button.isSelected());
	}
	
	

	/**
	 * Each selected modifier is toggled off, which sends its release, in the order Shift, Ctrl,
	 * Win, Alt.
	 */
	private void sendAnyModifiers() {
		if( mShiftButton.isSelected() ) onCustomModifier(mShiftButton);
		if( mCtrlButton.isSelected() ) onCustomModifier(mCtrlButton);
		if( mWinButton.isSelected() ) onCustomModifier(mWinButton);
		if( mAltButton.isSelected() ) onCustomModifier(mAltButton);
	}
	
	private void adjustOsModifiers() {
		 // When called from a thread other than the main one, the relabelling is posted through
		 // mHandler, because views are changed on the UI thread.
		 if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
		     mHandler.post(new Runnable() {
		         @Override
		         public void run() {
		        	if( MainActivity.sScreenFragment.macHost() ) {
		        		mWinButton.setText("Opt");
		        		mAltButton.setText("Cmd");
		        	}
		        	else {
		        		mWinButton.setText("Win");
		        		mAltButton.setText("Alt");
		        	}
		         }
		     });
		 }
	}

	/**
	 * Fills the bitmap from buffer[offset, offset+bytes) using the given size and image type. A
	 * false result makes recvImagePacket leave the cursor hidden.
	 */
	private native boolean newCursor(byte[] buffer, int offset, int bytes, int width, int height, int type, Bitmap cursor);
}
