package zenvirix.msg;

import zenvirix.util.Helper;
import zenvirix.util.ZenvirixException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.logging.Logger;

/** Send messages for MultiCast services
 */
public final class MulticastSender extends Sender {
	private static Logger log = Logger.getLogger(MulticastSender.class.getName());
	/** multicast group address
	 */
	String group;
	/** if not null bind address for sending (multiple NICs)
	 */
	String bindaddr;
	/** port
	 */
	int port;
	/** ip Time To Live, negative keeps the socket default
	 */
	int ttl = -1;
	public MulticastSender(String group, String bindaddr, int port, int ttl) {
		this.group = group;
		this.bindaddr = bindaddr;
		this.port = port;
		this.ttl = ttl;
	}
	@Override
	public void sendMessage(byte type, String message) throws Exception {
		int offs = 0;
		byte[] buff = new byte[256];
		buff[offs++] = type;
		// adds the host name
		String host = Helper.singleton().zenvirixCfg.getHostName();
		buff[offs++] = (byte)host.length();
		System.arraycopy(host.getBytes(), 0, buff, offs, host.length());
		offs += host.length();
		byte[] mbytes = message.getBytes();
		// The +1 is the message length byte. Example: a 10-byte host gives offs=12, so up to 243
		// message bytes fit.
		if (offs+mbytes.length+1 > buff.length) {
			throw new ZenvirixException(200, "Message too long");
		}
		// adds the message
		buff[offs++] = (byte)mbytes.length;
		System.arraycopy(mbytes, 0, buff, offs, mbytes.length);
		offs += mbytes.length;
		// A new socket for each message, closed in finally even when the send fails.
		MulticastSocket ms = null;
		if (bindaddr != null) {
			ms = new MulticastSocket(new InetSocketAddress(bindaddr, port)); // bind
		} else {
			ms = new MulticastSocket(port); // bind
		}
		try {
			if (ttl >= 0) {
				ms.setTimeToLive(ttl);
			}
			InetAddress destinationAddr = InetAddress.getByName(group);
			// Only the offs bytes that were filled are sent.
			DatagramPacket dp = new DatagramPacket(
					buff,
					offs,
					destinationAddr, port); // last destination address
			ms.send(dp);
		} finally {
			ms.close();
		}
	}
}
