package zenvirix.msg;

import zenvirix.util.Helper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This receiver manages upd multicast packets.
 * Actually it does not try to guarantee any delivery.
 * It does not re-send lost packet or acknowledge received ones.
 */
public final class MulticastReceiver {
	private static Logger log = Logger.getLogger(MulticastReceiver.class.getName());
	MulticastSocket ms;
	InetAddress inetGroup;
	/**
	 * With a null bindaddr the socket binds the port on all interfaces.
	 */
	public MulticastReceiver(String group, String bindaddr, int port)  throws Exception {
		if (bindaddr != null) {
			ms = new MulticastSocket(new InetSocketAddress(bindaddr, port)); // bind
		} else {
			ms = new MulticastSocket(port); // bind
		}
		// Close the socket if the join fails, so the port is not left bound.
		try {
			inetGroup = InetAddress.getByName(group);
			log.fine("join to " + group + ":" + port);
			ms.joinGroup(inetGroup);
		} catch (Exception e) {
			ms.close();
			throw e;
		}

		// Create a background thread to receive asynchronously messages
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Longer datagrams are cut to 256 bytes.
					byte [] buff = new byte[256]; // Max size for each msg
					DatagramPacket dp = new DatagramPacket(buff,buff.length);
					while (true) {
						log.fine("wait");
						ms.receive(dp);
						manageUdpMessage(dp);
					}
				} catch (Exception e) {
					// Any receive failure ends the loop, and no further messages arrive.
					log.log(Level.SEVERE, "dead", e);
				}
			}
		});
		// Daemon, so the thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}
	/** Manages the incoming message. Message is composed by:
	 *     type(1)
	 *     host len(1)
	 *     host(host len)
	 *     message len(1)
	 *     message(message len)
	 * @param dp contains the message
	 */
	private void manageUdpMessage(DatagramPacket dp) {
		byte type = 0;
		String host = null;
		String message = null;
		try {
			byte[] data = dp.getData();
			int end = dp.getLength();
			// At least the type byte and the host length byte.
			if (end < 2) {
				log.severe("too short message");
				return;
			}
			int offs = 0;
			// get the message type as byte
			type = data[offs++];
			// Keeps dispatchMessage inside the listener arrays. TYPE_ALL is rejected here as well.
			if (type < 0 || type >= Sender.TYPE_LENGHT) {
				log.warning("unknown message type " + type);
				return;
			}
			// get the host name
			int len = data[offs++] & 0xff;
			// Strict, because the message length byte must still follow the host. Example: with
			// end=10 and offs=2, a host of 7 fits (length byte at 9), but 8 is rejected.
			if (offs + len >= end) {
				log.severe("too short message");
				return;
			}
			// Decoded with the platform default charset.
			host = new String(data, offs, len);
			offs += len;
			// get the message itself
			len = data[offs++] & 0xff;
			if (offs + len > end) {
				log.severe("too short message");
				return;
			}
			message = new String(data, offs, len);
			offs += len;
			
			log.fine("msg=" + message);
			// Dispatch the message
			Helper.singleton().receiver.dispatchMessage(type, host, message);
		} catch (Exception e) {
			// Failures are logged per packet, so the receive loop keeps running.
			log.log(Level.WARNING, "unable to manager message[" + type+ "] " + message, e);
		}
	}
	@Override
	protected void finalize() {
		try {
			ms.leaveGroup(inetGroup);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
}
