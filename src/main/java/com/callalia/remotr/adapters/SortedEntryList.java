/*
 * An ArrayList of Device entries that carries a comparator for sorting them.
 */
package com.callalia.remotr.adapters;

import com.callalia.remotr.model.Device;

import java.util.ArrayList;
import java.util.Comparator;

public final class SortedEntryList extends ArrayList<Device> {

    /**
     * Puts proxied devices before non-proxied ones and nulls last. Within the same group, the most
     * recently connected device comes first, so lastConnected 10 sorts ahead of 7.
     */
    final Comparator<Device> comparator = new Comparator<Device>() {

        @Override
        public int compare(final Device a, final Device b) {
            if (a == null && b == null) {
                return 0;
            } else if (a == null) {
                return 1;
            } else if (b != null && (!a.proxied || b.proxied)) {
                if (b.proxied && !a.proxied) {
                    return 1;
                } else {
                    return (a.lastConnected < b.lastConnected ? 1 : (a.lastConnected == b.lastConnected ? 0 : -1));
                }
            } else {
                return -1;
            }
        }
    };
}
