/*
 * Keeps the list of streamer devices and renders each one as a row. The list combines manually
 * added entries saved in shared preferences with those returned by a StreamersRequest. New devices
 * flow through addOrUpdate into mergeAt, which either appends a device or merges its fields into
 * an equal existing entry. Any change refreshes the list, rewrites the saved entries when the
 * incoming device has type 0, and may start a HostConnector check whose subscription joins the
 * shared CompositeSubscription. The overridden notifyDataSetChanged sorts the backing
 * SortedEntryList with its comparator before each refresh.
 */
package com.callalia.remotr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callalia.remotr.R;
import com.callalia.remotr.api.StreamersRequest;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.net.IpAddress;
import com.callalia.remotr.tasks.HostConnector;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class StreamerAdapter extends ArrayAdapter<Device> {
    public SharedPreferences prefs;
    public CompositeSubscription subscriptions;
    private final RequestQueue requestQueue;
    /**
     * Preference key holding a JSON array of the type 0 devices, written by saveManualStreamers
     * and read by fetchStreamers.
     */
    private final String manualStreamersKey = "ManuallyAddedStreamers";
    private final SortedEntryList streamers;
    /**
     * The same SortedEntryList is handed to ArrayAdapter as backing storage and kept here, so
     * notifyDataSetChanged can sort it in place.
     */
    public StreamerAdapter(SharedPreferences prefs, RequestQueue requestQueue, CompositeSubscription subscriptions, Context context, SortedEntryList streamers) {
        super(context, R.layout.list_row, streamers);
        this.streamers = streamers;
        this.prefs = prefs;
        this.requestQueue = requestQueue;
        this.subscriptions = subscriptions;
    }

    public final void fetchStreamers(String authToken) {
        // Clears first even without a token, so a missing or empty token leaves the list empty.
        clear();
        if (authToken != null && !authToken.isEmpty()) {
            try {
                // The try wraps the whole loop, so one unparseable saved entry stops loading the
                // entries after it. A missing value parses as "[]" and adds nothing.
                JSONArray savedStreamers = new JSONArray(prefs.getString(manualStreamersKey, "[]"));
                for (int i = 0; i < savedStreamers.length(); i++) {
                    Device device = new Device(savedStreamers.getJSONObject(i));
                    addOrUpdate(device);
                }
            } catch (JSONException ignored) {
            }
            Request<?> streamersRequest = new StreamersRequest(authToken, new Response.Listener<JSONArray>() {
                @Override
                public final void onResponse(JSONArray streamers) {
                    // Server entries are merged over the saved ones, so a device in both lists
                    // becomes one row.
                    for (int i = 0; i < streamers.length(); i++) {
                        try {
                            final Device device = new Device(streamers.getJSONObject(i));
                            addOrUpdate(device);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public final void onErrorResponse(VolleyError error) {
                        }
                    });
            // Ten-second timeout and zero retries: a slow request fails once, and the ignored
            // error leaves only the saved devices.
            streamersRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Tagged "MainActivity", so cancelling that tag on the queue also drops this request.
            streamersRequest.setTag("MainActivity");
            requestQueue.add(streamersRequest);
        }
    }

    public final boolean addOrUpdate(Device streamer) {
        // ArrayAdapter.getPosition returns -1 when no equal item is in the list, and mergeAt
        // treats that as a new device.
        return mergeAt(streamer, getPosition(streamer));
    }

    /**
     * Returns true when the list changed. A position of -1 or past the end appends the device.
     * Otherwise its fields are merged into the stored one: port and name take the new value,
     * addresses are added one by one, type and lastConnected keep the larger value, and proxied
     * can only turn on. For example, a stored type 0 entry merged with a type 1 one becomes type
     * 1. A proxied change alone does not count as a change.
     */
    public final boolean mergeAt(Device streamer, int position) {
        boolean save = false;
        Device mergedStreamer = null;
        if (position == -1 || position >= this.getCount()) {
            this.add(streamer);
            mergedStreamer = streamer;
            save = true;
        } else {
            Device old = this.getItem(position);
            // perform merge
            if (old.port != streamer.port) {
                old.port = streamer.port;
                save = true;
            }
            for (IpAddress ip : streamer.addresses) {
                if (old.addresses.add(ip)) {
                    save = true;
                }
            }
            if (!old.name.equals(streamer.name)) {
                old.setName(streamer.name);
                save = true;
            }
            if (old.type < streamer.type) {
                old.type = streamer.type;
                save = true;
            }
            if (old.lastConnected < streamer.lastConnected) {
                old.lastConnected = streamer.lastConnected;
                save = true;
            }
            if (!old.proxied && streamer.proxied) {
                old.proxied = true;
            }
            mergedStreamer = old;
        }
        if (save && mergedStreamer != null) {
            // Load the last connection time for streamers with a device id
            if (streamer.deviceId > 0) {
                // The preference key is LastConnected followed by the id, for example
                // "LastConnected42" for device id 42, and it reads 0 when absent.
                streamer.lastConnected = prefs.getLong("LastConnected" + streamer.deviceId, 0);
            }

            // check if streamer is proxied
            if (streamer.type == 1 && mergedStreamer != null && mergedStreamer.type == 1 && mergedStreamer.deviceId > 0 && !mergedStreamer.proxied) {
                // Because this branch requires the device not to be proxied, wasProxied is false
                // here, so onNext refreshes only when the connector emits 1.
                final boolean wasProxied = mergedStreamer.proxied;
                final Observable<Integer> connectAction = Observable.create(new HostConnector(mergedStreamer)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
                Subscription subscription = connectAction.subscribe(new Observer<Integer>() {
                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onNext(Integer integer) {
                        if ((integer == 0 && wasProxied) || (integer == 1 && !wasProxied)) {
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public final void onError(Throwable e) {

                    }
                });
                // Adding to the shared CompositeSubscription lets its owner unsubscribe all
                // pending checks together.
                subscriptions.add(subscription);
            }
            // Save manually added streamers
            if (streamer.type == 0) {
                saveManualStreamers();
            }
            notifyDataSetChanged();
        }
        return save;
    }

    /**
     * Serialises every type 0 item in current list order into the preference; items of other types
     * are not written.
     */
    public final void saveManualStreamers() {
        JSONArray jsonValue = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            Device streamer = getItem(i);
            if (streamer.type == 0) {
                jsonValue.put(streamer.toJSONObject());
            }
        }
        prefs.edit().putString(manualStreamersKey, jsonValue.toString()).apply();
    }

    @SuppressLint({"InflateParams"})
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Device streamer = this.getItem(position);
        ViewHolder holder;

        // Rows are inflated once and reused. The ViewHolder keeps the views plus the last applied
        // image and alphas, so each setter runs only when its value changes.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(R.layout.list_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.descriptionView = view.findViewById(R.id.description);
            holder.thumbnailView = view.findViewById(R.id.thumbnail);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Default row opacity, kept for proxied devices, type 0 devices and null items.
        float rowAlpha = 1.0f;

        if (streamer != null) {
            if (!holder.nameView.getText().equals(streamer.name)) {
                holder.nameView.setText(streamer.name);
            }

            String desc = "";
            // Type 1 rows show discovered_streamer, type 0 rows manually_added_streamer and type 2
            // rows locally_discovered_streamer; any other type gets an empty description.
            if (streamer.type == 1) {
                desc = getContext().getResources().getString(R.string.discovered_streamer);
            } else if (streamer.type == 0) {
                desc = getContext().getResources().getString(R.string.manually_added_streamer);
            } else if (streamer.type == 2) {
                desc = getContext().getResources().getString(R.string.locally_discovered_streamer);
            }

            if (!holder.descriptionView.getText().equals(desc)) {
                holder.descriptionView.setText(desc);
            }

            if (streamer.proxied) {
                if (holder.thumbnailRes != R.drawable.icon_streamer_active) {
                    holder.thumbnailView.setImageResource(R.drawable.icon_streamer_active);
                    holder.thumbnailRes = R.drawable.icon_streamer_active;
                }

                if (holder.thumbnailAlpha != 1.0f) {
                    holder.thumbnailView.setAlpha(1.0f);
                    holder.thumbnailAlpha = 1.0f;
                }
            } else {
                if (holder.thumbnailRes != R.drawable.icon_streamer_normal) {
                    holder.thumbnailView.setImageResource(R.drawable.icon_streamer_normal);
                    holder.thumbnailRes = R.drawable.icon_streamer_normal;
                }

                // A device that is neither proxied nor type 0 is dimmed: its icon goes to 0.2 and
                // the whole row to 0.3. A type 0 device stays fully opaque.
                if (streamer.type != 0) {
                    if (holder.thumbnailAlpha != 0.2f) {
                        holder.thumbnailView.setAlpha(0.2f);
                        holder.thumbnailAlpha = 0.2f;
                    }

                    rowAlpha = 0.3f;
                } else if (holder.thumbnailAlpha != 1.0f) {
                    holder.thumbnailView.setAlpha(1.0f);
                    holder.thumbnailAlpha = 1.0f;
                }
            }
        }

        if (holder.rowAlpha != rowAlpha) {
            view.setAlpha(rowAlpha);
            holder.rowAlpha = rowAlpha;
        }

        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        if (this.streamers != null) {
            // ArrayAdapter.add and clear also call notifyDataSetChanged while notifyOnChange is
            // on, which is its default, so they trigger this sort too.
            Collections.sort(streamers, streamers.comparator);
        }
        super.notifyDataSetChanged();
    }

    private final class ViewHolder {
        TextView nameView;
        TextView descriptionView;
        ImageView thumbnailView;
        /**
         * Zero and -1 never match a real drawable id or alpha, so the first bind always sets the
         * image and both alphas.
         */
        int thumbnailRes = 0;
        float thumbnailAlpha = -1f;
        float rowAlpha = -1f;
    }
}
