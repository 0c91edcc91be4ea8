/*
 * Groups every area-article pair into a nested list for the codelist page. A single join query
 * returns the rows sorted so that the rows of each area come together. One pass over the rows
 * opens a new area map whenever the area key changes and adds each article to that area's list.
 * The result is stored in the caller's map under "areaMetaList".
 */
package zenvirix.wui;

import zenvirix.dao.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * compose the Codelist page
 */
public final class Codelist {
    private static Logger log = Logger.getLogger(Codelist.class.getName());

    /**
     * compose the Codelist page.
     */
    public void compose(HashMap dmap) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = DbUtils.getConnection();
            stmt = conn.createStatement();

            // Sorting by area_weight and then area_key keeps each area's rows together, which the
            // key-change test below depends on.
            sql = "select * from area, article where area_key=art_area order by area_weight, area_key, art_weight, art_key";
            log.fine("sql=" + sql);
            rs = stmt.executeQuery(sql);
            // The -1 starting value makes the first row open a group, unless its area_key is also
            // -1.
            int curr_area_key = -1;

            ArrayList areaMetaList = new ArrayList();
            // The list goes into dmap before any row is read, so a query with no rows still leaves
            // an empty list there.
            dmap.put("areaMetaList", areaMetaList);
            ArrayList artMetaList = null;
            while (rs.next()) {
                int area_key = rs.getInt("area_key");
                String area_desc = rs.getString("area_desc");
                int art_key = rs.getInt("art_key");
                String short_desc = rs.getString("short_desc");
                int sell_price = rs.getInt("sell_price");
                String acc_key = rs.getString("acc_key");
                // For rows with area keys 3, 3, 5 this opens two area maps, and the first one gets
                // two articles.
                if (curr_area_key != area_key) {
                    // change area group → set meta area 
                    HashMap areaMeta = new HashMap();
                    areaMeta.put("areaKey", "" + area_key);
                    areaMeta.put("areaDesc", area_desc);
                    artMetaList = new ArrayList();
                    areaMeta.put("articleList", artMetaList);
                    areaMetaList.add(areaMeta);
                    curr_area_key = area_key;
                }

                // add this article
                HashMap articleMeta = new HashMap();
                articleMeta.put("artKey", "" + art_key);
                articleMeta.put("shortDesc", short_desc);
                articleMeta.put("accKey", acc_key);
                articleMeta.put("sell_price", new Integer(sell_price));
                artMetaList.add(articleMeta);
            }

        } catch (Exception ex) {
            // The exception is logged with the failing SQL and then rethrown, so the caller still
            // sees the failure.
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, stmt, conn);
        }

    }
}
