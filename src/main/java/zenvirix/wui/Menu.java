/*
 * Builds the data for the menu page from the request's selected areas. The "areas[]" parameter is
 * reduced to a comma-separated list of numeric area keys. A query then selects only articles with
 * nonzero avail_qt, art_type 10 and the lowest bit of art_bitopt set, limited to those areas when
 * any are given. Its rows are grouped by area into "areaMetaList", with the article total stored
 * as "cnt". Errors are written into dmap as "result" instead of being thrown.
 */
package zenvirix.wui;

import zenvirix.dao.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * compose the Menu page
 */
public final class Menu {
    private static Logger log = Logger.getLogger(Menu.class.getName());

    /**
     * compose the Menu page.
     */
    public void compose(HashMap dmap, String uri, String method, Properties headers, Properties parms) throws Exception {
        try {
            // The parameter is cast to a list of strings. When it is absent, the list is null, the
            // loop does nothing, and no area filter is applied.
            ArrayList<String> areasList = (ArrayList) parms.get("areas[]");  // ['valore1', 'valore2', 'valore3']
            log.info("areasList=" + areasList);
            String areasParm = null; // 1,2,3
            for( int i=0; areasList != null && i<areasList.size(); i++ ) {
                // Empty, null and non-integer entries are skipped, so only optionally signed digit
                // strings reach the SQL IN list; for ['2', '', 'x', '7'] the result is "2,7".
                if( "".equals(areasList.get(i))) continue;
                // only numeric area keys go into the sql
                if( areasList.get(i) == null || !areasList.get(i).matches("-?\\d+")) continue;
                // areasParm stays null when no entry passes the check.
                if( areasParm == null ) areasParm=areasList.get(i);
                else areasParm += "," + areasList.get(i);
            }
            
          // Long descriptions are flagged only when the parameter is exactly the string "1".
          boolean addLongDesc = "1".equals(parms.get("longdesc"));

            
          composeContextMenu(dmap, areasParm);
          // This flag is set only after the menu has been composed, so a failure in
          // composeContextMenu leaves it unset.
          if( addLongDesc )  dmap.put("longdesc", "1");

        } catch (Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
            // Exceptions are not rethrown: dmap keeps "result" along with whatever areaMetaList
            // had been filled before the failure.
            dmap.put("result", "ERROR " + ex);
        }
    }

    /**
     * compose the context menu
     * @param dmap
     * @throws Exception
     */
    private void composeContextMenu(HashMap dmap, String areasParm ) throws Exception {
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        String sql = null;
        try {
            conn = DbUtils.getConnection();
            stmt = conn.createStatement();
            
            
            sql = "select * from area, article where area_key=art_area and avail_qt<>0 and art_type=10 and bitand(art_bitopt,1)>0";
            // When areasParm is null, every area is included.
            if( areasParm != null ) sql += " and area_key in (" + areasParm + ")";
            sql += " order by area_weight, area_key, art_weight, art_key";
            log.fine("sql=" + sql);
            rs = stmt.executeQuery(sql);
            int curr_area_key=-1;
            
            ArrayList areaMetaList = new ArrayList();
            dmap.put("areaMetaList", areaMetaList);
            ArrayList artMetaList=null; 
            int count=0;
            while(rs.next())  {
                int area_key           = rs.getInt("area_key");
                String area_desc     = rs.getString("area_desc");
                int art_key            = rs.getInt("art_key");
                String short_desc    = rs.getString("short_desc");
                String long_desc     = rs.getString("long_desc");
                int sell_price         = rs.getInt("sell_price");
                // Areas are never merged: the ordering below keeps each area's rows contiguous, so
                // every key change starts a new area map.
                if( curr_area_key != area_key ) {
                    // change area group → set meta area 
                    HashMap areaMeta = new HashMap();
                    areaMeta.put("areaDesc", area_desc);
                    artMetaList = new ArrayList();
                    areaMeta.put("articleList", artMetaList);
                    areaMetaList.add(areaMeta);
                    curr_area_key = area_key;
                } 
                
                // add this article
                HashMap articleMeta = new HashMap();
                articleMeta.put("shortDesc", short_desc);
                articleMeta.put("longDesc", long_desc);
                articleMeta.put("sell_price", new Integer(sell_price));
                artMetaList.add(articleMeta);
                count++;
            }
            
            // cnt counts articles across all areas, not the number of areas.
            dmap.put("cnt", new Integer(count));

        } catch( Exception ex ) {
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stmt, conn); 
        }
    }
    

}
