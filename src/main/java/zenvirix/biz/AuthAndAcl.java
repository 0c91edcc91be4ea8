/*
 * Checks logon credentials against stored users and decides, from the user's profile id, which GUI
 * functions and URLs that user may reach.
 */
package zenvirix.biz;

import zenvirix.dao.DbUtils;
import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;

import java.util.ArrayList;

/**
 * Authentication and access control.
 */
public final class AuthAndAcl {

	public static final int GUI_MAINFRAME = 1;
	public static final int GUI_USERS = 2;
	public static final int GUI_ARTICLES_DELETE = 3;
	public static final int GUI_UTILS_DBSHUTDOWN = 4;
	public static final int GUI_UTILS_CHANGEDBPASSWORD = 5;
	public static final int GUI_HELP_REGISTERME = 6;
	public static final int GUI_UTILS_DBRESET = 7;

	/**
	 * Exactly one user row must match the login; zero or several rows throw. The stored password
	 * is compared through DbUtils.nvl with an empty default. A mismatch throws instead of
	 * returning null.
	 */
	public static UserBean userLogon(String user, String password) throws Exception {
		ArrayList<UserBean> beans = UserFactory.selectLogin(user);
		if (beans.size() != 1) throw new Exception("User not found ("+user+")");
		UserBean bean = beans.get(0);
		if (!password.equals(DbUtils.nvl(bean.getLoginPassword(), ""))) throw new Exception("Invalid password");
		return bean;
	}
	
	/**
	 * Both prefix checks and the fall-through return true, so the answer does not depend on the
	 * user or the url.
	 */
	public static boolean isUrlAllowed(UserBean bean, String url) {
	    if (url.startsWith("/sms/smsput")) {
	        return true; // allow sms
	    }
	    
	    if (url.startsWith("/sys/")) {
            return true; // ticket url
        }
		
	    return true; // no url restriction
	}

	/**
	 * Check swing permissions.
	 */
	public static boolean isGuiAllowed(int guiId, UserBean bean) {
		// Only the six ids checked below require PROFILE_ADMIN; GUI_MAINFRAME and any other id
		// return true.
		if (guiId == GUI_USERS) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}

		if (guiId == GUI_ARTICLES_DELETE) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}

		if (guiId == GUI_UTILS_DBSHUTDOWN) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}

		if (guiId == GUI_UTILS_CHANGEDBPASSWORD) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}

		if (guiId == GUI_HELP_REGISTERME) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}
		
		if (guiId == GUI_UTILS_DBRESET) {
			if (!UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return false;
		}
		
		return true;
	}
	
	/**
	 * permitProfiles is read as a set of letters: A for PROFILE_ADMIN, P for PROFILE_POWERUSER, U
	 * for PROFILE_USER and C for PROFILE_CASSIERE. For example, "AC" admits those two profiles. An
	 * empty string, or a profile whose letter is absent, gives false.
	 */
	public static boolean isGuiPermitted(UserBean bean, String permitProfiles) {
		if (permitProfiles.indexOf("A") >= 0) {
			if (UserBean.PROFILE_ADMIN.equals(bean.getProfileId())) return true;
		}
		if (permitProfiles.indexOf("P") >= 0) {
			if (UserBean.PROFILE_POWERUSER.equals(bean.getProfileId())) return true;
		}
		if (permitProfiles.indexOf("U") >= 0) {
			if (UserBean.PROFILE_USER.equals(bean.getProfileId())) return true;
		}
		if (permitProfiles.indexOf("C") >= 0) {
			if (UserBean.PROFILE_CASSIERE.equals(bean.getProfileId())) return true;
		}
		return false;
	}
	
}
