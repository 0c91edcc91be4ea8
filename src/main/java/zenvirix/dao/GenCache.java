/*
 * Keeps in-memory copies of the seat, waiter and registry tables and reloads each one only when it
 * is read after being marked dirty. Every public reader checks its table's dirty flag, calls the
 * matching load method when the flag is set, then answers from the key array or map. manageMessage
 * sets the flags again when a database-change message of one of the three subscribed types
 * arrives. All readers and manageMessage are synchronized on the instance, so a reload and an
 * invalidation never interleave.
 */
package zenvirix.dao;

import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GenCache implements MessageListener {
    private static Logger log = Logger.getLogger(GenCache.class
            .getName());
    private static GenCache thesingleton = null;

    /**
     * Each flag starts true, so the first read of each table loads it; the flag, key array and map
     * of a table are replaced together by its load method.
     */
    boolean seatDirty = true;
    Integer[] seatKeys = null;
    Map<Integer,SeatBean> seatHash = null;

    boolean waiterDirty = true;
    Integer[] waiterKeys = null;
    Map<Integer,WaiterBean> waiterHash = null;

    boolean regDirty = true;
    Map<String,RegistryBean> regHash = null;

    public static GenCache singleton() {
        // Creating the instance is what subscribes it to the three message types, so the listener
        // exists only once singleton() has been called.
        if (thesingleton == null) thesingleton = new GenCache();
        return thesingleton;
    }

    private GenCache() {
        Helper.singleton().receiver.addListener(
               Sender.TYPE_DBSEAT,this);
        Helper.singleton().receiver.addListener(
               Sender.TYPE_DBWAITER,this);
        Helper.singleton().receiver.addListener(
               Sender.TYPE_DBREGISTRY,this);
    }

    public synchronized Integer[] seatKeys() throws Exception {
        if (seatDirty) loadSeats();
        // Returns the cache's own array rather than a copy; a later reload assigns a new array, so
        // a caller keeps the snapshot it already holds.
        return seatKeys;
    }

    public synchronized SeatBean seatData(Integer seatKey) throws Exception {
        if (seatDirty) loadSeats();
        // Null when no loaded row has this key.
        return seatHash.get(seatKey);
    }

    public synchronized Integer[] waiterKeys() throws Exception {
        if (waiterDirty) loadWaiters();
        return waiterKeys;
    }

    public synchronized WaiterBean waiterData(Integer waiterKey) throws Exception {
        if (waiterDirty) loadWaiters();
        return waiterHash.get(waiterKey);
    }

    public synchronized RegistryBean regDataByProp(String prop) throws Exception {
        if (regDirty) loadRegs();
        return regHash.get(prop);
    }

    private void loadSeats() throws Exception {
        log.info("seats reloading");
        ArrayList v = SeatFactory.selectAll();
        // Keys keep the order in which selectAll returns the rows; if two rows share a key, both
        // appear in the array while the map keeps the later bean.
        seatKeys = new Integer[v.size()];
        seatHash = new HashMap<Integer,SeatBean>(v.size()); 
        int icnt=0;
        for (SeatBean bean: (ArrayList<SeatBean>)  v) {
            seatKeys[icnt++]= bean.getSeatKey();
            seatHash.put(bean.getSeatKey(),bean);
        }
        // Cleared only after the whole list is stored; if selectAll throws, the flag stays set and
        // the old data stays in place, so the next read retries.
        seatDirty = false;
    }

    private void loadWaiters() throws Exception {
        log.info("waiters reloading");
        ArrayList v = WaiterFactory.selectAll();
        waiterKeys = new Integer[v.size()];
        waiterHash = new HashMap<Integer,WaiterBean>(v.size()); 
        int icnt=0;
        for (WaiterBean bean: (ArrayList<WaiterBean>)  v) {
            waiterKeys[icnt++]= bean.getWaiterKey();
            waiterHash.put(bean.getWaiterKey(),bean);
        }
        waiterDirty = false;
    }

    private void loadRegs() throws Exception {
        // Registry rows are kept only by property name, with no key array, and the reload is
        // logged at fine level.
        log.fine("regs reloading");
        ArrayList v = RegistryFactory.selectAll();
        regHash = new HashMap<String,RegistryBean>(v.size()); 
        for (RegistryBean bean: (ArrayList<RegistryBean>)  v) {
            regHash.put(bean.getRegProp(),bean);
        }
        regDirty = false;
    }

    public synchronized void manageMessage(byte code,String tag,String payload) {
        try {
            log.fine("msg: " + payload);
            // Only the flags change here; the reload waits for the next read, so several messages
            // in a row cost a single reload.
            if (code == Sender.TYPE_DBSEAT) {
                seatDirty = true;
            } else if (code == Sender.TYPE_DBWAITER) {
                waiterDirty = true;
            } else if (code == Sender.TYPE_DBREGISTRY) {
                regDirty = true;
            } else {
                log.warning("ignore: " + code);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE,"failure",ex);
        }
    }
}
