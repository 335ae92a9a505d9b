/*
 * Checks that IpAddress rejects malformed text, and that a Device read from JSON keeps one sorted
 * entry per address and kind, unchanged after a trip through Intent extras and through its own
 * JSON.
 */
package com.callalia.remotr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.callalia.remotr.net.IpAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void badAddressTextThrows() {
        // Too few parts, an octet above 255, a non-digit and empty text; the text is the message,
        // so a failure names its input.
        for (String text : new String[]{"1.2.3", "1.2.3.256", "1.2.x.4", ""}) {
            assertThrows(text, IllegalArgumentException.class, () -> new IpAddress(text));
        }
    }

    @Test
    public void addressesSortNumericallyOnePerAddressAndKindAndSurviveIntentAndJson() throws Exception {
        // A bad entry is skipped, a repeated one collapses; the proxy address is kept apart from the same direct one.
        Device device = new Device(new JSONObject("{Id: 5, Name: 'PC', Port: 9000, Type: 0, LastConnected: 42,"
                + " IP: '10.0.0.2', ProxyIP: '10.0.0.2', LocalIP: ['9.1.1.1', 'bad', '10.0.0.2']}"));
        ArrayList<IpAddress> expected = new ArrayList<>(Arrays.asList(
                new IpAddress("9.1.1.1"), new IpAddress("10.0.0.2"), new IpAddress("10.0.0.2", true)));
        assertEquals(expected, new ArrayList<>(device.addresses));
        assertTrue(device.proxied);

        Intent intent = new Intent();
        device.saveToIntent(intent);
        for (Device copy : new Device[]{new Device(intent), new Device(new JSONObject(device.toJSONObject().toString()))}) {
            assertEquals(expected, new ArrayList<>(copy.addresses));
            assertTrue(copy.proxied);
            // 42L because lastConnected is boxed as a Long, which never equals an Integer 42.
            assertEquals(Arrays.asList(5, 9000, 0, "PC", 42L),
                    Arrays.asList(copy.deviceId, copy.port, copy.type, copy.name, copy.lastConnected));
        }
    }
}
