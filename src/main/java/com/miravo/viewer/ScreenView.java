/*
 * Renders a remote desktop frame that native code decodes into a bitmap, scales it to the
 * viewport, and turns touch, mouse, trackpad and key input into remote mouse and keyboard events.
 * Screen packets enter through recvScreenPacket. Display packets set the session state and make
 * the next codec frame recheck the frame size. Codec frames are decompressed into mFrameBuffer and
 * their rectangle is invalidated, and the first good frame triggers showInitialScreen, which
 * creates the gesture detectors and starts the pointer timer that touch handling relies on.
 * Methods that change the view tree repost themselves to the main thread through mHandler, and
 * mWidth by mHeight is the basis of every frame-to-view mapping.
 */
package com.miravo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ScreenView extends View {
    /**
     * Session states read from display packets and passed to setState. Their numeric values come
     * from the packet, so they are not ordered by meaning.
     */
    public class State {
        public final static int SHOW = 1;
        public final static int DEACTIVATE = 6;
        public final static int RECONNECT = 7;
        public final static int PAUSE = 2;
        public final static int HIDE = 3;
        public final static int SAVER = 4;
        public final static int TIMEOUT = 5;
    }

    /**
     * Last state accepted by setState. Values outside State leave it unchanged.
     */
    private int mState;
    public int state() { return mState; }
    /**
     * Frame size in remote pixels, set only by createFrameBuffer. Both values are 0 until the
     * first frame is accepted.
     */
    private int mWidth;
    public int width() { return mWidth; }
    private int mHeight;
    public int height() { return mHeight; }
    private Paint mPaint;
    /**
     * Set by each display packet so that the next codec frame is checked as a possible new frame
     * size.
     */
    private boolean mDisplayChanged;
    /**
     * Last non-null viewport passed to resizeScreen. It also bounds scrolling and flinging.
     */
    private Size mViewportSize;
    /**
     * Fitted size from resizeScreen. It is the lower bound and the base for the 4x upper bound of
     * pinch zoom.
     */
    private Size mUnscaledSize;
    private ProgressBar mReconnectSpinner;
    private int mMonitorCount = 1;
    /**
     * Current layout bounds after a fit or a pinch, kept so setScaledLayout can restore them when
     * the soft keyboard changes the viewport.
     */
    private Rect mRect = new Rect();
    private Handler mHandler;
    private ViewGroup mMessageView;
    private TextView mStateText;
    /**
     * True while a soft-keyboard resize is being absorbed without refitting the screen.
     */
    private boolean mIgnoreResize;
    /**
     * Grid divisors used by onDraw and updateRect. With the default 1 the grid cell is the whole
     * view or frame, so drawing covers everything. Only adjustScaledSize changes them.
     */
    private int mScaleStepW = 1;
    private int mScaleStepH = 1;

    static  {
        // Provides the codec1 native methods, so it must load before the constructor calls
        // codec1Init.
        System.loadLibrary("miravo-jni");
    }

    public ScreenView(Context context) {
        super(context);
        // Native decoder setup runs once per view, before any packet can be decoded.
        codec1Init();
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        // The no-argument Handler binds to the constructing thread's looper. The main-thread
        // reposts below rely on that being the main looper.
        mHandler = new Handler();
        mKeyboard = new Keyboard();
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Always redraws the whole view: the clip bounds only serve to skip drawing when they are
     * empty. dest is snapped to a grid of width / mScaleStepW. For example, width 1000 with step
     * 16 gives ws 62 and right (1000+61)/62*62 = 1054. src is then scaled by mWidth/width, so the
     * bitmap maps onto the grid-snapped area, and the remote cursor is drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = new Rect();
        if (!canvas.getClipBounds(bounds)) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        Rect src = new Rect();
        Rect dest = new Rect(0, 0, getWidth(), getHeight());
        int ws = width / mScaleStepW;
        int hs = height / mScaleStepH;
        dest.left = dest.left / ws * ws;
        dest.top = dest.top / hs * hs;
        dest.right = (dest.right + ws - 1) / ws * ws;
        dest.bottom = (dest.bottom + hs - 1) / hs * hs;

        src.left = dest.left * mWidth / width;
        src.top = dest.top * mHeight / height;
        src.right = src.left + dest.width() * mWidth / width;
        src.bottom = src.top + dest.height() * mHeight / height;
        canvas.drawBitmap(mFrameBuffer, src, dest, mPaint);
        MainActivity.sScreenFragment.inputCursor().drawCursor(canvas, mPaint);
    }

    /**
     * Takes a dirty rectangle in frame pixels, or null for the whole frame, and mutates the
     * caller's Rect in place. It snaps the rectangle outward to a grid of mWidth / mScaleStepW,
     * then scales it to view pixels. For example, with frame 1920, step 16 (ws 120) and view width
     * 960, left 130 and right 250 become 120 and 360, then 60 and 180. postInvalidate lets decoder
     * threads call it.
     */
    public void updateRect(Rect rect) {
        if (rect == null) {
            rect = new Rect(0, 0, mWidth, mHeight);
        }
        int width = getWidth();
        int height = getHeight();
        int ws = mWidth / mScaleStepW;
        int hs = mHeight / mScaleStepH;
        rect.left = rect.left / ws * ws;
        rect.top = rect.top / hs * hs;
        rect.right = (rect.right + ws - 1) / ws * ws;
        rect.bottom = (rect.bottom + hs - 1) / hs * hs;

        Rect scaledRect = new Rect();
        scaledRect.left = rect.left * width / mWidth;
        scaledRect.top = rect.top * height / mHeight;
        scaledRect.right = scaledRect.left + rect.width() * width / mWidth;
        scaledRect.bottom = scaledRect.top + rect.height() * height / mHeight;
        postInvalidate(scaledRect.left, scaledRect.top, scaledRect.right, scaledRect.bottom);
    }

    /**
     * Computes x*a/b rounded to nearest by adding b/2 first. For example, x 100, a 1080, b 1920
     * gives (108000+960)/1920 = 56. A zero b throws ArithmeticException.
     */
    private int mulDiv(int x, int a, int b) {
        return (int) ((long) (x * a + b / 2) / b);
    }

    public void recvScreenPacket(RdpSession rdp) {
        // The first data byte selects the screen packet kind. Unknown kinds are ignored.
        short opCode = rdp.getNextDataUbyte();
        if (opCode == RdpPacket.ScreenType.DISPLAY) {
            recvDisplayPacket(rdp);
        } else if (opCode == RdpPacket.ScreenType.CODEC1) {
            recvCodecPacket(rdp, opCode);
        } else if (opCode == RdpPacket.ScreenType.CODEC2) {
            // This client cannot decode CODEC2, so it ends the remote session and shows the reason
            // on the logon screen.
            MainActivity.sScreenFragment.sendDeactivatePacket();
            MainActivity.sLogonFragment.showConnectError("Codec2 not supported, please update the remote software");
        }
    }

    private void recvDisplayPacket(RdpSession rdp) {
        // Read only to move the reader past the monitor count, so the next byte is the state.
        short monitorCount = rdp.getNextDataUbyte();
        setState(rdp.getNextDataUbyte());
        mDisplayChanged = true;
        if (MainActivity.sLogonFragment.invite() != 1) {
            // Rewinds to the start so the toolbar parses the whole display packet, including the
            // monitor count read above.
            rdp.setNextReadDataOffset(0);
            MainActivity.sScreenFragment.toolbar().updateMonitors(rdp);
        }
    }

    private void recvCodecPacket(RdpSession rdp, short opCode) {
        if (opCode == RdpPacket.ScreenType.CODEC1) {
            // The native call fills four ints that are used as left, top, right and bottom.
            int[] rect = new int[4];
            codec1GetRect(rdp.getReadDataBuf(), rect);
            Rect scrSize = new Rect(rect[0], rect[1], rect[2], rect[3]);
            // After a display packet, the reported rectangle's width and height are taken as the
            // new frame size.
            if (mDisplayChanged) {
                if (!isValidFrameSize(scrSize.width(), scrSize.height())) {
                    // An invalid size drops this frame and leaves mDisplayChanged set, so the next
                    // frame is checked again.
                    return;
                }
                mDisplayChanged = false;
                if (scrSize.width() != mWidth || scrSize.height() != mHeight) {
                    // The bitmap is reallocated only when the size differs, so a display packet
                    // with an unchanged size keeps the current frame.
                    createFrameBuffer(scrSize.width(), scrSize.height());
                    if (mShowScreen) {
                        // Null keeps the stored viewport and only refits the layout to the new
                        // aspect.
                        resizeScreen(null);
                    }
                }
            }
            // Only a successful native decode into mFrameBuffer invalidates the view and can
            // reveal the screen.
            if (opCode != RdpPacket.ScreenType.CODEC1 || codec1Decompress(rdp.getReadDataBuf(), mFrameBuffer)) {
                updateRect(scrSize);
                if (!mShowScreen) {
                    // Set before the repost in showInitialScreen, so later frames do not repeat
                    // the setup.
                    mShowScreen = true;
                    showInitialScreen();
                }
            }
        }
    }

    /**
     * Rejects empty or negative sizes and sizes whose bitmap would exceed int bytes. For example,
     * 1920x1080 = 2,073,600 pixels passes, while 30000x20000 = 600,000,000 exceeds
     * Integer.MAX_VALUE / 4 = 536,870,911 and is rejected.
     */
    private static boolean isValidFrameSize(int width, int height) {
        // ARGB_8888 uses 4 bytes per pixel and the bitmap byte count is an int
        return width > 0 && height > 0 && (long) width * height <= Integer.MAX_VALUE / 4;
    }

    private native boolean codec1Init();
    private native boolean codec1GetRect(byte[] data, int[] rect);
    private native boolean codec1Decompress(byte[] data, Bitmap frameBuffer);

    /**
     * Maps each state to its overlay message. SHOW, TIMEOUT and SAVER remove the overlay.
     * RECONNECT leaves the overlay as it is, because showReconnect sets that text.
     */
    public void setState(int state) {
        if (state == State.SHOW) {
            mState = state;
            showMessageView(null);
        } else if (state == State.PAUSE) {
            mState = state;
            showMessageView("Screen sharing has been paused by the user");
        } else if (state == State.HIDE) {
            mState = state;
            showMessageView("Please wait for the user to show the screen");
        } else if (state == State.DEACTIVATE) {
            mState = state;
            showMessageView("The remote computer has ended the session");
        } else if (state == State.TIMEOUT) {
            mState = state;
            showMessageView(null);
        } else if (state == State.SAVER) {
            mState = state;
            showMessageView(null);
        } else if (state == State.RECONNECT) {
            mState = state;
        }
        MainActivity.sScreenFragment.inputCursor().showSystemCursor();
        // Checks mState rather than the argument. Each call in TIMEOUT or SAVER dims the frame in
        // place again, once a frame has been received.
        if ((mState == State.TIMEOUT || mState == State.SAVER) && mFrameBuffer != null) {
            dimFrameBuffer();
            updateRect(null);
        }
    }

    /**
     * A null message removes the overlay and drops its references. Any other message inflates
     * view_message into the main view once, then only changes its text on later calls. Calls from
     * other threads are reposted to the main thread and return at once.
     */
    public void showMessageView(final String message) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() { showMessageView(message); }
            });
            return;
        }
        if (message == null) {
            if (mMessageView != null) {
                MainActivity.getActivity().mainView().removeView(mMessageView);
                mMessageView = null;
                mStateText = null;
            }
        } else {
            if (mMessageView == null) {
                ViewGroup parent = MainActivity.getActivity().mainView();
                LayoutInflater inflater = MainActivity.getActivity().getLayoutInflater();
                inflater.inflate(R.layout.view_message, parent);
                mMessageView = parent.findViewById(R.id.messageLayout);
                mStateText = mMessageView.findViewById(R.id.messageText);
                parent.bringChildToFront(mMessageView);
            }
            mStateText.setText(message);
        }
    }

    /**
     * The range's lower value is the current attempt and its upper value is the total. For
     * example, [2,5] shows "trying to reconnect (2 of 5)" with a spinner, a lower value of 0 shows
     * the final message without a spinner, and null clears the overlay.
     */
    public void showReconnect(final Range<Integer> range) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() { showReconnect(range); }
            });
            return;
        }
        // Skips the call if the screen fragment is not attached, so reposted calls that arrive
        // after it is removed do nothing.
        if (!MainActivity.sScreenFragment.isAdded()) {
            return;
        }
        // Changes to RECONNECT only when the gateway reports offline, and only once, so the state
        // is not set again on every attempt.
        if (!MainActivity.sGateway.isOnline() && mState != State.RECONNECT) {
            setState(State.RECONNECT);
        }
        String message;
        if (range != null) {
            if (range.getLower() > 0) {
                message = String.format("Connection has been lost, trying to reconnect (%d of %d)",
                        range.getLower(), range.getUpper());
            } else {
                message = "Connection has been lost, please reconnect";
            }
        } else {
            message = null;
        }
        showMessageView(message);
        if (range == null || range.getLower() == 0) {
            if (mMessageView != null && mReconnectSpinner != null) {
                mReconnectSpinner.setVisibility(View.INVISIBLE);
            }
            mReconnectSpinner = null;
        } else if (mReconnectSpinner == null) {
            // mMessageView is non-null here because showMessageView ran synchronously on this
            // thread with a non-null message. The spinner is looked up once per reconnect
            // sequence.
            mReconnectSpinner = mMessageView.findViewById(R.id.reconnectProgress);
            mReconnectSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void createFrameBuffer(int width, int height) {
        // The previous bitmap's contents are not copied. The new frame starts blank until decoded
        // data fills it.
        mFrameBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mWidth = width;
        mHeight = height;
    }

    private void showInitialScreen() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() { showInitialScreen(); }
            });
            return;
        }
        // Runs once, after the first decoded frame. The detectors and scroller created here are
        // used directly by onTouchEvent and the gesture callbacks, which therefore depend on this
        // having run.
        MainActivity.getActivity().showScreenFragment();
        MainActivity.sScreenFragment.toolbar().showInMainView();
        mGestureDetector = new GestureDetector(MainActivity.getActivity(), mGestureListener);
        mOverScroller = new OverScroller(MainActivity.getActivity());
        mScaleDetector = new ScaleGestureDetector(MainActivity.getActivity(), mScaleListener);
        setNextTimer();
        // Focus is required for onKeyDown and onKeyUp to receive hardware keys.
        requestFocus();
    }

    /**
     * Reposts itself every MOUSE_INTERVAL_MS (200 ms) until the view leaves the window, so moves
     * coalesce into at most five position updates per second.
     */
    private void setNextTimer() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared after sending, so idle ticks send nothing.
                if (mMouseMoved) {
                    MainActivity.sScreenFragment.inputCursor().sendMousePosition();
                    mMouseMoved = false;
                }
                setNextTimer();
            }
        };
        mHandler.postDelayed(runnable, MOUSE_INTERVAL_MS);
    }

    /**
     * Removing every callback also drops any pending reposts of showMessageView, showReconnect,
     * showInitialScreen and resizeScreen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is discarded with its fragment, so its timer and reposts stop here.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Fits the frame to the viewport while keeping the remote aspect where the orientations
     * differ. Matching orientations stretch the frame to fill the viewport. A mismatch fills the
     * width (landscape viewport) or the height (portrait viewport) and scrolls along the other
     * axis. A null argument reuses the stored viewport.
     */
    public void resizeScreen(Size viewportSize) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() { resizeScreen(viewportSize); }
            });
            return;
        }
        if (viewportSize != null) {
            mViewportSize = viewportSize;
        }
        Size size;
        Size viewportSizeCorr;
        // The first resize while the soft keyboard shows is absorbed: the last layout is reapplied
        // and mConfigChanges is zeroed. Later resizes during that time use the full decor view
        // instead of the shrunk viewport.
        if (MainActivity.sScreenFragment.inputCursor().keyboardShowing()) {
            if (!mIgnoreResize) {
                mIgnoreResize = true;
                MainActivity.sScreenFragment.mConfigChanges = 0;
                setScaledLayout();
                return;
            } else {
                View view = MainActivity.getActivity().getWindow().getDecorView();
                viewportSizeCorr = new Size(view.getWidth(), view.getHeight());
            }
        } else {
            viewportSizeCorr = mViewportSize;
            // When the keyboard hides, the previous layout is restored unless a configuration
            // change was counted meanwhile, in which case the screen is refitted.
            if (mIgnoreResize) {
                mIgnoreResize = false;
                if (MainActivity.sScreenFragment.mConfigChanges == 0) {
                    setScaledLayout();
                    return;
                }
            }
        }
        if (viewportSizeCorr.getWidth() > viewportSizeCorr.getHeight()) { // landscape
            if (mWidth > mHeight) { // scr landscape
                size = new Size(viewportSizeCorr.getWidth(), viewportSizeCorr.getHeight());
            } else { // scr portrait
                // Portrait frame in a landscape viewport: full width and height by aspect. For
                // example, viewport 2400x1080 and frame 1080x1920 give height
                // mulDiv(2400,1920,1080) = 4267, which scrolls vertically. A square frame also
                // takes this branch.
                size = new Size(viewportSizeCorr.getWidth(), mulDiv(viewportSizeCorr.getWidth(), mHeight, mWidth));
            }
        } else { // portrait
            if (mHeight > mWidth) { // scr portrait
                size = new Size(viewportSizeCorr.getWidth(), viewportSizeCorr.getHeight());
            } else { // scr landscape
                // Landscape frame in a portrait or square viewport: full height and width by
                // aspect. For example, viewport 1080x2400 and frame 1920x1080 give width 4267.
                size = new Size(mulDiv(viewportSizeCorr.getHeight(), mWidth, mHeight), viewportSizeCorr.getHeight());
            }
        }
        // Any earlier scroll or zoom offset is dropped, so the fitted view starts at the top left.
        scrollTo(0, 0);
        setLayoutParams(new FrameLayout.LayoutParams(size.getWidth(), size.getHeight()));
        invalidate();
        mUnscaledSize = size;
        mRect.set(0, 0, size.getWidth(), size.getHeight());

        // The new layout params can place this view over the siblings, so the toolbar and overlay
        // are raised again.
        MainActivity.sScreenFragment.toolbar().bringToFront();
        if (mMessageView != null) {
            mMessageView.bringToFront();
        }
    }

    /**
     * Reapplies the mRect size and passes its four edges as margins. After a pinch, left and top
     * are zero or negative, so the margins shift the view by the zoom offset.
     */
    private void setScaledLayout() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mRect.width(), mRect.height());
        layoutParams.setMargins(mRect.left, mRect.top, mRect.right, mRect.bottom);
        setLayoutParams(layoutParams);
    }

    /**
     * Finds the largest step of 16 or less that divides each frame dimension, then truncates the
     * scaled size to a multiple of it. For example, width 1920 gives 16. Width 1366 walks down to
     * 2, because no value from 16 to 3 divides it. The loop ends at 1 at worst, since every int is
     * divisible by 1.
     */
    private Size adjustScaledSize(Size scaledSize) {
        mScaleStepW = SCALE_STEP_SIZE;
        mScaleStepH = SCALE_STEP_SIZE;
        while (mWidth % mScaleStepW != 0) {
            mScaleStepW--;
        }
        while (mHeight % mScaleStepH != 0) {
            mScaleStepH--;
        }
        int scaledWidth = scaledSize.getWidth() / mScaleStepW * mScaleStepW;
        int scaledHeight = scaledSize.getHeight() / mScaleStepH * mScaleStepH;
        return new Size(scaledWidth, scaledHeight);
    }

    /**
     * Draws black at alpha 128 of 255 over the whole bitmap in place, halving brightness. It
     * alters the frame data itself, not just the display.
     */
    private void dimFrameBuffer() {
        Canvas canvas = new Canvas(mFrameBuffer);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(128);
        canvas.drawRect(new Rect(0, 0, mWidth, mHeight), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mouse and trackpad input bypasses the gesture detectors so that drags map to button
        // presses, not to scrolling.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            onMouseTrackpad(event);
            return true;
        }
        // Computed separately so the scale detector sees every event even when the gesture
        // detector returns true.
        boolean status = mScaleDetector.onTouchEvent(event);
        boolean result = mGestureDetector.onTouchEvent(event) || status;
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Button held at the last ACTION_DOWN. The release is matched against it rather than against
     * the up event's own button state.
     */
    private int mDownMouseButton;

    private void onMouseTrackpad(MotionEvent motionEvent) {
        // View coordinates plus the scroll offset give content coordinates, which handleMouseEvent
        // maps to frame pixels.
        int posX = (int)motionEvent.getX() + getScrollX();
        int posY = (int)motionEvent.getY() + getScrollY();
        int action = motionEvent.getActionMasked();
        int button = motionEvent.getButtonState();
        // Buttons are compared for equality, so a press with several buttons held sends nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            mDownMouseButton = button;
            if (button == MotionEvent.BUTTON_PRIMARY) {
                handleMouseEvent(InputCursor.MouseType.LEFT_DOWN, posX, posY);
            } else if (button == MotionEvent.BUTTON_SECONDARY)  {
                handleMouseEvent(InputCursor.MouseType.RIGHT_DOWN, posX, posY);
            } else if (button == MotionEvent.BUTTON_TERTIARY) {
                handleMouseEvent(InputCursor.MouseType.MIDDLE_DOWN, posX, posY);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (mDownMouseButton == MotionEvent.BUTTON_PRIMARY) {
                handleMouseEvent(InputCursor.MouseType.LEFT_UP, posX, posY);
            } else if (mDownMouseButton == MotionEvent.BUTTON_SECONDARY) {
                handleMouseEvent(InputCursor.MouseType.RIGHT_UP, posX, posY);
            } else if (mDownMouseButton == MotionEvent.BUTTON_TERTIARY) {
                handleMouseEvent(InputCursor.MouseType.MIDDLE_UP, posX, posY);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            handleMouseEvent(InputCursor.MouseType.MOVED, posX, posY);
            mMouseMoved = true;
        }
    }

    /**
     * Maps one-finger gestures to panning and clicks. Scroll and fling are ignored while a pinch
     * is in progress.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Stops any running fling when a finger lands. Returning true keeps GestureDetector
            // reporting the rest of the gesture.
            mOverScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            int offsetX = (int)distanceX;
            int offsetY = (int)distanceY;
            int viewportWidth = mViewportSize.getWidth();
            int viewportHeight = mViewportSize.getHeight();
            // Clamps so the scroll offset stays between getLeft() and getRight() minus the
            // viewport. For example, a left of 0, a right of 3000 and a 1080 viewport allow 0 to
            // 1920. Fractional distances are truncated.
            if (scrollX + offsetX < getLeft()) {
                offsetX = getLeft() - scrollX;
            } else if (scrollX + offsetX > getRight() - viewportWidth) {
                offsetX = getRight() - viewportWidth - scrollX;
            }
            if (scrollY + offsetY < getTop()) {
                offsetY = getTop() - scrollY;
            } else if (scrollY + offsetY > getBottom() - viewportHeight) {
                offsetY = getBottom() - viewportHeight - scrollY;
            }
            scrollBy(offsetX, offsetY);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            int viewportWidth = mViewportSize.getWidth();
            int viewportHeight = mViewportSize.getHeight();
            int startX = getScrollX();
            int startY = getScrollY();
            // Velocities are negated because the scroll offset moves opposite to the finger. The
            // bounds match those of onScroll.
            mOverScroller.fling(startX, startY, (int)(-velocityX), (int)(-velocityY),
                    getLeft(), getRight() - viewportWidth, getTop(), getBottom() - viewportHeight);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // A tap sends a left click, a double tap two left clicks and a long press a right
            // click, each at the touched frame pixel.
            int posX = (int)motionEvent.getX() + getScrollX();
            int posY = (int)motionEvent.getY() + getScrollY();
            handleMouseEvent(InputCursor.MouseType.LEFT_DOWN, posX, posY);
            handleMouseEvent(InputCursor.MouseType.LEFT_UP, posX, posY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            int posX = (int)motionEvent.getX() + getScrollX();
            int posY = (int)motionEvent.getY() + getScrollY();
            handleMouseEvent(InputCursor.MouseType.LEFT_DOWN, posX, posY);
            handleMouseEvent(InputCursor.MouseType.LEFT_UP, posX, posY);
            handleMouseEvent(InputCursor.MouseType.LEFT_DOWN, posX, posY);
            handleMouseEvent(InputCursor.MouseType.LEFT_UP, posX, posY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            int posX = (int)motionEvent.getX() + getScrollX();
            int posY = (int)motionEvent.getY() + getScrollY();
            handleMouseEvent(InputCursor.MouseType.RIGHT_DOWN, posX, posY);
            handleMouseEvent(InputCursor.MouseType.RIGHT_UP, posX, posY);
        }
    };

    @Override
    public void computeScroll() {
        // Advances a running fling one step per frame and requests the next frame until the
        // scroller finishes.
        if (mOverScroller.computeScrollOffset()) {
            scrollTo(mOverScroller.getCurrX(), mOverScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Maps content coordinates to frame pixels with rounding. For example, in a 3840-wide view of
     * a 1920 frame, x 1001 gives (1001*1920+1920)/3840 = 501. Rounding at the right edge can
     * produce mWidth, which is clamped. For example, x 3839 gives 1920, clamped to 1919.
     */
    private void handleMouseEvent(int flags, int x, int y) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int frameX = mulDiv(x, mWidth, viewWidth);
        int frameY = mulDiv(y, mHeight, viewHeight);
        if (frameX >= mWidth) {
            frameX = mWidth - 1;
        }
        if (frameY >= mHeight) {
            frameY = mHeight - 1;
        }
        // a move only updates the cursor, the position is sent by the timer
        if (flags == InputCursor.MouseType.MOVED) {
            MainActivity.sScreenFragment.inputCursor().updateMousePosition(frameX, frameY);
            return;
        }
        // Press events also move the local cursor, so the drawn cursor matches where the click
        // lands. Release events do not move it.
        if (flags == InputCursor.MouseType.LEFT_DOWN || flags == InputCursor.MouseType.RIGHT_DOWN) {
            MainActivity.sScreenFragment.inputCursor().updateMousePosition(frameX, frameY);
        }
        MainActivity.sScreenFragment.inputCursor().sendMouseClick(flags, frameX, frameY, 0);
    }

    /**
     * Tells zoom from two-finger scroll by how much the finger span changes between events.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Zero means no focus sample has been taken in this gesture yet. A focus at exactly y 0 is
        // also treated that way.
        private float mLastFocusY;
        private float mWheelDelta;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            mLastFocusY = 0;
            mWheelDelta = 0;
            return super.onScaleBegin(scaleGestureDetector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (handleTwoFingerScroll(scaleGestureDetector)) {
                // Returning false keeps the detector's previous span, so the span change is
                // measured against the last zoom step. A slow spread that adds up to more than 5
                // px therefore becomes zooming.
                return false;
            }
            final float scaleFactor = scaleGestureDetector.getScaleFactor();
            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();
            int viewportWidth = mViewportSize.getWidth();
            int viewportHeight = mViewportSize.getHeight();
            int newWidth = (int)(getWidth() * scaleFactor);
            int newHeight = (int)(getHeight() * scaleFactor);
            // Zoom is kept between the fitted size and 4 times it. A step past the upper bound is
            // dropped, and returning true resets the detector's factor.
            if (newWidth < mUnscaledSize.getWidth()) {
                newWidth = mUnscaledSize.getWidth();
            } else if (newWidth > mUnscaledSize.getWidth() * MAX_SCALE_SIZE) {
                return true;
            }
            if (newHeight < mUnscaledSize.getHeight()) {
                newHeight = mUnscaledSize.getHeight();
            } else if (newHeight > mUnscaledSize.getHeight() * MAX_SCALE_SIZE) {
                return true;
            }
            // Offsets the position so the focus point stays roughly under the fingers. For
            // example, left 0, focusX 500 and factor 1.1 give 500 - 550 = -50. Clamping left and
            // top to 0 or less and then aligning the far edges keeps the viewport covered by the
            // frame.
            int left = (int)(getLeft() + focusX);
            int top = (int)(getTop() + focusY);
            left += (int)(-focusX * scaleFactor);
            if (left > 0) {
                left = 0;
            }
            top += (int)(-focusY * scaleFactor);
            if (top > 0) {
                top = 0;
            }
            if (left + newWidth < viewportWidth - 1) {
                left += viewportWidth - (left + newWidth);
            }
            if (top + newHeight < viewportHeight - 1) {
                top += viewportHeight - (top + newHeight);
            }
            // Positions the view directly rather than through layout params, and mRect records the
            // bounds for setScaledLayout.
            layout(left, top, left + newWidth, top + newHeight);
            postInvalidateOnAnimation();
            mRect.set(left, top, left + newWidth, top + newHeight);
            return true;
        }

        private boolean handleTwoFingerScroll(ScaleGestureDetector scaleGestureDetector) {
            float span = scaleGestureDetector.getCurrentSpan();
            float prevSpan = scaleGestureDetector.getPreviousSpan();
            float spanDiff = Math.abs(Math.round(span) - Math.round(prevSpan));
            // A span change of 5 px or less counts as a scroll. The first sample only moves the
            // pointer to the focus. Later samples add up the focus movement on y, and each 50 px
            // sends one wheel step, positive when the fingers move down.
            if (spanDiff <= 5) {
                float focusY = scaleGestureDetector.getFocusY();
                if (mLastFocusY != 0) {
                    int delta = Math.round(focusY - mLastFocusY);
                    mWheelDelta += delta;
                    if (mWheelDelta >= 50 || mWheelDelta <= -50) {
                        final int amount;
                        if (!MainActivity.sScreenFragment.macHost()) {
                            // The host kind sets the wheel unit: plus or minus 120 for other hosts
                            // and plus or minus 1 for mac hosts.
                            amount = mWheelDelta > 0 ? 120 : -120;
                        } else {
                            amount = mWheelDelta > 0 ? 1 : -1;
                        }
                        MainActivity.sScreenFragment.inputCursor().sendMouseClick(InputCursor.MouseType.WHEEL,
                                0, 0, amount);
                        mWheelDelta = 0;
                    }
                } else {
                    int posX = (int) scaleGestureDetector.getFocusX() + getScrollX();
                    int posY = (int) scaleGestureDetector.getFocusY() + getScrollY();
                    handleMouseEvent(InputCursor.MouseType.MOVED, posX, posY);
                    mMouseMoved = true;
                }
                mLastFocusY = focusY;
                return true;
            }
            return false;
        }
    };

    private boolean mMouseMoved;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        mKeyboard.sendKeyCode(keyCode, key, false);
        return true;
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent key) {
        mKeyboard.sendKeyCode(keyCode, key, true);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (motionEvent.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // A mouse wheel sends one step per event. Hover moves update the pointer like drags,
            // and the timer sends them. Other generic events go to the default handling.
            if (action == MotionEvent.ACTION_SCROLL) {
                float axisValue = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                onScrollWheelEvent(axisValue);
                return true;
            } else if (action == MotionEvent.ACTION_HOVER_MOVE) {
                int posX = (int) motionEvent.getX() + getScrollX();
                int posY = (int) motionEvent.getY() + getScrollY();
                handleMouseEvent(InputCursor.MouseType.MOVED, posX, posY);
                mMouseMoved = true;
                return true;
            }
        }
        return super.onGenericMotionEvent(motionEvent);
    }

    /**
     * Only the sign of the axis matters, so each event sends one step whatever its magnitude. A
     * zero axis sends nothing.
     */
    private void onScrollWheelEvent(float axisValue) {
        if (axisValue == 0) {
            return;
        }
        final int amount;
        if (!MainActivity.sScreenFragment.macHost()) {
            amount = axisValue > 0 ? 120 : -120;
        } else {
            amount = axisValue > 0 ? 1 : -1;
        }
        MainActivity.sScreenFragment.inputCursor().sendMouseClick(InputCursor.MouseType.WHEEL, 0, 0, amount);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // Hides the system pointer over this view, since onDraw paints the remote cursor itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return MainActivity.sScreenFragment.inputCursor().hiddenCursor();
        }
        return onResolvePointerIcon(event, pointerIndex);
    }

    /**
     * Pinch zoom limit relative to mUnscaledSize.
     */
    private static final int MAX_SCALE_SIZE = 4;
    /**
     * Upper bound of the grid step search in adjustScaledSize.
     */
    private static final int SCALE_STEP_SIZE = 16;
    private static final int MOUSE_INTERVAL_MS = 200;
    private GestureDetector mGestureDetector;
    private OverScroller mOverScroller;
    private ScaleGestureDetector mScaleDetector;
    private Bitmap mFrameBuffer;
    private Keyboard mKeyboard;
    /**
     * Set by the first successfully decoded frame. Once it is set, later frame-size changes refit
     * the layout at once.
     */
    private boolean mShowScreen;
}
