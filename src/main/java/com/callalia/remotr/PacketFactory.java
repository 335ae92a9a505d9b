/*
 * Builds the byte packets for remote-control commands. Every packet starts with a 13-byte header
 * whose bytes 9 to 12 hold the payload length, little-endian, and the payload bytes follow. Fixed
 * commands are returned straight from static templates, and the mute, brightness and volume
 * builders patch payload bytes of their template in place. The JSON and login builders copy a
 * header into a new array and append encoded text, while input events fill a five-byte payload and
 * return a clone. Key presses flow through buildKeyPacket, which turns a key code plus modifiers
 * into scan-code arguments for buildEventPacket.
 */
package com.callalia.remotr;

import android.os.Build;
import android.view.KeyEvent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class PacketFactory {

    /**
     * Event codes written as a single byte at index 13 of the input-event packet; every value here
     * is at most 53, so the byte cast in buildEventPacket keeps it intact.
     */
    public enum EventType {

        EVENT_MOUSE_MOVE(0),
        EVENT_MOUSE_LEFT_UP(1),
        EVENT_MOUSE_LEFT_DOWN(2),
        EVENT_MOUSE_LEFT_CLICK(3),
        EVENT_MOUSE_LEFT_DOUBLE_CLICK(4),
        EVENT_MOUSE_MOVE_RELATIVE(5),
        EVENT_MOUSE_LEFT_UP_RELATIVE(6),
        EVENT_MOUSE_LEFT_DOWN_RELATIVE(7),
        EVENT_MOUSE_LEFT_CLICK_RELATIVE(8),
        EVENT_MOUSE_LEFT_DOUBLE_CLICK_RELATIVE(9),
        EVENT_MOUSE_RIGHT_UP(10),
        EVENT_MOUSE_RIGHT_DOWN(11),
        EVENT_MOUSE_RIGHT_CLICK(12),
        EVENT_MOUSE_RIGHT_DOUBLE_CLICK(13),
        EVENT_MOUSE_RIGHT_UP_RELATIVE(15),
        EVENT_MOUSE_RIGHT_DOWN_RELATIVE(16),
        EVENT_MOUSE_RIGHT_CLICK_UP_RELATIVE(17),
        EVENT_MOUSE_RIGHT_DOUBLE_CLICK_UP_RELATIVE(18),
        EVENT_MOUSE_MIDDLE_UP(20),
        EVENT_MOUSE_MIDDLE_DOWN(21),
        EVENT_MOUSE_MIDDLE_CLICK(22),
        EVENT_MOUSE_MIDDLE_DOUBLE_CLICK(23),
        EVENT_MOUSE_MIDDLE_UP_RELATIVE(25),
        EVENT_MOUSE_MIDDLE_DOWN_RELATIVE(26),
        EVENT_MOUSE_MIDDLE_CLICK_RELATIVE(27),
        EVENT_MOUSE_MIDDLE_DOUBLE_CLICK_RELATIVE(28),
        EVENT_MOUSE_WHEEL_FORWARD(30),
        EVENT_MOUSE_WHEEL_BACKWARD(31),
        EVENT_KEY_UP(40),
        EVENT_KEY_DOWN(41),
        EVENT_KEY_PRESS(42),
        EVENT_JOYSTICK_BUTTON(51),
        EVENT_JOYSTICK_AXIS1(52),
        EVENT_JOYSTICK_AXIS2(53);

        /**
         * The wire code for this event, not the ordinal, so gaps in the numbering have no effect
         * on what is sent.
         */
        final int value;

        EventType(int value) {
            this.value = value;
        }

    }

    /**
     * Static templates shared by all callers. In each one, byte 9 equals the number of bytes after
     * the 13-byte header; for example, the input-event template has 18 bytes and a length of 5.
     */
    private static final byte[] pingPacket = {82, 77, 65, 80, 6, 1, 0, 1, 0, 0, 0, 0, 0};
    /**
     * Differs from the ack template only in its final payload byte, 1 here and 0 there.
     */
    private static final byte[] pongPacket = {82, 77, 65, 80, 13, 1, 0, 1, 0, 1, 0, 0, 0, 1};
    private static final byte[] ackPacket = {82, 77, 65, 80, 13, 1, 0, 1, 0, 1, 0, 0, 0, 0};
    private static final byte[] handshakePacket = {82, 77, 65, 80, 2, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] emptyPacket = {82, 77, 65, 80, 2, 1, 0, 1, 0, 0x04, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] loginPacket = {82, 77, 65, 80, 0x13, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] closePacket = {82, 77, 65, 80, 0x00, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] unlockPacket = {82, 77, 65, 80, 0x18, 1, 0, 1, 0, 1, 0, 0, 0, 1};
    private static final byte[] lockPacket = {82, 77, 65, 80, 0x18, 1, 0, 1, 0, 1, 0, 0, 0, 0};
    private static final byte[] sleepPacket = {82, 77, 65, 80, 0x19, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] jsonPacket = {82, 77, 65, 80, 0x22, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] volumePacket = {82, 77, 65, 80, 0x09, 1, 0, 1, 0, 0x02, 0, 0, 0, 0, 0};
    private static final byte[] brightnessPacket = {82, 77, 65, 80, 0x17, 1, 0, 1, 0, (byte) 0x01, 0, 0, 0, 0};
    private static final byte[] mutePacket = {82, 77, 65, 80, 0x1F, 1, 0, 1, 0, (byte) 0x01, 0, 0, 0, 0};
    private static final byte[] resumePacket = {82, 77, 65, 80, 0x24, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] wakePacket = {82, 77, 65, 80, 0x27, 1, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] inputEventPacket = {82, 77, 65, 80, 0x03, 1, 0, 1, 0, 0x05, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns the template array itself, so the same instance comes back on every call and any
     * write by a caller shows up in later calls.
     */
    public static byte[] getClosePacket() {
        return closePacket;
    }


    /**
     * Writes the flag into the single payload byte and returns the shared template, so the flag
     * persists until the next call.
     */
    public static byte[] buildMutePacket(boolean mute) {
        mutePacket[13] = (byte) (mute ? 1 : 0);
        return mutePacket;
    }


    /**
     * Keeps only the low 8 bits: a value of 300 is sent as 44, and 256 as 0. Like buildMutePacket,
     * it patches and returns the shared array.
     */
    public static byte[] buildBrightnessPacket(int value) {
        brightnessPacket[13] = (byte) (value & 0xff);
        return brightnessPacket;
    }


    /**
     * Wraps four string fields in a JSON object and appends it after a fresh copy of the JSON
     * header. The template is copied, not patched, so each call gets its own array whose length
     * depends on the text.
     */
    public static byte[] buildJsonPacket(final String path, final String args, final String messageId, final String name) {
        // Stays null if building the object throws, which makes the method return null instead of
        // a packet.
        String json = null;
        JSONObject obj = new JSONObject();
        try {
            // A null argument is stored as an empty string, so all four keys are always present in
            // the object.
            obj.put("path", path == null ? "" : path);
            obj.put("args", args == null ? "" : args);
            obj.put("messageId", messageId == null ? "" : messageId);
            obj.put("name", name == null ? "" : name);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns null for a null or empty result, so callers must check before sending.
        if (json != null && json.length() > 0) {
            // The length field must count encoded bytes, not characters, because a character
            // outside ASCII can take more than one byte in the default charset.
            byte[] jsonData = json.getBytes(Charset.defaultCharset());
            byte[] packet = new byte[jsonPacket.length + jsonData.length];
            System.arraycopy(jsonPacket, 0, packet, 0, jsonPacket.length);
            System.arraycopy(jsonData, 0, packet, jsonPacket.length, jsonData.length);
            // payload length, little-endian
            packet[9] = (byte) (jsonData.length & 0xff);
            // Worked example: a 300-byte payload is 0x12C, so bytes 9 to 12 become 0x2C, 0x01,
            // 0x00, 0x00.
            packet[10] = (byte) (jsonData.length >> 8 & 0xff);
            packet[11] = (byte) (jsonData.length >> 16 & 0xff);
            packet[12] = (byte) (jsonData.length >> 24 & 0xff);
            return packet;
        }

        // Reached only when the JSON could not be built.
        return null;
    }

    /**
     * Writes a 16-bit little-endian value into payload bytes 13 and 14. For example, 300 gives
     * 0x2C then 0x01; bits above 16 are dropped. The shared template is patched and returned.
     */
    public static byte[] buildVolumePacket(int value) {
        volumePacket[13] = (byte) (value & 0xff);
        volumePacket[14] = (byte) (value >> 8 & 0xff);
        return volumePacket;
    }

    /**
     * Like the other get methods, this returns the shared template unchanged.
     */
    public static byte[] getResumePacket() {
        return resumePacket;
    }

    public static byte[] getPingPacket() {
        return pingPacket;
    }

    public static byte[] getPongPacket() {
        return pongPacket;
    }

    public static byte[] getAckPacket() {
        return ackPacket;
    }

    /**
     * Differs from the lock template only in its last byte, 1 here and 0 there.
     */
    public static byte[] getUnlockPacket() {
        return unlockPacket;
    }

    public static byte[] getLockPacket() {
        return lockPacket;
    }

    public static byte[] getSleepPacket() {
        return sleepPacket;
    }

    /**
     * Builds the login JSON by string concatenation rather than JSONObject. It copies the login
     * header into a new array and sets the length field from the encoded payload, the same way
     * buildJsonPacket does.
     */
    public static byte[] buildLoginPacket(String uid, int sid, String token) {
        // String.valueOf turns a null uid or token into the text "null", unlike buildJsonPacket,
        // which uses an empty string. JSONObject.quote adds the quotes and escapes the values, sid
        // is inserted as a bare number, and name comes from the device brand and model.
        byte[] jsonData = ("{ \"uid\": " + JSONObject.quote(String.valueOf(uid)) + ", \"sid\": " + sid + ", \"token\": " + JSONObject.quote(String.valueOf(token)) + ", \"name\": " + JSONObject.quote(Build.BRAND + " " + Build.MODEL) + "}").getBytes(Charset.defaultCharset());
        // The header is 13 bytes, so with a 60-byte payload the packet is 73 bytes long.
        byte[] packet = new byte[loginPacket.length + jsonData.length];
        System.arraycopy(loginPacket, 0, packet, 0, loginPacket.length);
        System.arraycopy(jsonData, 0, packet, loginPacket.length, jsonData.length);
        // payload length, little-endian
        packet[9] = (byte) (jsonData.length & 0xff);
        packet[10] = (byte) (jsonData.length >> 8 & 0xff);
        packet[11] = (byte) (jsonData.length >> 16 & 0xff);
        packet[12] = (byte) (jsonData.length >> 24 & 0xff);
        return packet;
    }

    public static byte[] getHandshakePacket() {
        return handshakePacket;
    }

    /**
     * Sends the event with both values set to zero.
     */
    public static byte[] buildEventPacket(EventType eventType) {
        return buildEventPacket(eventType, 0, 0);
    }

    /**
     * Fills the five-byte payload: index 13 holds the event code, indexes 14 and 15 hold value1
     * little-endian, and indexes 16 and 17 hold value2. Only the low 16 bits of each value are
     * sent.
     */
    public static byte[] buildEventPacket(EventType eventType, int value1, int value2) {
        inputEventPacket[13] = (byte) eventType.value;
        // A value of 0xe048 gives 0x48 at index 14 and 0xe0 at index 15.
        inputEventPacket[14] = (byte) value1;
        inputEventPacket[15] = (byte) (value1 >>> 8);
        inputEventPacket[16] = (byte) value2;
        inputEventPacket[17] = (byte) (value2 >>> 8);
        // The template keeps the values written by the last call, but each caller receives its own
        // copy.
        return inputEventPacket.clone();
    }

    // Maps an Android key code to a PC keyboard scan code; returns null for unmapped keys.
    public static byte[] buildKeyPacket(final EventType eventType, KeyEvent event) {
        // Zero marks an unmapped key code, since no case assigns zero.
        int key = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_FORWARD_DEL:
                key = 0x53;
                break;
            case KeyEvent.KEYCODE_DEL:
                key = 0x0e;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Extended keys put 0xe0 in the high byte; buildEventPacket splits it into the
                // second byte of value1.
                key = 0xe048;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = 0xe050;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = 0xe04b;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = 0xe04d;
                break;
            case KeyEvent.KEYCODE_CLEAR:
                key = 0x4c;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                key = 0x01;
                break;
            case KeyEvent.KEYCODE_TAB:
                key = 0x0f;
                break;
            case KeyEvent.KEYCODE_0:
                key = 0x0b;
                break;
            case KeyEvent.KEYCODE_1:
                key = 0x02;
                break;
            case KeyEvent.KEYCODE_2:
                key = 0x03;
                break;
            case KeyEvent.KEYCODE_3:
                key = 0x04;
                break;
            case KeyEvent.KEYCODE_4:
                key = 0x05;
                break;
            case KeyEvent.KEYCODE_5:
                key = 0x06;
                break;
            case KeyEvent.KEYCODE_6:
                key = 0x07;
                break;
            case KeyEvent.KEYCODE_7:
                key = 0x08;
                break;
            case KeyEvent.KEYCODE_8:
                key = 0x09;
                break;
            case KeyEvent.KEYCODE_9:
                key = 0x0a;
                break;
            case KeyEvent.KEYCODE_A:
                key = 0x1e;
                break;
            case KeyEvent.KEYCODE_B:
                key = 0x30;
                break;
            case KeyEvent.KEYCODE_C:
                key = 0x2e;
                break;
            case KeyEvent.KEYCODE_D:
                key = 0x20;
                break;
            case KeyEvent.KEYCODE_E:
                key = 0x12;
                break;
            case KeyEvent.KEYCODE_F:
                key = 0x21;
                break;
            case KeyEvent.KEYCODE_G:
                key = 0x22;
                break;
            case KeyEvent.KEYCODE_H:
                key = 0x23;
                break;
            case KeyEvent.KEYCODE_I:
                key = 0x17;
                break;
            case KeyEvent.KEYCODE_J:
                key = 0x24;
                break;
            case KeyEvent.KEYCODE_K:
                key = 0x25;
                break;
            case KeyEvent.KEYCODE_L:
                key = 0x26;
                break;
            case KeyEvent.KEYCODE_M:
                key = 0x32;
                break;
            case KeyEvent.KEYCODE_N:
                key = 0x31;
                break;
            case KeyEvent.KEYCODE_O:
                key = 0x18;
                break;
            case KeyEvent.KEYCODE_P:
                key = 0x19;
                break;
            case KeyEvent.KEYCODE_Q:
                key = 0x10;
                break;
            case KeyEvent.KEYCODE_APOSTROPHE:
                key = 0x28;
                break;
            case KeyEvent.KEYCODE_R:
                key = 0x13;
                break;
            case KeyEvent.KEYCODE_S:
                key = 0x1f;
                break;
            case KeyEvent.KEYCODE_T:
                key = 0x14;
                break;
            case KeyEvent.KEYCODE_U:
                key = 0x16;
                break;
            case KeyEvent.KEYCODE_V:
                key = 0x2f;
                break;
            case KeyEvent.KEYCODE_W:
                key = 0x11;
                break;
            case KeyEvent.KEYCODE_X:
                key = 0x2d;
                break;
            case KeyEvent.KEYCODE_Y:
                key = 0x15;
                break;
            case KeyEvent.KEYCODE_Z:
                key = 0x2c;
                break;
            case KeyEvent.KEYCODE_COMMA:
                key = 0x33;
                break;
            case KeyEvent.KEYCODE_PERIOD:
                key = 0x34;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                key = 0x38;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                key = 0x36;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                key = 0x2a;
                break;
            // Both Ctrl keys produce the same code, so the receiver cannot tell left from right.
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                key = 0x1d;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                key = 0x3a;
                break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                key = 0x46;
                break;
            case KeyEvent.KEYCODE_NUM_LOCK:
                key = 0x45;
                break;
            case KeyEvent.KEYCODE_SPACE:
                key = 0x39;
                break;
            case KeyEvent.KEYCODE_ENTER:
                key = 0x1c;
                break;
            case KeyEvent.KEYCODE_GRAVE:
                key = 0x29;
                break;
            case KeyEvent.KEYCODE_MINUS:
                key = 0x0C;
                break;
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_PLUS:
                key = 0x0D;
                break;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                key = 0x1A;
                break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                key = 0x1B;
                break;
            case KeyEvent.KEYCODE_BACKSLASH:
                key = 0x2B;
                break;
            case KeyEvent.KEYCODE_SEMICOLON:
                key = 0x27;
                break;
            case KeyEvent.KEYCODE_SLASH:
                key = 0x35;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                key = 0xe022;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                key = 0xe024;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                key = 0xe019;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                key = 0xe010;
                break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                key = 0x4A;
                break;
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                key = 0x4E;
                break;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                key = 0xe035;
                break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                key = 0x37;
                break;
            case KeyEvent.KEYCODE_NUMPAD_0:
                key = 0x52;
                break;
            case KeyEvent.KEYCODE_NUMPAD_1:
                key = 0x4F;
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                key = 0x50;
                break;
            case KeyEvent.KEYCODE_NUMPAD_3:
                key = 0x51;
                break;
            case KeyEvent.KEYCODE_NUMPAD_4:
                key = 0x4B;
                break;
            case KeyEvent.KEYCODE_NUMPAD_5:
                key = 0x4C;
                break;
            case KeyEvent.KEYCODE_NUMPAD_6:
                key = 0x4D;
                break;
            case KeyEvent.KEYCODE_NUMPAD_7:
                key = 0x47;
                break;
            case KeyEvent.KEYCODE_NUMPAD_8:
                key = 0x48;
                break;
            case KeyEvent.KEYCODE_NUMPAD_9:
                key = 0x49;
                break;
            // Shares its code with NUMPAD_0, just as Home, End, Page Up and Page Down share theirs
            // with numpad 7, 1, 9 and 3.
            case KeyEvent.KEYCODE_INSERT:
                key = 0x52;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                key = 0x47;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                key = 0x4F;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                key = 0x49;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                key = 0x51;
                break;
            case KeyEvent.KEYCODE_F1:
                key = 0x3B;
                break;
            case KeyEvent.KEYCODE_F2:
                key = 0x3C;
                break;
            case KeyEvent.KEYCODE_F3:
                key = 0x3D;
                break;
            case KeyEvent.KEYCODE_F4:
                key = 0x3E;
                break;
            case KeyEvent.KEYCODE_F5:
                key = 0x3F;
                break;
            case KeyEvent.KEYCODE_F6:
                key = 0x40;
                break;
            case KeyEvent.KEYCODE_F7:
                key = 0x41;
                break;
            case KeyEvent.KEYCODE_F8:
                key = 0x42;
                break;
            case KeyEvent.KEYCODE_F9:
                key = 0x43;
                break;
            case KeyEvent.KEYCODE_F10:
                key = 0x44;
                break;
            case KeyEvent.KEYCODE_F11:
                key = 0x57;
                break;
            case KeyEvent.KEYCODE_F12:
                key = 0x58;
                break;
            // Sends the same code as FORWARD_DEL.
            case KeyEvent.KEYCODE_NUMPAD_COMMA:
                key = 0x53;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                key = 0xe030;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                key = 0xe02e;
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                key = 0xe020;
                break;
        }

        // Worked example: Ctrl+Shift+A gives key 0x1e and action 0x06, so payload bytes 14 to 17
        // are 0x1e, 0x00, 0x06, 0x00.
        if (key != 0) {
            // modifier flags: 1 = Alt, 2 = Ctrl, 4 = Shift
            int action = 0;
            if (event.isAltPressed()) {
                action |= 0x01;
            }
            if (event.isCtrlPressed()) {
                action |= 0x02;
            }
            if (event.isShiftPressed()) {
                action |= 0x04;
            }
            // The scan code travels as value1 and the modifier flags as value2, and the event type
            // passed in by the caller is sent as given.
            return buildEventPacket(eventType, key, action);
        }
        // Unmapped keys produce no packet, and callers must handle the null.
        return null;
    }

}
