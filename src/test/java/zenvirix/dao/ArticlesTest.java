/*
 * Tests the data-layer calls behind area and article editing, working through AreaCache,
 * ArticleCache, AreaFactory and ArticleFactory on the TestServer database. Small helpers create
 * and save an area or an article. pos gives an article's place in the full list, so that
 * reordering can be checked by comparing indexes. Every test adds its own rows with distinct
 * descriptions and leaves them in the shared database, except the deletion test, which removes
 * what it made.
 */
package zenvirix.dao;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;

/**
 * Articles menu and List tab: the dao calls behind new/edit area and article, move, drag and
 * drop, on/off and delete.
 */
public class ArticlesTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Saves a new area with only a description; after saveBean the bean carries the key it was
     * given, which article() and the tests read.
     */
    static AreaBean area(String desc) throws Exception {
        AreaBean a = new AreaBean();
        a.setAreaDesc(desc);
        AreaCache.singleton().saveBean(a);
        return a;
    }

    /**
     * Saves a new article of the given type in the given area and returns it with its assigned
     * key.
     */
    static ArticleBean article(AreaBean area, String desc, int type) throws Exception {
        ArticleBean a = new ArticleBean();
        a.setArtArea(area.getAreaKey());
        a.setShortDesc(desc);
        a.setArtType(type);
        ArticleCache.singleton().saveBean(a);
        return a;
    }

    /**
     * Returns the article's index in ArticleFactory.selectAll, matching on key, or -1 when the key
     * is absent. Two articles are in a given order when their indexes differ by one.
     */
    static int pos(ArticleBean a) throws Exception {
        ArrayList<ArticleBean> all = ArticleFactory.selectAll();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).getArtKey().equals(a.getArtKey())) return i;
        return -1;
    }

    @Test
    public void anAreaWithArticlesIsNotDeleted() throws Exception {
        AreaBean area = area("DEL-AREA");
        ArticleBean menu = article(area, "del menu", ArticleBean.ART_TYPE_COMPOSITE);
        // The day-menu keys are set after the first save and saved again; the cache is then
        // expected to hand back the same text.
        menu.setdaymenu_keys("1,2");
        ArticleCache.singleton().saveBean(menu);
        assertEquals("1,2", ArticleCache.singleton().articleData(menu.getArtKey()).getdaymenu_keys());
        try {
            // Deleting an area that still holds an article must throw with this exact message and
            // leave the area stored.
            AreaCache.singleton().deleteBean(area);
            fail("area with articles deleted");
        } catch (Exception e) {
            assertEquals("First, delete articles!", e.getMessage());
        }
        assertNotNull(AreaCache.singleton().areaData(area.getAreaKey()));
        // Once its only article is gone, the same area deletes and the cache returns null for its
        // key.
        ArticleCache.singleton().deleteBean(ArticleCache.singleton().articleData(menu.getArtKey()));
        AreaCache.singleton().deleteBean(AreaCache.singleton().areaData(area.getAreaKey()));
        assertNull(AreaCache.singleton().areaData(area.getAreaKey()));
    }

    @Test
    public void anAreaSequenceRestartsNowAndPastItsMaximum() throws Exception {
        AreaBean area = area("SEQ-AREA");
        // The area numbers its own sequence, with a maximum of 2. Trace: reset to 1, then the next
        // values are 1 and 2, and the third call wraps back to 1 instead of giving 3.
        area.setRSequence(AreaBean.SEQ_AREASEQ);
        area.setArea_Maxseq(2);
        AreaCache.singleton().saveBean(area);
        AreaFactory f = new AreaFactory();
        f.resetSequence(area, 1);
        assertEquals(1, f.getNextSequence(area, 2).intValue());
        assertEquals(2, f.getNextSequence(area, 2).intValue());
        assertEquals("past the maximum", 1, f.getNextSequence(area, 2).intValue());
        // A reset takes effect at once: the very next call gives 1 again, whatever the count had
        // reached.
        f.resetSequence(area, 1);
        assertEquals("reset now", 1, f.getNextSequence(area, 2).intValue());
    }

    @Test
    public void moveUpDownAndDragAndDropReorder() throws Exception {
        AreaBean first = area("MOVE-A");
        AreaBean second = area("MOVE-B");
        ArticleBean a = article(first, "move a", ArticleBean.ART_TYPE_NORMAL);
        ArticleBean b = article(first, "move b", ArticleBean.ART_TYPE_NORMAL);
        ArticleBean c = article(second, "move c", ArticleBean.ART_TYPE_NORMAL);

        // A weight of -1 moves b, created after a in the same area, one place up, so b comes just
        // before a. A weight of +1 then puts it back just after a.
        new ArticleFactory().reweight_articles(-1, new Integer[] { b.getArtKey() });
        assertEquals("F7 moves up", pos(a) - 1, pos(b));
        new ArticleFactory().reweight_articles(+1, new Integer[] { b.getArtKey() });
        assertEquals("Shift+F7 moves down", pos(a) + 1, pos(b));

        // Dropping c on a moves c from the second area into a's area, placing it just before a.
        new ArticleFactory().move(c.getArtKey(), a.getArtKey(), first.getAreaKey());
        assertEquals("dropped before a", pos(a) - 1, pos(c));
        assertEquals(first.getAreaKey(), ArticleCache.singleton().articleData(c.getArtKey()).getArtArea());

        // Dropping the second area on the first places the second area directly before the first
        // in AreaFactory.selectAll.
        new AreaFactory().move(second.getAreaKey(), first.getAreaKey());
        ArrayList<AreaBean> areas = AreaFactory.selectAll();
        int i = 0;
        while (!areas.get(i).getAreaKey().equals(second.getAreaKey())) i++;
        assertEquals("area dropped before", first.getAreaKey(), areas.get(i + 1).getAreaKey());
    }

    @Test
    public void onOffAndQuantityAreSaved() throws Exception {
        ArticleBean a = article(area("ONOFF"), "onoff a", ArticleBean.ART_TYPE_NORMAL);
        ArticleBean bean = ArticleCache.singleton().articleData(a.getArtKey());
        // Turning the article off with quantity 0 is saved through saveBeans. The reread bean
        // reports both values and is not available.
        bean.setArt_Enabled(false);
        bean.setAvailQt(0);
        ArrayList<ArticleBean> l = new ArrayList<ArticleBean>();
        l.add(bean);
        ArticleCache.singleton().saveBeans(l);
        ArticleBean back = ArticleCache.singleton().articleData(a.getArtKey());
        assertFalse(back.isArt_Enabled());
        assertEquals(0, back.getAvailQt().intValue());
        assertFalse(back.isAvaiable());
    }
}
