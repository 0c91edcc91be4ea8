package zenvirix.msg;

import zenvirix.dao.ArticleBean;

/** Abstract Class Sender : defines a message sender.
 * It's the abstract class for any message sender in jaba.
 */
public abstract class Sender {

	////////////////////////////////////////////////////////////////////////
	/// Constants
	////////////////////////////////////////////////////////////////////////
	/** Type of system message:
	 * For instance: server shutdown.
	 */
	public static final byte TYPE_SYS = 0x00;
	/** Type Text message:
	 * For instance: show text message.
	 */
	public static final byte TYPE_TEXT   = 0x01;
	/** Type of messages that are coming by DataBase:
	 * For instance: database is locked by a transaction. 
	 */
	public static final byte TYPE_DB   = 0x02;
	public static final byte TYPE_DBUSER      = 0x03;  	// User message
	public static final byte TYPE_DBWAITER    = 0x04;  	// Waiter message
	public static final byte TYPE_DBSEAT      = 0x05;  	// Seat message
	public static final byte TYPE_DBCUSTOMER  = 0x06;  	// Customer message
	public static final byte TYPE_DBAREA      = 0x07;  	// Area message
	public static final byte TYPE_DBARTICLE   = 0x08;  	// Article message
	public static final byte TYPE_DBSMSWALL   = 0x09;  	// SmsWall message
	public static final byte TYPE_DBSMSPLAYER = 0x0A;  	// SmsPlayer message
	public static final byte TYPE_DBTICKET_NEW= 0x0B;		// New Ticket message
	public static final byte TYPE_DBTICKET_UPD= 0x0C;		// Update Ticket message
	public static final byte TYPE_READY_DISH  = 0x0D;  	// Ready a dish message
	public static final byte TYPE_DBREGISTRY  = 0x0E;  	// Registry parameter message
	public static final byte TYPE_DBLOGO      = 0x0F;  	// Logo message
	public static final byte TYPE_SMSINFO     = 0x10; 	// Sms handled
	public static final byte TYPE_WATCHDOG    = 0x11;		// WatchDog Message
	/**
	 * Count of types 0x00 to 0x11, used to size the receiver's listener lists. A new type must
	 * come below it and raise it by one.
	 */
	public static final byte TYPE_LENGHT	   = 0x12; 	// Number of defined message

	/** Type of messages for wildcard: 
	 * For instance: used by MessageListeners to listen for all types of messages.
	 */
	public static final byte TYPE_ALL	= (byte)0x7f;

	////////////////////////////////////////////////////////////////////////
	/// Abstract methods
	////////////////////////////////////////////////////////////////////////

	/** Send a message of specificated type.
	 * @param type Type of message Sender.TYPE_xxx .
	 * @param message Text message to send.
	 * @throws Exception
	 */
	public abstract void sendMessage(byte type, String message) throws Exception;
	////////////////////////////////////////////////////////////////////////
	/// Public Methods
	////////////////////////////////////////////////////////////////////////
	public void articleQtAlert(ArticleBean ab) throws Exception {
		// The +"" turns a null description into "null" text.
		String m = ab.getShortDesc()+"";
		// Zero gives " FINITO", a positive count gives for example "desc 3 pezzi", and a negative
		// one gives " disponibile".
		if (ab.getAvailQt().intValue() == 0)
			m =  m + " FINITO";
		else if (ab.getAvailQt().intValue() > 0)
			m =  m + " " + ab.getAvailQt() + " pezzi";
		else
			m =  m + " disponibile";
		sendMessage(TYPE_TEXT, m);
	}
}
