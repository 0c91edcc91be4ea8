/*
 * Keeps every area in memory as a lazily created singleton: the constructor loads all rows through
 * AreaFactory.selectAll and then registers for TYPE_DBAREA messages, which AreaFactory sends after
 * each successful write, and each such message triggers a full reload. Reads go through
 * synchronized getters; reload builds a new map and key array and swaps them in, so an array
 * already handed out is not changed by a later reload. Colour maps are computed on each call from
 * the cached beans.
 */
package zenvirix.dao;

import zenvirix.gui.ColorHelper;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AreaCache: singleton che gestisce la cache delle aree
 */

public final class AreaCache implements MessageListener {

	private static Logger log = Logger.getLogger(AreaCache.class.getName());

	// -------------------------------------

	private static AreaCache thesingleton = null;

	public static AreaCache singleton() throws Exception {
		if (thesingleton == null)
			thesingleton = new AreaCache();
		return thesingleton;
	}

	// -------------------------------------

	AreaFactory areaFactory = null;

	/**
	 * Keyed by area_key; areaKeys holds the same keys in selectAll order, by area_weight then
	 * area_key.
	 */
	Map<Integer, AreaBean> area_map = null;
	
	Integer[] areaKeys = null;

	// -------------------------------------

	private AreaCache() throws Exception {
		reload();
		Helper.singleton().receiver.addListener(Sender.TYPE_DBAREA, this);
	}
	
	// -------------------------------------
	
   public synchronized Integer[] areaKeys(){return areaKeys;}
	
   public synchronized AreaBean areaData(Integer areaKey){return area_map.get(areaKey);}
	
   /**
    * Writes go to the database only; the cached data change when the resulting TYPE_DBAREA message
    * arrives and reload runs.
    */
   public void saveBean(AreaBean bean) throws Exception{ areaFactory.writeArea(bean); }
	
   public void deleteBean(AreaBean bean) throws Exception{ areaFactory.removeArea(bean); }
   
   // -------------------------------------
	
   public synchronized Map<Integer,String> area_colorhtml_map() {
   	Map<Integer,String> colors = new HashMap<Integer,String>();
	   for (Integer areaKey: areaKeys) {
	   	int i_bgcolor = area_map.get(areaKey).getArea_bgcolor(); 
	   	// se e' AREA_BGCOLOR_AUTO si usa il colore automatico dell'area
	   	if (i_bgcolor==AreaBean.AREA_BGCOLOR_AUTO)
	   		i_bgcolor = ColorHelper.getBgColor(areaKey).getRGB();
	   	// Masks off the alpha byte and pads to six hex digits, e.g. 255 becomes #0000ff and an
	   	// opaque getRGB value 0xFF336699 becomes #336699.
	   	String s_color = String.format("#%06x", i_bgcolor & 0xFFFFFF);
	   	colors.put(areaKey, s_color);
	   }
	   return colors;
   }
   
   // -------------------------------------
	
   public synchronized Map<Integer,Color> area_colorgui_map() {
   	Map<Integer,Color> colors = new HashMap<Integer,Color>();
	   for (Integer areaKey: areaKeys) {
	   	int i_bgcolor = area_map.get(areaKey).getArea_bgcolor(); 
		   // se e' AREA_BGCOLOR_AUTO si usa il colore automatico dell'area
		   if (i_bgcolor==AreaBean.AREA_BGCOLOR_AUTO)
		   	i_bgcolor = ColorHelper.getBgColor(areaKey).getRGB();
		   // The int constructor of Color ignores the top byte, so the resulting colour is opaque.
		   Color color = new Color(i_bgcolor);
		   colors.put(areaKey, color);
	   }
	   return colors;
   }
   
   // -------------------------------------
   
   public static ArrayList<AreaBean> selectAreasByUser(String loginId) throws Exception {
   	// Exactly one matching login is required; zero or several raise an exception.
   	ArrayList users = UserFactory.selectLogin(loginId);
   	if (users.size()!=1)
   		throw new Exception("User "+loginId+" not found");
   	UserBean user = (UserBean)users.get(0);
   	// se l'utente ha aree assegnate, costruire il filtro "area_filter"
   	String inArea = user.getInArea();
   	String area_filter=null; 
   	if (inArea!=null && !"".equals(inArea)) {
   		// Wraps the comma list in commas so each key is matched whole, e.g. "2,15" becomes
   		// ",2,15," which contains ",15," but not ",5,"; a null or empty list leaves the filter
   		// null and every area is returned.
   		area_filter = "," +inArea+ ",";
   	} 
   	// selezionare tutte le aree i cui area_key stiano in area_filter
   	ArrayList<AreaBean> all_areas = AreaFactory.selectAll();
   	// The areas come straight from the database, not from the cache, in selectAll order.
   	ArrayList<AreaBean> ret_areas = new ArrayList<AreaBean>();
   	// in caso di filter stare attenti
   	for (AreaBean bean: all_areas) {
   		// se escluso, non metterlo! 
   		if (area_filter!=null && area_filter.indexOf(","+bean.getAreaKey()+",")==-1)
   			continue;
   		ret_areas.add(bean);
   	}
   	return ret_areas;
   }
	
	// -------------------------------------
	
	private synchronized void reload() throws Exception {
		log.info("refresh: areas reloading");
		areaFactory = new AreaFactory();
		// If selectAll throws, the old map and key array stay in place, since both are replaced
		// only after it returns.
		ArrayList all_areas = areaFactory.selectAll();
		//costruisco la mappa
		area_map = new HashMap(all_areas.size());
		areaKeys = new Integer[all_areas.size()];
		int i_area = 0;
	   for (Iterator it = all_areas.iterator(); it.hasNext();) {
			AreaBean areaBean = (AreaBean) it.next();
			area_map.put(areaBean.getAreaKey(), areaBean);
			areaKeys[i_area++]=areaBean.getAreaKey();
			log.fine("area.getAreaKey()="+areaBean.getAreaKey());
		}
	}

	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------

	/**
	 * manage area listener
	 */
	@Override
	public void manageMessage(byte mtype, String sender, String msg) {
		// The message text is ignored; any message of the registered type reloads everything, and
		// a failure is only logged, so the previous cache contents remain in use.
		try {
			log.fine("data changed");
			reload();
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
		}
	}
}
