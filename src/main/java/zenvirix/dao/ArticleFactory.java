/*
 * Runs SQL queries that turn article rows into ArticleBean objects, and writes, deletes and
 * reorders those beans over connections from DbUtils. Each successful change ends in
 * fireListeners, which sends a TYPE_DBARTICLE message; ArticleCache listens for that type and
 * reloads itself. Reordering reloads every article with selectAll, sets art_weight to each bean's
 * list position and saves the whole list with writeArticles.
 */
package zenvirix.dao;

import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class ArticleFactory {
  private static Logger log = Logger.getLogger(ArticleFactory.class.getName());  

  public static ArrayList<ArticleBean> selectAll() throws Exception
  {
    // The inner join with area drops articles whose art_area matches no area row.
    return selectArticle("select * from article,area where art_area=area_key order by art_weight, art_weight");
  }

  /**
   * The SQL must return every article column, since each row goes through the ArticleBean
   * ResultSet constructor; the result set, statement and connection are closed in finally on
   * success and failure alike.
   */
  public static ArrayList<ArticleBean> selectArticle(String sql) throws Exception
  {
    Connection connection=null;
    Statement statement=null;
    ResultSet rs=null;

    try {
      ArrayList<ArticleBean> aBeans = new ArrayList<ArticleBean>();
      connection = DbUtils.getConnection();
      statement = connection.createStatement();

      log.fine("sql="+sql);
      rs = statement.executeQuery(sql);

      while (rs.next()) {
        aBeans.add(new ArticleBean(rs));
      }
      return aBeans;
    }
    catch( Exception ex )
    {
      log.severe("sql="+sql+" ex="+ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(rs, statement, connection);
    }
  }

  public void writeArticle(DaoBaseBean aBean) throws Exception 
  {
    Connection connection;

    connection=DbUtils.getConnection();
    try
    {
      // isNew chooses between insert and update, and listeners are told only when that call
      // returns true.
      if( aBean.isNew() )
      {
        if( aBean.insert(connection) )
          fireListeners();
      }
      else
      {
        if( aBean.update(connection) )
          fireListeners();
      }
    }
    catch( Exception ex )
    {
      log.severe("ex="+ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, connection);
    }
  }
  
  public void writeArticles(ArrayList modifiedBeans) throws Exception
  {
    Connection connection;

    connection=DbUtils.getConnection();
    try
    {
      int insertnb=0;
      int updatenb=0;
      for( int i=0;i<modifiedBeans.size();i++ )
      {
        final DaoBaseBean aBean=(DaoBaseBean)modifiedBeans.get(i);
        if( aBean.isNew() )
        {
          if( aBean.insert(connection) )
            insertnb++;
        }
        else
        {
          if( aBean.update(connection) )
            updatenb++;
        }
      }
      // A batch sends at most one message, and none when no bean was written.
      if( insertnb+updatenb>0 )
        fireListeners();
    }
    catch( Exception ex )
    {
      log.severe("ex="+ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, connection);
    }
  }
  
  public void removeArticle(DaoBaseBean aBean) throws Exception
  {
    Connection connection;

    connection=DbUtils.getConnection();
    try
    {
      if( aBean.delete(connection) )
        fireListeners();
    }
    catch( Exception ex )
    {
      log.severe("ex="+ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, connection);
    }
  }

  public void fireListeners() throws Exception
  {
    log.info("article table changed");
    Helper.singleton().sender.sendMessage(
	    Sender.TYPE_DBARTICLE
	    , "article table changed");
  }

  /**
   * Each key reloads and rewrites the whole list, so later keys see the moves made for earlier
   * ones.
   */
  public void reweight_articles(int value, Integer[] keys) throws Exception
  { for( Integer artKey : keys )
    { reweight_one(value, artKey); }
  }
  /**
   * dir is the step, e.g. -1 moves up one place. With the key at index 3 and dir -1, it gets
   * weight 2 and its neighbour gets 3. A missing key or an out-of-range target still writes the
   * renumbered list.
   */
  private void reweight_one(final int dir, Integer key) throws Exception
  {
    ArrayList<ArticleBean> articleBeans=ArticleFactory.selectAll();
    int selpos=-1;
    for( int i=0;i<articleBeans.size();i++ )
    {
      ArticleBean art=articleBeans.get(i);

      // renumber weights to match the list position
      if( i!=art.getArtWeight().intValue() )
        art.setArtWeight(i);
      if( art.getArtKey().equals(key) )
      { selpos=i; }
    }

    if( selpos!=-1 )
    {
      ArticleBean tmp=articleBeans.get(selpos);
      int xpos=selpos+dir;
      log.fine("swap xpos="+xpos+" selpos="+selpos);
      if( xpos>=0&&xpos<articleBeans.size() )
      {
        ArticleBean other=articleBeans.get(xpos);
        tmp.setArtWeight(xpos);
        other.setArtWeight(selpos);
      }
    }
    writeArticles(articleBeans);
  }
  
  public void move(Integer toMove, Integer toTarget
      , Integer toArea) throws Exception {
    doMove(toMove, toTarget, toArea, 0);
  }
  public void moveAfter(Integer toMove, Integer toTarget
      , Integer toArea) throws Exception {
    doMove(toMove, toTarget, toArea, 1);
  }

  /**
   * dec 0 places the article before the target and 1 after it. The target is looked up after
   * removal: moving A after C in [A,B,C,D] leaves [B,C,D], C is at 1, so A goes to 2. Both keys
   * must be found and differ, or the null from getIndex fails when unboxed.
   */
  private void doMove(Integer toMove, Integer toTarget
        , Integer toArea, int dec) throws Exception {
    ArrayList<ArticleBean> articleBeans=ArticleFactory.selectAll();

    ArticleBean tmp=articleBeans.remove(getIndex(toMove, articleBeans).intValue());
    tmp.setArtArea(toArea);
    articleBeans.add(getIndex(toTarget, articleBeans).intValue()+dec, tmp);
    
    adjustWeight(articleBeans);
    writeArticles(articleBeans);
  }
  
  private Integer getIndex(Integer artkey, ArrayList<ArticleBean> articles) {
    for (int i=0;i<articles.size();i++) {
      ArticleBean tmp=articles.get(i);
      if (tmp.getArtKey().equals(artkey)) {
        return i;
      }
    }
    return null;
  }
  
  private void adjustWeight(ArrayList<ArticleBean> articles) {
    for (int i=0;i<articles.size();i++) {
      ArticleBean tmp=articles.get(i);
      tmp.setArtWeight(i);
    }
  }

}
