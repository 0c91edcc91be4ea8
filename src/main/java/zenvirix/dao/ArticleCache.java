package zenvirix.dao;

import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>ArticleCache</b> is a singleton class that manages
 * lifecycle and reloading of the article cache.
 */
public final class ArticleCache implements MessageListener
{
  private static Logger log = Logger.getLogger(ArticleCache.class.getName());
  private static ArticleCache thesingleton = null;

  ArticleFactory articleFactory=null;

  Map<Integer,ArticleBean> article_map = null; // art_key -> article
  Integer[] article_keys = null;

  /** return unique instance of cache
   * @return ArticleCache
   * @exception Exception
   */
  public static ArticleCache singleton() throws Exception
  {
    // Lazy creation is not synchronized, so concurrent first calls may each build an instance.
    if (thesingleton==null)
    { thesingleton = new ArticleCache();
    }
    return thesingleton;
  }

  private ArticleCache() throws Exception
  {
    // Loading runs before listener registration, so a failed load leaves no listeners registered.
    refresh();
    Helper.singleton().receiver.addListener(Sender.TYPE_DBARTICLE, this);
    Helper.singleton().receiver.addListener(Sender.TYPE_DBAREA, this);
    Helper.singleton().receiver.addListener(Sender.TYPE_DBUSER, this);
  }

  public Integer[] articleKeys()
  { return article_keys; }
  /**
   * Looks only in the cache, returning null for articles outside the user's areas;
   * selectArticleData falls back to the database.
   */
  public ArticleBean articleData(Integer key)
  { return article_map.get(key); }
  /**
   * select an article in the cache or in the database or null
   */
  public ArticleBean selectArticleData(Integer key) throws Exception {
    ArticleBean abean = article_map.get(key);
    if (abean!=null) {
      return abean;
    }
    ArrayList<ArticleBean> abeans = ArticleFactory.selectArticle(
        "select * from article where art_key="+key);
    if (abeans.size()<1) {
      return null;
    }
    return abeans.get(0);
  }

  /**
   * return the keys of all modifier articles of a given area
   * @param comp_key Integer
   * @return Integer[]
   */
  public Integer[] modifierKeys(Integer comp_key) throws Exception
  {
    ArrayList<Integer> res = new ArrayList<Integer>();
    // Assumes every key has a map entry and a non-null type, as refresh guarantees.
    for( Integer akey : article_keys)
    { final ArticleBean ad=article_map.get(akey);
      if (ad.getArtType().intValue()==ArticleBean.ART_TYPE_MODIFIER
          && comp_key.equals(ad.getArtArea()))
      { res.add(ad.getArtKey());
      }
    }
    return res.toArray(new Integer[res.size()]);
  }

  /**
   * find available articles whose acc_key contains the search string.
   * Exact-case matches have priority; a case-converted match is only
   * returned when no article matched the original string.
   * @param searchStr String
   * @return list of article keys or null
   */
  public ArrayList<Integer> findArticleByAccKey2(String searchStr)
  {
    if (searchStr==null)
      return null;

    ArrayList<Integer> perfect=new ArrayList<Integer>();
    ArrayList<Integer> fuzzy=new ArrayList<Integer>();
    boolean hasperfect;

    String convertedStr;
    // matches needs the whole string to be one lowercase letter, so only single letters are
    // uppercased; everything else is lowercased.
    if( searchStr.matches("[a-z]") )
    { convertedStr = searchStr.toUpperCase(); }
    else
    { convertedStr = searchStr.toLowerCase(); }

    hasperfect=false;
    for( ArticleBean article : article_map.values() )
    { String accKey=article.getAccKey();
      if( accKey==null||accKey.equals("") )
        continue;

      // A substring match on the original string blocks fuzzy results even when the matching
      // article is unavailable, because hasperfect is set before the availability check.
      if( accKey.indexOf( searchStr )!=-1 )
      { hasperfect=true;
        if( article.isAvaiable() )
          perfect.add( article.getArtKey() );
      }
      else if( accKey.indexOf( convertedStr )!=-1
          && article.isAvaiable() )
      {
        fuzzy.add( article.getArtKey() );
      }
    }

    if( perfect.size()>0 )
      return perfect;
    if( hasperfect==false && fuzzy.size()>0 )
      return fuzzy;
    return null;
  }

  /**
   * find the first available, non modifier article whose
   * EAN13 barcode equals the given code.
   * @param sku String
   * @return Integer
   */
  public Integer find_article_by_ean13(String sku)
  {
    for( Integer akey : article_keys )
    { String ean13 = article_map.get(akey).getArt_barcode_ean13();
      if (ean13!=null&&ean13.equals(sku)) {
        // Compares an Integer with an int, which unboxes; a null art_type would throw.
        if (article_map.get(akey).getArtType()!=ArticleBean.ART_TYPE_MODIFIER) {
          if (article_map.get(akey).isAvaiable()) {
            return article_map.get(akey).getArtKey();
          }
        }
      }
    }
    return null;
  }
  
  /** saveBean - Writes (Insert or update) an article to database
   * and notifies listeners if data has really been changed.
   * @param beaninstance ArticleBean
   * @throws Exception
   */
  public void saveBean(ArticleBean beaninstance) throws Exception
  {
    articleFactory.writeArticle(beaninstance);
  }
  /** saveBeans - Writes (Insert/update) a set of beans to database
   * and notifies listeners if data has really been changed.
   * @param articleBeans ArrayList
   * @throws Exception
   */
  public void saveBeans(ArrayList articleBeans) throws Exception
  {
    articleFactory.writeArticles(articleBeans);
  }
  /** delete a record from database
   * @param abean ArticleBean
   * @throws Exception
   */
  public void deleteBean(ArticleBean abean) throws Exception {
    articleFactory.removeArticle(abean);
  }

  public static ArrayList<ArticleBean> selectArticlesByUser(String userLogin)
	  throws Exception {
    ArrayList<UserBean> abeans = UserFactory.selectLogin(userLogin);
    if (abeans.size()!=1) {
      throw new Exception("User "+userLogin+" not found");
    }
    String accKeyFilter = abeans.get(0).getInArea();
    String sql =
	"select * from article,area where art_area=area_key ";
    // The user's area filter is put into the SQL verbatim as a comma list of area keys.
    if( accKeyFilter!=null&&!accKeyFilter.equals("") )
    { sql+= "and area_key in ("+accKeyFilter+") "; }
    sql+= " order by area_weight, area_key, art_weight, art_key";
    log.fine("filter "+sql+" userLogin="+userLogin+" "+accKeyFilter);

    return ArticleFactory.selectArticle(sql);
  }

  public static ArrayList<ArticleBean> selectArticlesNormal(
	  boolean withPercentAndDiscount) throws Exception {
    String sql ="select * from article,area where art_area=area_key ";
    if (withPercentAndDiscount) {
      sql += "and art_type in("+ ArticleBean.ART_TYPE_NORMAL
          + "," + ArticleBean.ART_TYPE_CONSTPRICE
          + "," + ArticleBean.ART_TYPE_DISCOUNTPERC
          + "," + ArticleBean.ART_TYPE_DISCOUNTFIX + ")";
    }
    else {
      sql += "and art_type in ("+ ArticleBean.ART_TYPE_NORMAL+")";
    }
    sql+= " order by area_weight, area_key, art_weight, art_key";
    return ArticleFactory.selectArticle(sql);
  }

  /**
   * Replaces both the map and the key array with new objects rather than changing them in place,
   * so callers holding the previous array keep a consistent snapshot.
   */
  private void refresh() throws Exception {
    try {
      log.info("refresh: articles reloading");
      articleFactory=new ArticleFactory();

      String userInAreas=null;
      if (Helper.singleton().currentUserBean!=null) {
        userInAreas=Helper.singleton().currentUserBean.getInArea();
      }

      // restrict articles to the areas of the current user
      String sql =
        "select * from article,area where art_area=area_key ";
      if( userInAreas!=null&&!userInAreas.equals("") )
      { sql+= "and area_key in ("+userInAreas+") "; }
      sql+= " order by area_weight, area_key, art_weight, art_key";
      ArrayList<ArticleBean> abeans=ArticleFactory.selectArticle(sql);

      article_map = new HashMap<Integer,ArticleBean>(abeans.size());
      // keys keep the area/article weight order of the query
      article_keys = new Integer[abeans.size()];
      int i=0;
      for( ArticleBean accBean : abeans)
      { article_map.put(accBean.getArtKey(), accBean);
        article_keys[i++]=accBean.getArtKey();
      }
    }
    catch(Exception ex) {
      // On failure the shared connection is discarded so the next access reconnects.
      DbUtils.invalidateConnection();
      throw ex;
    }
  }

  /**
   * implementation of interface MessageListener
   */
  @Override
  public void manageMessage(byte type, String msgcomment, String msgdata)
  {
    try
    { log.fine("data changed"); refresh(); }
    catch( Exception ex )
    { log.log(Level.SEVERE, "failure", ex); }
  }
}
