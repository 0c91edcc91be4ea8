// Stand-in for the SMSLib 3.x API (org.smslib.modem.SerialModemGateway): only what zenvirix.sms.SmsGate uses;
// a GSM modem on a serial port (gnu.io), driven with AT commands in SMS text mode.
package org.smslib.modem;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.smslib.AGateway;
import org.smslib.InboundMessage;
import org.smslib.OutboundMessage;

/**
 * A GSM modem on a serial port.
 */
public class SerialModemGateway extends AGateway {

	private static Logger log = Logger.getLogger(SerialModemGateway.class.getName());
	private static final int OPEN_TIMEOUT_MILLIS = 2000;
	private static final char CTRL_Z = 0x1a;

	private final String comPort;
	private final int baudRate;
	private String manufacturer;
	private String model;
	private String serialNo;
	private String simPin;
	private String smscNumber;

	private SerialPort serialPort;
	private InputStream in;
	private OutputStream out;

	/**
	 * @param id gateway id
	 * @param comPort serial port name, e.g. /dev/ttyUSB0
	 * @param baudRate
	 * @param manufacturer as configured, replaced by what the modem says when started
	 * @param model as configured, replaced by what the modem says when started
	 */
	public SerialModemGateway(String id, String comPort, int baudRate, String manufacturer, String model) {
		super(id);
		this.comPort = comPort;
		this.baudRate = baudRate;
		this.manufacturer = manufacturer;
		this.model = model;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNo() {
		return serialNo;
	}

	@Override
	protected void startGateway() throws Exception {
		serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(comPort).open(getClass().getName(), OPEN_TIMEOUT_MILLIS);
		try {
			serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.enableReceiveTimeout(100);
			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();
			at("ATZ");
			at("ATE0");
			if (!at("AT+CPIN?").toString().contains("READY")) {
				if (simPin == null)
					throw new IOException("the SIM on " + comPort + " wants a PIN");
				at("AT+CPIN=\"" + simPin + "\"");
			}
			// This stub always works in SMS text mode, while SMSLib's own modem gateway uses PDU
			// mode unless it is set to text.
			at("AT+CMGF=1");
			if (smscNumber != null)
				at("AT+CSCA=\"" + smscNumber + "\"");
			manufacturer = info("AT+CGMI");
			model = info("AT+CGMM");
			serialNo = info("AT+CGSN");
		} catch (Exception e) {
			stopGateway();
			throw e;
		}
	}

	@Override
	protected void stopGateway() {
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}

	/**
	 * Lists the messages with AT+CMGL: each "+CMGL: idx,"stat","originator",,"date"" line is followed by the text.
	 */
	@Override
	protected int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws Exception {
		List<String> lines = at("AT+CMGL=\"" + msgClass.name() + "\"");
		int cnt = 0;
		for (int i = 0; i < lines.size(); i++) {
			if (!lines.get(i).startsWith("+CMGL:"))
				continue;
			String[] fields = lines.get(i).substring(6).split(",");
			StringBuilder text = new StringBuilder();
			while (i + 1 < lines.size() && !lines.get(i + 1).startsWith("+CMGL:")) {
				if (text.length() > 0)
					text.append('\n');
				text.append(lines.get(++i));
			}
			msgList.add(new InboundMessage(Integer.parseInt(fields[0].trim()), fields[2].replace("\"", "").trim(), text.toString()));
			cnt++;
		}
		return cnt;
	}

	@Override
	protected void deleteMessage(InboundMessage msg) throws Exception {
		at("AT+CMGD=" + msg.getMemIndex());
	}

	@Override
	protected void sendMessage(OutboundMessage msg) throws Exception {
		String cmd = "AT+CMGS=\"" + msg.getRecipient() + "\"";
		send(cmd + "\r");
		String line;
		do {
			line = readLine(true).trim();
			if (isError(line))
				throw new IOException(cmd + ": " + line);
		} while (!line.equals(">"));
		send(msg.getText() + CTRL_Z);
		log.fine("sent to " + msg.getRecipient() + ": " + response(null));
	}

	/**
	 * @return the answer of an information command, without the "+CGxx: " prefix some modems put
	 */
	private String info(String cmd) throws IOException {
		String answer = String.join(" ", at(cmd)).trim();
		String prefix = cmd.substring(2) + ":";
		return answer.startsWith(prefix) ? answer.substring(prefix.length()).trim() : answer;
	}

	/**
	 * Sends a command.
	 * 
	 * @return the lines of the answer before OK
	 * @throws IOException on ERROR or no answer
	 */
	private List<String> at(String cmd) throws IOException {
		log.fine("send " + cmd);
		send(cmd + "\r");
		return response(cmd);
	}

	private void send(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Reads the lines of an answer up to OK; the line after a +CMGL header is an SMS text, never a result.
	 * 
	 * @param echo the command, skipped if the modem echoes it
	 */
	private List<String> response(String echo) throws IOException {
		List<String> lines = new ArrayList<String>();
		boolean smsText = false;
		while (true) {
			String line = readLine(false);
			if (!smsText) {
				String s = line.trim();
				if (s.isEmpty() || s.equals(echo))
					continue;
				if (s.equals("OK"))
					return lines;
				if (isError(s))
					throw new IOException((echo == null ? "" : echo + ": ") + s);
			}
			lines.add(line);
			smsText = line.startsWith("+CMGL:");
		}
	}

	private static boolean isError(String line) {
		return line.equals("ERROR") || line.startsWith("+CME ERROR") || line.startsWith("+CMS ERROR");
	}

	/**
	 * Reads one line, without CR LF; bytes are taken as ISO-8859-1.
	 * 
	 * @param prompt also ends at a '>' at the start of the line (the AT+CMGS prompt)
	 */
	private String readLine(boolean prompt) throws IOException {
		StringBuilder sb = new StringBuilder();
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			int b = in.read();
			if (b < 0) {
				if (System.currentTimeMillis() > deadline)
					throw new IOException("no answer from the modem on " + comPort);
			} else if (b == '\n') {
				return sb.toString();
			} else if (b != '\r') {
				sb.append((char) b);
				if (prompt && sb.length() == 1 && b == '>')
					return ">";
			}
		}
	}
}
