/*
 * Runs the JDBC work for the area table, each method opening its own connection and closing it in
 * a finally block. writeArea and removeArea let the bean choose insert, update or delete and, on
 * success, broadcast a TYPE_DBAREA message that makes AreaCache reload. getNextSequence draws a
 * number from the area's sequence and wraps it past a limit. Reordering reads all areas, renumbers
 * area_weight 0..n-1 in the new order and writes every area back, so one reorder sends one message
 * per area.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * fabbrica delle aree
 */
public final class AreaFactory {

	private static Logger log = Logger.getLogger(AreaFactory.class.getName());
	
	public static ArrayList<AreaBean> selectAll() throws Exception {
		// select all areas in table "area"
		String sql = null;
		// open connection
		Connection conn = null;
		Statement stmnt = null;
		ResultSet rs = null;
		try {
			ArrayList a = new ArrayList();
			conn = DbUtils.getConnection();

       sql = "select * from area order by area_weight,area_key";
			stmnt = conn.createStatement();
			log.fine("sql=" + sql);
			rs = stmnt.executeQuery(sql);
			while (rs.next())
				a.add(new AreaBean(rs));
			return a;
		} catch (Exception ex) {
			log.severe("sql="+sql+" ex=" + ex);
			throw ex;
		} finally {
			// close the connection
			DbUtils.closeConnection(rs, stmnt, conn);
		}
	}
	
	/**
	 * insert or update depending on isNew
	 */
	public void writeArea(DaoBaseBean areaBean) throws Exception {		
		Connection conn = DbUtils.getConnection();
		try {
			// isNew on the bean chooses between insert and update; the message is sent only when
			// that call returns true.
			if (areaBean.isNew()) {
				if (areaBean.insert(conn)) fireListeners();
			} else {
				if (areaBean.update(conn)) fireListeners();
			}
		} catch (Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	
	public void removeArea(DaoBaseBean areaBean) throws Exception {		
		Connection conn = DbUtils.getConnection();
		try {
			if(areaBean.delete(conn)) fireListeners();
		} catch (Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	/**
	 * prossimo numero di sequenza dell'area; oltre area_maxseq riparte da 1
	 */
	public Integer getNextSequence(AreaBean areaBean, int area_maxseq) throws Exception {		
		Connection conn = DbUtils.getConnection();
		try {
		   int ret = areaBean.getNextSequence(conn); 
		   // Example: with limit 199 and a sequence value of 200, the sequence restarts at 1 and 1
		   // is returned. For an area without a sequence the 0 returned does not exceed a
		   // non-negative limit, so no reset happens.
		   if (ret > area_maxseq) {
		   	areaBean.resetSequence(conn, 1);
		   	ret = areaBean.getNextSequence(conn);
		   }
		   return ret;
		} catch (Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	public void resetSequence(AreaBean areaBean, int num) throws Exception {		
		Connection conn = DbUtils.getConnection();
		try {
		   areaBean.resetSequence(conn, num);
		} catch (Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}
	
	
	public void fireListeners() throws Exception {
		Helper.singleton().sender.sendMessage(Sender.TYPE_DBAREA, "area table changed");
	}

	//////////////////////
	// reweight
	//////////////////////
	
	public void reweight_areas(int dir, Integer[] areaKey) throws Exception {
    	for (Integer i: areaKey)
    		reweight_one(dir, i);
	}
	
	/**
	 * Each call rereads the table, so reweight_areas sees the weights written for the previous
	 * key.
	 */
	private void reweight_one(int dir, Integer areaKeySel) throws Exception {
   	// assegnare il peso in funzione della lista
   	ArrayList all_areas = selectAll();
   	// trovare dove va in lista
   	int selpos=-1;
   	for (int i=0; i<all_areas.size(); i++) {
   		AreaBean a = (AreaBean)all_areas.get(i);
   		// Renumbering by position first turns any gaps or ties in the stored weights into 0..n-1
   		// before the swap.
   		a.setAreaWeight(i);
   		if (a.getAreaKey().equals(areaKeySel))
   			selpos=i;
   	}
   	if (selpos!=-1) {
   		// swap
   		AreaBean selbean = (AreaBean)all_areas.get(selpos);
   		int xpos = selpos + dir;
   		log.fine("swap xpos="+xpos+" selpos="+selpos);
   		// Swaps weights with the neighbour dir places away; e.g. with order A,B,C, moving C with
   		// dir -1 gives C weight 1 and B weight 2. A target outside the list, or an unknown key,
   		// leaves the order as is but still writes the renumbered weights.
   		if (xpos>=0 && xpos<all_areas.size()) {
   			AreaBean xbean = (AreaBean)all_areas.get(xpos);
   			selbean.setAreaWeight(xpos);
   			xbean.setAreaWeight(selpos);
   		}   			
   	}
   	for (int i=0; i<all_areas.size(); i++) {
   		writeArea((DaoBaseBean)all_areas.get(i));
    }
	}

	
	public void move(Integer moveKey, Integer moveAfterKey) throws Exception {
		doMove(moveKey, moveAfterKey, 0);
	}

	public void moveAfter(Integer moveKey, Integer moveAfterKey) throws Exception {
		doMove(moveKey, moveAfterKey, 1);
	}
	
	/**
	 * Example with order A,B,C,D: move(D,B) gives A,D,B,C and moveAfter(D,B) gives A,B,D,C.
	 * moveAfterKey is looked up after moveKey is removed, so passing the same key for both throws
	 * "Area index not found".
	 */
	private void doMove(Integer moveKey, Integer moveAfterKey, int after) throws Exception {
		ArrayList<AreaBean> all_beans = selectAll();
		// rimuovere la chiave moveKey dalla lista e rimetterla prima (o dopo) moveAfterKey		
		AreaBean moveIt = all_beans.remove(getIndex(all_beans, moveKey).intValue());
		int p = getIndex(all_beans, moveAfterKey);
		all_beans.add(p+after, moveIt);
		reweight_list(all_beans);
		writeAreas(all_beans);
	}
	
	private void writeAreas(ArrayList<AreaBean> all_beans) throws Exception {
		for (AreaBean b: all_beans)
			writeArea(b);
	}
	
	/**
	 * Returns the list position of the area with that key, or throws when no area has it.
	 */
	private Integer getIndex(ArrayList<AreaBean> all_beans, Integer key) throws Exception {
		for (int i=0; i<all_beans.size(); i++) {
			if (all_beans.get(i).getAreaKey().equals(key))
				return i;
		}
		throw new Exception("Area index not found");
	}

	private void reweight_list(ArrayList<AreaBean> all_beans) {
   	for (int i=0; i<all_beans.size(); i++) 
   		all_beans.get(i).setAreaWeight(i);
	}
}
