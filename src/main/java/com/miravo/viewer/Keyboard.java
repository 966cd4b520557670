package com.miravo.viewer;

import android.view.KeyEvent;

/**
 * Translates Android key codes into Windows virtual-key codes and sends each press or release to
 * the remote session as a 4-byte keyboard input packet.
 */
public class Keyboard {

    /**
     * Marks table slots with no Windows equivalent. It is 0x100 (256), one past the largest byte
     * value, and every real code in the table is 222 or lower, so it can never be mistaken for a
     * real key. The table is a short[] rather than a byte[] so that 256 fits.
     */
    private static final int INVALID_KEYCODE = 0x100;

    //     windows key code           Android key code            Android KeyEvent.KEYCODE_*         virtual key name
    private final short KeyEventToWinKeyMap[] = new short[] {
             INVALID_KEYCODE,           // 0x0000                      KeyEvent.KEYCODE_UNKNOWN           VK_?
             INVALID_KEYCODE,           // 0x0001                      KeyEvent.KEYCODE_SOFT_LEFT         VK_?
             INVALID_KEYCODE,           // 0x0002                      KeyEvent.KEYCODE_SOFT_RIGHT        VK_?
             INVALID_KEYCODE,           // 0x0003                      KeyEvent.KEYCODE_HOME              VK_?
             166,                       // 0x0004                      KeyEvent.KEYCODE_BACK              VK_BROWSER_BACK
             INVALID_KEYCODE,           // 0x0005                      KeyEvent.KEYCODE_CALL              VK_?
             INVALID_KEYCODE,           // 0x0006                      KeyEvent.KEYCODE_ENDCALL           VK_?
             48,                        // 0x0007                      KeyEvent.KEYCODE_0                 VK_0
             49,                        // 0x0008                      KeyEvent.KEYCODE_1                 VK_1
             50,                        // 0x0009                      KeyEvent.KEYCODE_2                 VK_2
             51,                        // 0x000a                      KeyEvent.KEYCODE_3                 VK_3
             52,                        // 0x000b                      KeyEvent.KEYCODE_4                 VK_4
             53,                        // 0x000c                      KeyEvent.KEYCODE_5                 VK_5
             54,                        // 0x000d                      KeyEvent.KEYCODE_6                 VK_6
             55,                        // 0x000e                      KeyEvent.KEYCODE_7                 VK_7
             56,                        // 0x000f                      KeyEvent.KEYCODE_8                 VK_8
             57,                        // 0x0010                      KeyEvent.KEYCODE_9                 VK_9
             INVALID_KEYCODE,           // 0x0011                      KeyEvent.KEYCODE_STAR              VK_?
             INVALID_KEYCODE,           // 0x0012                      KeyEvent.KEYCODE_POUND             VK_?
             38,                        // 0x0013                      KeyEvent.KEYCODE_DPAD_UP           VK_UP
             40,                        // 0x0014                      KeyEvent.KEYCODE_DPAD_DOWN         VK_DOWN
             37,                        // 0x0015                      KeyEvent.KEYCODE_DPAD_LEFT         VK_LEFT
             39,                        // 0x0016                      KeyEvent.KEYCODE_DPAD_RIGHT        VK_RIGHT
             INVALID_KEYCODE,           // 0x0017                      KeyEvent.KEYCODE_DPAD_CENTER       VK_?
             175,                       // 0x0018                      KeyEvent.KEYCODE_VOLUME_UP         VK_VOLUME_UP
             174,                       // 0x0019                      KeyEvent.KEYCODE_VOLUME_DOWN       VK_VOLUME_DOWN
             INVALID_KEYCODE,           // 0x001a                      KeyEvent.KEYCODE_POWER             VK_?
             INVALID_KEYCODE,           // 0x001b                      KeyEvent.KEYCODE_CAMERA            VK_?
             INVALID_KEYCODE,           // 0x001c                      KeyEvent.KEYCODE_CLEAR             VK_?
             65,                        // 0x001d                      KeyEvent.KEYCODE_A                 VK_A
             66,                        // 0x001e                      KeyEvent.KEYCODE_B                 VK_B
             67,                        // 0x001f                      KeyEvent.KEYCODE_C                 VK_C
             68,                        // 0x0020                      KeyEvent.KEYCODE_D                 VK_D
             69,                        // 0x0021                      KeyEvent.KEYCODE_E                 VK_E
             70,                        // 0x0022                      KeyEvent.KEYCODE_F                 VK_F
             71,                        // 0x0023                      KeyEvent.KEYCODE_G                 VK_G
             72,                        // 0x0024                      KeyEvent.KEYCODE_H                 VK_H
             73,                        // 0x0025                      KeyEvent.KEYCODE_I                 VK_I
             74,                        // 0x0026                      KeyEvent.KEYCODE_J                 VK_J
             75,                        // 0x0027                      KeyEvent.KEYCODE_K                 VK_K
             76,                        // 0x0028                      KeyEvent.KEYCODE_L                 VK_L
             77,                        // 0x0029                      KeyEvent.KEYCODE_M                 VK_M
             78,                        // 0x002a                      KeyEvent.KEYCODE_N                 VK_N
             79,                        // 0x002b                      KeyEvent.KEYCODE_O                 VK_O
             80,                        // 0x002c                      KeyEvent.KEYCODE_P                 VK_P
             81,                        // 0x002d                      KeyEvent.KEYCODE_Q                 VK_Q
             82,                        // 0x002e                      KeyEvent.KEYCODE_R                 VK_R
             83,                        // 0x002f                      KeyEvent.KEYCODE_S                 VK_S
             84,                        // 0x0030                      KeyEvent.KEYCODE_T                 VK_T
             85,                        // 0x0031                      KeyEvent.KEYCODE_U                 VK_U
             86,                        // 0x0032                      KeyEvent.KEYCODE_V                 VK_V
             87,                        // 0x0033                      KeyEvent.KEYCODE_W                 VK_W
             88,                        // 0x0034                      KeyEvent.KEYCODE_X                 VK_X
             89,                        // 0x0035                      KeyEvent.KEYCODE_Y                 VK_Y
             90,                        // 0x0036                      KeyEvent.KEYCODE_Z                 VK_Z
             188,                       // 0x0037                      KeyEvent.KEYCODE_COMMA             VK_OEM_COMMA
             190,                       // 0x0038                      KeyEvent.KEYCODE_PERIOD            VK_OEM_PERIOD
             18,                        // 0x0039                      KeyEvent.KEYCODE_ALT_LEFT          VK_MENU
             165,                       // 0x003a                      KeyEvent.KEYCODE_ALT_RIGHT         VK_RMENU
             16,                        // 0x003b                      KeyEvent.KEYCODE_SHIFT_LEFT        VK_SHIFT
             161,                       // 0x003c                      KeyEvent.KEYCODE_SHIFT_RIGHT       VK_RSHIFT
             9,                         // 0x003d                      KeyEvent.KEYCODE_TAB               VK_TAB
             32,                        // 0x003e                      KeyEvent.KEYCODE_SPACE             VK_SPACE
             INVALID_KEYCODE,           // 0x003f                      KeyEvent.KEYCODE_SYM               VK_?
             182,                       // 0x0040                      KeyEvent.KEYCODE_EXPLORER          VK_LAUNCH_APP1
             180,                       // 0x0041                      KeyEvent.KEYCODE_ENVELOPE          VK_LAUNCH_MAIL
             13,                        // 0x0042                      KeyEvent.KEYCODE_ENTER             VK_RETURN
             8,                         // 0x0043                      KeyEvent.KEYCODE_DEL               VK_BACK
             192,                       // 0x0044                      KeyEvent.KEYCODE_GRAVE             VK_OEM_3
             189,                       // 0x0045                      KeyEvent.KEYCODE_MINUS             VK_OEM_MINUS
             187,                       // 0x0046                      KeyEvent.KEYCODE_EQUALS            VK_OEM_PLUS
             219,                       // 0x0047                      KeyEvent.KEYCODE_LEFT_BRACKET      VK_OEM_4
             221,                       // 0x0048                      KeyEvent.KEYCODE_RIGHT_BRACKET     VK_OEM_6
             220,                       // 0x0049                      KeyEvent.KEYCODE_BACKSLASH         VK_OEM_5
             186,                       // 0x004a                      KeyEvent.KEYCODE_SEMICOLON         VK_OEM_1
             222,                       // 0x004b                      KeyEvent.KEYCODE_APOSTROPHE        VK_OEM_7
             191,                       // 0x004c                      KeyEvent.KEYCODE_SLASH             VK_OEM_2
             INVALID_KEYCODE,           // 0x004d                      KeyEvent.KEYCODE_AT                VK_?
             INVALID_KEYCODE,           // 0x004e                      KeyEvent.KEYCODE_NUM               VK_?
             INVALID_KEYCODE,           // 0x004f                      KeyEvent.KEYCODE_HEADSETHOOK       VK_?
             INVALID_KEYCODE,           // 0x0050                      KeyEvent.KEYCODE_FOCUS             VK_?
             INVALID_KEYCODE,           // 0x0051                      KeyEvent.KEYCODE_PLUS              VK_?
             93,                        // 0x0052                      KeyEvent.KEYCODE_MENU              VK_APPS
             INVALID_KEYCODE,           // 0x0053                      KeyEvent.KEYCODE_NOTIFICATION      VK_?
             170,                       // 0x0054                      KeyEvent.KEYCODE_SEARCH            VK_BROWSER_SEARCH
             179,                       // 0x0055                      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE  VK_MEDIA_PLAY_PAUSE
             178,                       // 0x0056                      KeyEvent.KEYCODE_MEDIA_STOP        VK_MEDIA_STOP
             176,                       // 0x0057                      KeyEvent.KEYCODE_MEDIA_NEXT        VK_MEDIA_NEXT_TRACK
             177,                       // 0x0058                      KeyEvent.KEYCODE_MEDIA_PREVIOUS    VK_MEDIA_PREV_TRACK
             INVALID_KEYCODE,           // 0x0059                      KeyEvent.KEYCODE_MEDIA_REWIND      VK_?
             INVALID_KEYCODE,           // 0x005a                      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD VK_?
             INVALID_KEYCODE,           // 0x005b                      KeyEvent.KEYCODE_MUTE              VK_?
             33,                        // 0x005c                      KeyEvent.KEYCODE_PAGE_UP           VK_PRIOR
             34,                        // 0x005d                      KeyEvent.KEYCODE_PAGE_DOWN         VK_NEXT
             INVALID_KEYCODE,           // 0x005e                      KeyEvent.KEYCODE_PICTSYMBOLS       VK_?
             INVALID_KEYCODE,           // 0x005f                      KeyEvent.KEYCODE_SWITCH_CHARSET    VK_?
             INVALID_KEYCODE,           // 0x0060                      KeyEvent.KEYCODE_BUTTON_A          VK_?
             INVALID_KEYCODE,           // 0x0061                      KeyEvent.KEYCODE_BUTTON_B          VK_?
             INVALID_KEYCODE,           // 0x0062                      KeyEvent.KEYCODE_BUTTON_C          VK_?
             INVALID_KEYCODE,           // 0x0063                      KeyEvent.KEYCODE_BUTTON_X          VK_?
             INVALID_KEYCODE,           // 0x0064                      KeyEvent.KEYCODE_BUTTON_Y          VK_?
             INVALID_KEYCODE,           // 0x0065                      KeyEvent.KEYCODE_BUTTON_Z          VK_?
             INVALID_KEYCODE,           // 0x0066                      KeyEvent.KEYCODE_BUTTON_L1         VK_?
             INVALID_KEYCODE,           // 0x0067                      KeyEvent.KEYCODE_BUTTON_R1         VK_?
             INVALID_KEYCODE,           // 0x0068                      KeyEvent.KEYCODE_BUTTON_L2         VK_?
             INVALID_KEYCODE,           // 0x0069                      KeyEvent.KEYCODE_BUTTON_R2         VK_?
             INVALID_KEYCODE,           // 0x006a                      KeyEvent.KEYCODE_BUTTON_THUMBL     VK_?
             INVALID_KEYCODE,           // 0x006b                      KeyEvent.KEYCODE_BUTTON_THUMBR     VK_?
             INVALID_KEYCODE,           // 0x006c                      KeyEvent.KEYCODE_BUTTON_START      VK_?
             INVALID_KEYCODE,           // 0x006d                      KeyEvent.KEYCODE_BUTTON_SELECT     VK_?
             INVALID_KEYCODE,           // 0x006e                      KeyEvent.KEYCODE_BUTTON_MODE       VK_?
             27,                        // 0x006f                      KeyEvent.KEYCODE_ESCAPE            VK_ESCAPE
             46,                        // 0x0070                      KeyEvent.KEYCODE_FORWARD_DEL       VK_DELETE
             17,                        // 0x0071                      KeyEvent.KEYCODE_CTRL_LEFT         VK_CONTROL
             163,                       // 0x0072                      KeyEvent.KEYCODE_CTRL_RIGHT        VK_RCONTROL
             20,                        // 0x0073                      KeyEvent.KEYCODE_CAPS_LOCK         VK_CAPITAL
             145,                       // 0x0074                      KeyEvent.KEYCODE_SCROLL_LOCK       VK_SCROLL
             INVALID_KEYCODE,           // 0x0075                      KeyEvent.KEYCODE_META_LEFT         VK_?
             INVALID_KEYCODE,           // 0x0076                      KeyEvent.KEYCODE_META_RIGHT        VK_?
             INVALID_KEYCODE,           // 0x0077                      KeyEvent.KEYCODE_FUNCTION          VK_?
             44,                        // 0x0078                      KeyEvent.KEYCODE_SYSRQ             VK_SNAPSHOT
             19,                        // 0x0079                      KeyEvent.KEYCODE_BREAK             VK_PAUSE
             36,                        // 0x007a                      KeyEvent.KEYCODE_MOVE_HOME         VK_HOME
             35,                        // 0x007b                      KeyEvent.KEYCODE_MOVE_END          VK_END
             45,                        // 0x007c                      KeyEvent.KEYCODE_INSERT            VK_INSERT
             167,                       // 0x007d                      KeyEvent.KEYCODE_FORWARD           VK_BROWSER_FORWARD
             INVALID_KEYCODE,           // 0x007e                      KeyEvent.KEYCODE_MEDIA_PLAY        VK_?
             INVALID_KEYCODE,           // 0x007f                      KeyEvent.KEYCODE_MEDIA_PAUSE       VK_?
             INVALID_KEYCODE,           // 0x0080                      KeyEvent.KEYCODE_MEDIA_CLOSE       VK_?
             INVALID_KEYCODE,           // 0x0081                      KeyEvent.KEYCODE_MEDIA_EJECT       VK_?
             INVALID_KEYCODE,           // 0x0082                      KeyEvent.KEYCODE_MEDIA_RECORD      VK_?
             112,                       // 0x0083                      KeyEvent.KEYCODE_F1                VK_F1
             113,                       // 0x0084                      KeyEvent.KEYCODE_F2                VK_F2
             114,                       // 0x0085                      KeyEvent.KEYCODE_F3                VK_F3
             115,                       // 0x0086                      KeyEvent.KEYCODE_F4                VK_F4
             116,                       // 0x0087                      KeyEvent.KEYCODE_F5                VK_F5
             117,                       // 0x0088                      KeyEvent.KEYCODE_F6                VK_F6
             118,                       // 0x0089                      KeyEvent.KEYCODE_F7                VK_F7
             119,                       // 0x008a                      KeyEvent.KEYCODE_F8                VK_F8
             120,                       // 0x008b                      KeyEvent.KEYCODE_F9                VK_F9
             121,                       // 0x008c                      KeyEvent.KEYCODE_F10               VK_F10
             122,                       // 0x008d                      KeyEvent.KEYCODE_F11               VK_F11
             123,                       // 0x008e                      KeyEvent.KEYCODE_F12               VK_F12
             144,                       // 0x008f                      KeyEvent.KEYCODE_NUM_LOCK          VK_NUMLOCK
             96,                        // 0x0090                      KeyEvent.KEYCODE_NUMPAD_0          VK_NUMPAD0
             97,                        // 0x0091                      KeyEvent.KEYCODE_NUMPAD_1          VK_NUMPAD1
             98,                        // 0x0092                      KeyEvent.KEYCODE_NUMPAD_2          VK_NUMPAD2
             99,                        // 0x0093                      KeyEvent.KEYCODE_NUMPAD_3          VK_NUMPAD3
             100,                       // 0x0094                      KeyEvent.KEYCODE_NUMPAD_4          VK_NUMPAD4
             101,                       // 0x0095                      KeyEvent.KEYCODE_NUMPAD_5          VK_NUMPAD5
             102,                       // 0x0096                      KeyEvent.KEYCODE_NUMPAD_6          VK_NUMPAD6
             103,                       // 0x0097                      KeyEvent.KEYCODE_NUMPAD_7          VK_NUMPAD7
             104,                       // 0x0098                      KeyEvent.KEYCODE_NUMPAD_8          VK_NUMPAD8
             105,                       // 0x0099                      KeyEvent.KEYCODE_NUMPAD_9          VK_NUMPAD9
             111,                       // 0x009a                      KeyEvent.KEYCODE_NUMPAD_DIVIDE     VK_DIVIDE
             106,                       // 0x009b                      KeyEvent.KEYCODE_NUMPAD_MULTIPLY   VK_MULTIPLY
             109,                       // 0x009c                      KeyEvent.KEYCODE_NUMPAD_SUBTRACT   VK_SUBTRACT
             107,                       // 0x009d                      KeyEvent.KEYCODE_NUMPAD_ADD        VK_ADD
             110,                       // 0x009e                      KeyEvent.KEYCODE_NUMPAD_DOT        VK_DECIMAL
             INVALID_KEYCODE,           // 0x009f                      KeyEvent.KEYCODE_NUMPAD_COMMA      VK_?
             13,                        // 0x00a0                      KeyEvent.KEYCODE_NUMPAD_ENTER      VK_RETURN
             187,                       // 0x00a1                      KeyEvent.KEYCODE_NUMPAD_EQUALS     VK_OEM_PLUS
             INVALID_KEYCODE,           // 0x00a2                      KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN VK_?
             INVALID_KEYCODE,           // 0x00a3                      KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN VK_?
             173,                       // 0x00a4                      KeyEvent.KEYCODE_VOLUME_MUTE       VK_VOLUME_MUTE
};

    /**
     * The table is indexed directly by the Android key code, so each row's position must equal its
     * KeyEvent.KEYCODE_* value. Inserting or deleting one row shifts every later key to the wrong
     * Windows code. Codes above the last row (0x00a4, VOLUME_MUTE) are rejected rather than
     * mapped. Several Android keys share a Windows code: ENTER and NUMPAD_ENTER both send 13, and
     * EQUALS and NUMPAD_EQUALS both send 187, so the remote cannot tell them apart. Left Alt,
     * Shift and Ctrl send the generic codes 18, 16 and 17, while the right-hand keys send the
     * side-specific 165, 161 and 163. Returns false without sending anything when the key is not
     * forwarded, and true once the packet has been handed to the screen fragment. The event
     * argument is not read; only keyCode and up decide the packet.
     */
    public boolean sendKeyCode(int keyCode, KeyEvent event, boolean up) {
        // Keys are forwarded only while the screen fragment's input cursor reports it is in
        // control. Otherwise nothing is sent and the key is reported as unhandled.
        if (!MainActivity.sScreenFragment.inputCursor().inControl()) return false;
        // This bound keeps the lookup inside the table for codes past 0x00a4, for example
        // KEYCODE_VOLUME_MUTE + 1.
        if (keyCode >= KeyEventToWinKeyMap.length) return false;
        short winKeyCode = KeyEventToWinKeyMap[keyCode];
        // Slots holding INVALID_KEYCODE (HOME, POWER, META_LEFT, the gamepad buttons and others)
        // produce no packet.
        if (winKeyCode == INVALID_KEYCODE) return false;

        // Packet layout: byte 0 is the input type, byte 1 is the keyboard flags, bytes 2-3 are the
        // Windows key code. For example, pressing A (Android 0x1d) yields type 1, flags 0, key 65;
        // releasing it yields type 1, flags 2, key 65.
        byte[] packet = new byte[RdpPacket.DATA_KEYBD_LEN];

        RdpSession.setNextDataUbyte((short) RdpPacket.InputType.KEYBD, packet, 0);
        // The flag is 2 for a key release and 0 for a key press. No other flag bits are ever set
        // here, so extended-key distinctions are not carried.
        RdpSession.setNextDataUbyte(up ? (short) 2 : (short) 0, packet, 1); // keyboard flags
        // The code is written as an unsigned 16-bit value even though every mapped code fits in
        // one byte.
        RdpSession.setNextDataUshort(winKeyCode, packet, 2); // key code

        MainActivity.sScreenFragment.sendRdpPacket(packet, packet.length, RdpPacket.DataType.INPUT, false, 1);

        return true;
    }

}
