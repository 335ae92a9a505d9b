/*
 * Probes the device's non-local addresses one at a time over TCP and emits a single Integer: 1 as
 * soon as any address replies with 1, otherwise whatever the last address tried produced.
 * connectToHost opens a socket, sends the handshake and polls. It returns 0 if the socket cannot
 * be opened or the handshake not sent, and the first payload byte of the last part of a type 27
 * packet once one arrives. Otherwise it returns whatever result held when its one-second window
 * closed. The mode, readCount, packet, buffer and reader fields carry parser state between
 * connectToHost and readPacket.
 */
package com.callalia.remotr.tasks;

import com.callalia.remotr.PacketParser;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.net.IpAddress;
import com.callalia.remotr.net.LargeBufferedInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import rx.Observable;
import rx.Subscriber;

public final class HostConnector implements Observable.OnSubscribe<Integer> {
	private final Device config;
	
	/**
	 * 0 means waiting for a header, 1 means reading the payload that header announced.
	 */
	private int mode = 0;
	private int port;
	private Socket socket;
	
	private final byte[] handshake = new byte[] {82, 77, 65, 80, 26, 1, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0 };
	private int readCount;
	private final PacketParser packet = new PacketParser();
	/**
	 * Caps the payload size: a header announcing more than 1024 bytes is discarded.
	 */
	private final byte[] buffer = new byte[1024];
	private LargeBufferedInputStream reader;
	
	
	public HostConnector(Device config) {
		this.config = config;
	}
	
	@Override
	public void call(Subscriber<? super Integer> subscriber) {
		port = config.port;
		
		// the device id goes little-endian into the last four bytes of the handshake
		int key = config.deviceId;
		// For example, id 0x01020304 is written as bytes 4, 3, 2, 1.
		handshake[13] = (byte) (key & 0xFF);
		handshake[14] = (byte) ((key >> 8) & 0xFF);
		handshake[15] = (byte) ((key >> 16) & 0xFF);
		handshake[16] = (byte) ((key >> 24) & 0xFF);
		
		int result = 0;
		
		for(IpAddress ipAddress : config.addresses) {
			if(!ipAddress.local) {
				result = connectToHost(ipAddress);
				
				if(result != -1) {
					// Only a reply of 1 sets proxied and stops the search; a 0 or any other byte
					// clears it and the next address is tried.
					config.proxied = result == 1;
					
					if(result == 1) {
						break;
					}
				}
			}
		}
		
		// If the last address gave -1, proxied keeps whatever an earlier address set.
		if(result != -1 && result != 1) {
			config.proxied = false;
		}
		
		subscriber.onNext(result);
	}
	
	private int connectToHost(IpAddress ipAddress) {
		int result = 0;
		// Each address starts on a fresh header, whatever the last one left.
		mode = 0;
		
		try {
			long lastPing;
			
			try {
				socket = new Socket();
				socket.setSoTimeout(1000);
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(ipAddress.toString(), port), 1000);
				// lastPing is set only here, so the one-second window runs from the connect and
				// incoming data does not extend it.
				lastPing = System.currentTimeMillis();
				
				BufferedOutputStream writer = new BufferedOutputStream(socket.getOutputStream());
				reader = new LargeBufferedInputStream(socket.getInputStream());
				
				writer.write(handshake);
				writer.flush();
			} catch(Exception e) {
				return result;
			}
			
			for(;;) {
				try {
					if(socket.isClosed() || !socket.isConnected()) {
						break;
					}
					
					if(System.currentTimeMillis() - lastPing >= 1000) {
						break;
					}
				} catch(Exception e) {
					return result;
				}
				
				try {
					if(mode == 0) {
						packet.reset();
						readCount = packet.readFrom(reader);
						
						// A header counts only when fully read and announcing 0 to 1024 bytes;
						// otherwise the parser resets and the next pass tries again.
						if(readCount == packet.header.length) {
							if(packet.getDataSize() <= buffer.length && packet.getDataSize() >= 0) {
								readCount = 0;
								mode = 1;
							}
							else {
								packet.reset();
							}
						}
						else {
							packet.reset();
						}
					}
					
					// Also runs in mode 0, where it simply returns -1.
					result = readPacket();
					
					if(result != -1) {
						break;
					}
				} catch(Exception e) {}
				
				try {
					Thread.sleep(1);
				} catch(Exception e) {
					return result;
				}
			}
		} finally {
			// Closes the socket on every exit, including the early returns above.
			closeConnection();
		}
		
		return result;
	}
	
	private void closeConnection() {
		try {
			if(!socket.isClosed()) {
				socket.close();
			}
		} catch(Exception e) {}
	}
	
	private int readPacket() throws IOException, InterruptedException {
		int result = -1;
		
		if(mode == 1)
		{
			long lastRead = System.currentTimeMillis();
			readCount = 0;
			
			while(readCount < packet.getDataSize()) {
				int toRead = packet.getDataSize() - readCount;
				
				if(toRead > buffer.length) {
					toRead = buffer.length;
				}
				
				if(toRead > 0) {
					try {
						// A size of zero or less adds nothing, so the loop keeps trying until the
						// 200 ms cut-off.
						int size = reader.read(buffer, readCount, toRead);
						if(size > 0) {
							readCount += size;
						}
					} catch(SocketTimeoutException e) {
						e.printStackTrace();
					}
				}
				else {
					Thread.sleep(1);
				}
				
				if(System.currentTimeMillis() - lastRead > 200) {
					break;
				}
			}
			
			// the answer is the first payload byte of the last part of a type 27 packet
			if(packet.getIndex() == packet.getCount() - 1 && packet.getType() == 27) {
				result = buffer[0];
			}
			else {
				// Any other packet sends the reader back to header mode.
				mode = 0;
			}
		}
		
		return result;
	}
}
