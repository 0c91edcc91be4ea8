package zenvirix.sms;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serial port access with a circular receive buffer.
 */
public final class MeSerial implements SerialPortEventListener {

	private static Logger log = Logger.getLogger(MeSerial.class.getName());
	private static final int SERIAL_TIMEOUT_MILLIS = 12000;

	private static final boolean VERBOSE = false;

	private String portname;
	private int baudrate;
	private SerialPort serialPort = null;

	/**
	 * Retry budget for reads: with a cycle of 2 and 500 ms, a read gives up on the third empty
	 * poll after sleeping 2 x 500 ms in total. The budget is not refilled when bytes arrive.
	 */
	private int responseWaitingCycle = 0;
	private int responseWaitingMillis = 0;

	/**
	 * 
	 * @param portname
	 * @param baudrate
	 * @param responseWaitingCycle
	 * @param responseWaitingMillis
	 * @throws Exception
	 */
	public void open(String portname, int baudrate, int responseWaitingCycle, int responseWaitingMillis) throws Exception {
		this.portname = portname;
		this.baudrate = baudrate;
		this.responseWaitingCycle = responseWaitingCycle;
		this.responseWaitingMillis = responseWaitingMillis;

		connect();
	}

	/**
	 * List the serial ports available in the system.
	 * 
	 * @param onlySerial
	 *          Keeps only RS232 ports
	 * @return ArrayList of Strings with ports name
	 */
	public static ArrayList<String> listSystemPorts(boolean onlySerial) {
		ArrayList<String> retval = new ArrayList<String>();
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {

			CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();

			log.info("port name=" + id.getName() + " type=" + id.getPortType());
			if (onlySerial && id.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;

			retval.add(id.getName());
		}
		return retval;

	}

	/**
	 * 
	 * @param portnameArg
	 * @param baudrateArg
	 * @return the modem responses
	 * @throws Exception
	 */
	public static String modemTest(String portnameArg, int baudrateArg) throws Exception {
		StringBuffer descr = new StringBuffer();

		MeSerial meser = new MeSerial();
		// Two retries of 500 ms each, so each reply must finish within about a second of empty
		// polls.
		meser.open(portnameArg, baudrateArg, 2, 500);

		String cmd;
		cmd = "AT" + "\r\n";
		log.info("[" + Thread.currentThread().getName() + "] send cmd=" + cmd);
		byte[] bufout = cmd.getBytes();
		meser.write(bufout, 0, bufout.length);

		byte[] bufin = new byte[1024];
		int len = 0;
		// Stops right after the bytes of "OK"; everything received before them is included, up to
		// 1024 bytes.
		len = meser.readUntil(bufin, "OK".getBytes(), 0);
		log.info("len=" + len + "\n=" + new String(bufin, 0, len) + "=");
		descr.append(""+new String(bufin, 0, len)+"\n");
		
		for(int i=0;i<2;i++){
			cmd = "ATI" + i + "\r\n";
			log.info("[" + Thread.currentThread().getName() + "] send cmd=" + cmd);
			byte[] buf = cmd.getBytes();
			meser.write(buf, 0, buf.length);

			byte[] bufiti = new byte[1024];
			int leni = 0;
			leni = meser.readUntil(bufiti, "OK".getBytes(), 0);
			log.info("len=" + leni + "\n=" + new String(bufiti, 0, leni) + "=");
			descr.append(""+new String(bufiti, 0, leni)+"\n");
			
		}

		meser.close();
		return descr.toString();
	}

	/**
	 * Compute the CRC16 checksum.
	 * 
	 * @param buf the data
	 * @param len number of bytes to process
	 * @param skip  cell position to skip in Xor operation
	 * @return the checksum
	 */

	public int computeCRC16(byte[] buf, int len , int skip) {
		// Check the crc16 table.
		initCrc16Table();
		// we've got the table, now compute
		int sum = 0;
		// The byte at index skip is left out of the sum, and a skip of -1 or at least len includes
		// every byte. The sum starts at 0 and is processed MSB first with the 0x1021 table.
		for (int i = 0; i < len; i++) { 
			if(i != skip )   
				sum = ((sum << 8) ^ CRC16_TABLE[((sum >>> 8) ^ (0xff & buf[i])) & 0xff]) & 0xffff;
		}
		return sum;
	}		

	// crc16 table 

	/** CRC 16 table. */
	private static final int[] CRC16_TABLE = new int[256];

	/** CRC 16 table initialized flag. */
	private static boolean isCrc16Table = false;

	/** Compile the CRC 16 table. */
	private static void initCrc16Table() {
		// Later calls return at once. The table depends only on the polynomial, so a rebuild gives
		// the same values.
		if (isCrc16Table) {
			return;
		}

		final int polynomial = 0x1021;

		// We need to use a temporary table because
		// the table is 'published' once it has records.
		int[] temp = new int[256];

		// 256 values representing ASCII character codes.
		for (int i = 0; i < 256; i++) {
			int value = 0;
			int temporary = 0;
			// Entry i is the CRC of the single byte i: the byte sits in the top half of 16 bits
			// and is shifted out one bit at a time.
			temporary = (i << 8);

			for (byte j = 0; j < 8; j++) {
				if (((value ^ temporary) & 0x8000) != 0) {
					value = (value << 1) ^ polynomial;
				} else {
					value <<= 1;
				}
				temporary <<= 1;
				// Keeps value within 16 bits after the left shift.
				value = 0xffff & value;
			}
			temp[i] = value;
		}
		// Once the table is compiled, assign the results to the main table.
		System.arraycopy(temp, 0, CRC16_TABLE, 0, temp.length);
		isCrc16Table = true;
	}

	/**
	 * Connect to the serial port
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private void connect() throws Exception {
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portname);
		// Rejects a port that is already held before open, which could otherwise wait up to
		// SERIAL_TIMEOUT_MILLIS.
		if (portIdentifier.isCurrentlyOwned()) {
			throw new Exception(String.format("la porta %s e' occupata da un altro processo", portname));
		}
		CommPort commPort = portIdentifier.open(getClass().getName(), SERIAL_TIMEOUT_MILLIS);
		if (!(commPort instanceof SerialPort)) {
			throw new Exception(String.format("la porta %s non e' una rs232 commPort=%s", portname, commPort.toString()));
		}
		serialPort = (SerialPort) commPort;
		log.fine(String.format("port %s baudrate %d 8N1", portname, baudrate));
		try {
			serialPort.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// inputStream must be set before the listener is added, because serialEvent reads it
			// as soon as data arrives.
			inputStream = serialPort.getInputStream();
			// Bounds each blocking read of the stream to 100 ms, so the drain in serialEvent does
			// not block while the line is quiet.
			serialPort.enableReceiveTimeout(100);
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			// Releases the port on any setup failure; serialPort becomes null, so the next read or
			// write reconnects.
			close();
			throw e;
		}

	}

	/**
	 * Write to the serial port
	 * 
	 * @param buf
	 *          the data array
	 * @param off
	 *          the initial offset of the array
	 * @param len
	 *          the number of bytes that must be sent
	 * @throws Exception
	 */
	public void write(byte[] buf, int off, int len) throws Exception {
		try {
			if (serialPort == null)
				connect();
			final OutputStream output = this.serialPort.getOutputStream();
			if (VERBOSE) {
				log.info("write=" + MeSerial.class.getSimpleName() + "\n" + verbose(buf, off, len));
			}
			// Unread bytes are dropped before sending, so the next read sees only what arrives
			// after this command. Resetting after the write could erase an early reply.
			resetNext();
			output.write(buf, off, len);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * Read from the serial port until maxlen is reached or i find a specified sequence
	 * 
	 * @param buf
	 *          the data array
	 * @param sep
	 *          the array containing the separator
	 * @param lentail
	 *          the number of bytes to read after the separator
	 * @return the number of bytes read
	 * @throws Exception
	 */
	public int readUntil(byte[] buf, byte[] sep, int lentail) throws Exception {
		// Returns the count read, with separator and tail included. It stops when sep plus lentail
		// more bytes have arrived, when buf is full, or when retries run out. Example: sep "OK"
		// with lentail 2 returns through "OK" plus the next two bytes.
		if (serialPort == null)
			connect();

		int retval = 0;
		int tentativi = responseWaitingCycle;
		int idxsep = 0;
		int tail = -1; // -1 not in tail

		// With no separator, it reads lentail bytes (at least one) and stops.
		if (sep == null || sep.length == 0) {
			tail = 0;
		}

		while (retval < buf.length) {
			int b = nextByte();
			// Both -1 (empty) and -2 (end of data) count as a failed poll.
			if (b < 0) {
				if (--tentativi >= 0) {
					Thread.sleep(responseWaitingMillis);
					continue;
				} else {
					break;
				}
			}
			buf[retval++] = (byte) b;

			if (tail >= 0) {
				if (++tail < lentail)
					continue;
				else {
					break;
				}
			}

			// idxsep counts how many bytes of sep matched in a row; a mismatch restarts the count
			// at zero.
			if (b == sep[idxsep]) {
				idxsep++;
			} else {
				idxsep = 0;
				continue;
			}

			if (idxsep >= sep.length) {
				if (lentail > 0) {
					tail = 0;
					continue;
				} else {
					break;
				}
			}
		}

		if (VERBOSE) {
			log.info("readUntil retval=" + retval + "\n" + verbose(buf, 0, retval));
		}

		return retval;

	}

	/**
	 * Read from the serial port until maxlen bytes are read
	 * 
	 * @param buf
	 *          the data array
	 * 
	 * @return the number of bytes read
	 * @throws Exception
	 */
	public int read(byte[] buf) throws Exception {
		return read(buf, -1);
	}


	/**
	 * Read from the serial port until n bytes or maxlen bytes are read
	 * 
	 * @param buf
	 *          the data array
	 * 
	 * @param n
	 *          the number of bytes to read.
	 *          If set to -1 don't use it
	 *          
	 * @return the number of bytes read
	 * @throws Exception
	 */
	public int read(byte[] buf, int n) throws Exception {
		// An n of -1 or 0 never reaches zero after the decrement, so the read runs until buf is
		// full or retries run out.
		if (serialPort == null)
			connect();

		int retval = 0;
		int tentativi = responseWaitingCycle;

		while (retval < buf.length) {
			int b = nextByte();
			if (b < 0) {
				if (--tentativi >= 0) {
					Thread.sleep(responseWaitingMillis);
					continue;     
				} else {
					break;  
				}
			}
			buf[retval++] = (byte) b;

			n--;

			if( n == 0 ) {
				break;       
			}
		}

		if (VERBOSE) {
			log.info("readUntil retval=" + retval + "\n" + verbose(buf, 0, retval));
		}

		return retval;

	}

	/**
	 * Formats the bytes as index, character and hex rows.
	 * 
	 * @param buf
	 * @param off
	 * @param len
	 * @return the formatted dump
	 * @throws Exception
	 */
	public String verbose(byte[] buf, int off, int len) throws Exception {
		StringBuffer num = new StringBuffer("");
		StringBuffer chr = new StringBuffer("");
		StringBuffer hex = new StringBuffer("");
		for (int idx = 0; idx < len; idx++) {
			byte b = buf[idx + off];
			num.append(String.format("|%2d", idx));
			// Bytes outside 33..121 print as '.'.
			chr.append(String.format("  %c", ((b > (byte) 32) && (b < (byte) 122) ? b : '.')));
			hex.append(String.format("|%02x", b));
		}
		// Sostituisco il primo carattere
		chr.replace(0, 1, "|");
		return String.format("\t%s|\n\t%s|\n\t%s|", num.toString(), chr.toString(), hex.toString());
	}

	/**
	 * Close all opened streams
	 */
	public void close() {
		log.fine("close");
		if (serialPort != null) {
			// The listener is removed first, so no serialEvent reads a stream being closed.
			serialPort.removeEventListener();
			try {
				inputStream.close();
			} catch (Exception e) {
				log.log(Level.WARNING, "on MeSerial.close", e);
			}
			try {
				serialPort.getOutputStream().close();
			} catch (Exception e) {
				log.log(Level.WARNING, "on MeSerial.close", e);
			}
			try {
				serialPort.close();
			} catch (Exception e) {
				log.log(Level.WARNING, "on MeSerial.close", e);
			}
		}
		log.fine("closed");
		// Cleared even if a close step failed, so a later read or write reconnects with the stored
		// parameters.
		serialPort = null;
	}

	/* **********************************************************************************************
	 * circular buffer for receiveing from serial
	 */

	private int bufdata[] = new int[256];
	private int idxread = 0;
	private int idxwrite = 0;
	private boolean eod = false;

	InputStream inputStream;

	/**
	 * You must check for (- 2 == nextByte()) to find end-of-data
	 */
	public void serialEvent(SerialPortEvent event) {

		try {
			int b;
			switch (event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				// Drains the stream until it reports -1; eod then stays set until the next byte
				// arrives.
				while (true) {
					b = inputStream.read();
					if (b == -1) {
						eod = true;
						break;
					}
					synchronized (this) {
						eod = false;
						bufdata[idxwrite] = b;
						idxwrite = (idxwrite + 1) % bufdata.length;
						// When full, the oldest unread byte is dropped by advancing the read
						// index.
						if (idxwrite == idxread)
							incFirst();
					}
				}
			default:
				break;
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "on MeSerial.close", e);
		}
	}

	/**
	 * Advances the read index.
	 */
	public synchronized void incFirst() {
		idxread = (idxread + 1) % bufdata.length;
	}

	/**
	 * Empties the buffer.
	 */
	public synchronized void resetNext() {
		idxread = idxwrite = 0;
	}

	/**
	 * you have to check
	 * 
	 * @return -1 if no data available
	 * @return -2 if end of stream
	 */
	public synchronized int nextByte() {
		// Returns -1 when nothing is buffered, and -2 when the stream also last reported end of
		// data.
		if (idxread == idxwrite) {
			if (eod)
				return -2;
			return -1;
		}
		int retval = bufdata[idxread];
		incFirst();
		return retval;
	}

}
