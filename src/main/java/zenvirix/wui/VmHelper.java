/*
 * Static helpers for the views: date formatting, party and registration names, rotating banner
 * images read from the data directory, HTML escaping with emoticon images, the list of cached
 * areas and updating an article's available quantity. Banner rotation state lives in the static
 * banmap, and only the synchronized nextImageBanner touches it.
 */
package zenvirix.wui;

import zenvirix.dao.AreaBean;
import zenvirix.dao.AreaCache;
import zenvirix.dao.ArticleBean;
import zenvirix.dao.ArticleCache;
import zenvirix.util.Helper;
import zenvirix.util.I18n;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class VmHelper {
	private static Logger log = Logger.getLogger(VmHelper.class.getName());

	public static final String ICONS_URL="/sms/icons";
	//banner files and current position per directory
	private static HashMap<String, BanData> banmap = new HashMap<String, BanData>();
	/**
	 * index -1 means no file from this listing has been returned yet.
	 */
	private static class BanData {
		String[] files = new String[0];
		int index=-1;
	}
	/**
	 * Maps emoticon text to icon file names below ICONS_URL; quoteHtmlAndIcons uses it.
	 */
	private static final HashMap emotIcons = new HashMap();
	static {
		emotIcons.put(":-)", "smile.gif");
		emotIcons.put(":)", "smile.gif");
		emotIcons.put(";-)", "secret.gif");
		emotIcons.put(";)", "secret.gif");
		emotIcons.put(":-D", "bigsmile.gif");
		emotIcons.put(":-d", "bigsmile.gif");
		emotIcons.put(":-(", "sad.gif");
		emotIcons.put(":(", "sad.gif");
		emotIcons.put(":-P", "tongue.gif");
		emotIcons.put(":P", "tongue.gif");
		emotIcons.put(":-p", "tongue.gif");
		emotIcons.put(":-O", "baby.gif");
		emotIcons.put(":-*", "kiss.gif");
		emotIcons.put(":*", "kiss.gif");
		emotIcons.put(":-x", "kiss.gif");
		emotIcons.put("(b)", "beer.gif");
		emotIcons.put("(B)", "beer.gif");
		emotIcons.put("***", "censored.gif");
	}

	public VmHelper() {
	}

	public long timestamp() {
		return new java.util.Date().getTime();
	}

	public static String nowaday() {
		// Pattern "EEE d HH:mm" gives, for example, "Mon 5 14:30" in the default locale.
		return new SimpleDateFormat("EEE d HH:mm").format(new Date());
	}

	public static String nowaday(Date date) {
		return new SimpleDateFormat("EEE d HH:mm").format(date);
	}

	public static String partyName() throws Exception {
		return Helper.singleton().zenvirixCfg.getRegProperty("party.name");
	}

	/**
	 * Without a registration name the not-registered message is returned whatever dash is; a null
	 * dash gives an empty string, otherwise dash is prefixed to the name.
	 */
	public static String registrationName(String dash) throws Exception {
		String name = Helper.singleton().zenvirixCfg.getRegistrationName();
		if (name == null)
			return I18n.ZENVIRIX_NOT_REGISTRED+" "+I18n.ZENVIRIX_WWW_VISIT;
		return dash == null ? "": dash+name;
	}

	/**
	@return relative filename for banner
	*/
	public static synchronized String nextImageBanner(String banOrIcon) {
		BanData bd = banmap.get(banOrIcon);
		// The directory is listed again on first use and after its last file has been served, so
		// new files show up from the next cycle on.
		if (bd == null || bd.index >= bd.files.length-1) {
			//get new images
			File dir = new File(Helper.singleton().zenvirixCfg.dataDir+banOrIcon);
			log.info("loading banner from "+dir);
			if (! dir.exists()) {
				log.info("mkdirs "+dir);
				dir.mkdirs();
				// A missing directory is created and null is returned for this call.
				return null;
			}
			bd = new BanData();
			banmap.put(banOrIcon, bd);
			bd.files = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String suffix =  name.toUpperCase();
					return (suffix.endsWith(".JPG") ||
							suffix.endsWith(".JPEG") ||
							suffix.endsWith(".GIF") ||
							suffix.endsWith(".PNG"));
				}});
			log.fine("found banners "+bd.files.length);
		}
		if (bd.files != null && bd.files.length > 0) {
			// Cycles through the listing: with 3 files, index goes 0, 1, 2, then the listing is
			// reloaded and starts again at 0.
			bd.index = (bd.index += 1) % bd.files.length;
			return bd.files[bd.index];
		}
		return null;
	}

 	/**
 	Escapes HTML and replaces emoticons by icon images.
 	 */
 	public static String quoteHtmlAndIcons(String s) {
 		if (s == null)
 			return null;
 		StringBuffer ret = new StringBuffer(s.length()*2);
 		for (int i=0; i < s.length(); i++) {
 			char ch=s.charAt(i);
 			if (ch=='&') {
 				ret.append("&amp;");
 			} else if (ch=='<') {
 				ret.append("&lt;");
 			} else if (ch=='>') {
 				ret.append("&gt;");
 			} else if (ch=='"') {
 				ret.append("&quot;");
 			} else if (ch==':' || ch==';' || ch=='(' || ch=='*') {
 				String rest = s.substring(i);
 				boolean isIcon = false;
 				for (Map.Entry e: (Set<Map.Entry>)emotIcons.entrySet()) {
 					if (rest.startsWith((String)e.getKey())) {
 						ret.append("<img src=\""+ICONS_URL+"/"+e.getValue()+"\" alt=\""+e.getKey()+"\" />");
 						// hope it is a 1-byte-string
 						i+=((String)e.getKey()).length()-1;
 						isIcon=true;
 						break;
 					}
 				}
 				if (! isIcon) {
 					ret.append(ch);
 				}
 			}
 			else {
 				ret.append(ch);
 			}
 		}
 		return ret.toString();
 	}

	/**
	 * One AreaBean per cached area key, in the order areaKeys returns them.
	 */
	public static ArrayList getAreaBeanList() throws Exception {
		Integer[] areaKeys = AreaCache.singleton().areaKeys();
		ArrayList areas = new ArrayList();
		for (int i=0; i < areaKeys.length; i++) {
			AreaBean ab = AreaCache.singleton().areaData(areaKeys[i]);
			areas.add(ab);
		}
		return areas;
	}
	public static void set_article_qt(int artkey, int qt) throws Exception {
		log.info("set_article_qt(artkey="+artkey+",qt="+qt+")");
		ArticleBean a = ArticleCache.singleton().articleData(artkey);
		// An unknown article key is ignored, so nothing is saved.
		if (a == null) return;
		a.setAvailQt(qt);
		ArticleCache.singleton().saveBean(a);
	}

}
