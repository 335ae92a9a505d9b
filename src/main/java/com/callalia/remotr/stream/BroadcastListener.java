/*
 * Listens for UDP broadcasts on port 8195 and turns each colon-separated announcement into a
 * Device posted to the handler. Each step binds a fresh socket and receives in a loop until the
 * thread is interrupted or the socket is closed; onStop closes the socket to end that loop. Fields
 * are address, port and name, with an optional device id in the sixth field.
 */
package com.callalia.remotr.stream;

import android.os.Handler;

import com.callalia.remotr.model.Device;
import com.callalia.remotr.net.IpAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class BroadcastListener extends WorkerThread {
	private DatagramSocket socket = null;
	private final DatagramPacket packet;
	private final Handler handler;

	public BroadcastListener(final Handler handler) {
		this.handler = handler;
		final byte[] buffer = new byte[100];
		// Datagrams longer than 100 bytes are cut to this length.
		packet = new DatagramPacket(buffer, 100);
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void step() throws InterruptedException {
		try {
			// Created unbound so address reuse can be enabled before binding to the port.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(8195));
			// Receive throws after 3 s without data, so the interrupt and closed checks run at
			// least that often.
			socket.setSoTimeout(3000);
			while (!isInterrupted() && !socket.isClosed()) {
				try {
					socket.receive(packet);
					final String data = new String(packet.getData(), 0, packet.getLength());
					final String[] parts = data.split(":");
					// Announcements with fewer than three fields are skipped; parse errors are
					// caught so one bad datagram does not end the loop.
					if (parts.length >= 3) {
						try {
							final Device device = new Device();
							device.setName(parts[2]);
							device.type = 2;
							device.addresses.add(new IpAddress(parts[0]));
							device.port = Integer.parseInt(parts[1]);
							if (parts.length >= 6) {
								device.deviceId = Integer.parseInt(parts[5]);
							}
							device.proxied = true;
							handler.sendMessage(handler.obtainMessage(1, device));
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				} catch (final IOException ignored) { }
				Thread.sleep(100);
			}
		} catch (final IOException domain) {
			// Bind or socket errors wait 1 s before step returns and the next step binds again.
			Thread.sleep(1000);
		} finally {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		Thread.sleep(100);
	}

	@Override
	public final void onStop() {
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}
}
