/*
 * Backs a combo box with customers, waiters or seats, chosen once by the constructor's type and
 * loaded from the matching factory. Each bean is shown by its description behind a blank entry at
 * index 0, so model index i corresponds to list index i-1. A database message for that type
 * reloads the list and notifies listeners. getSelectedDescAndCreateIfn writes a new bean when the
 * entered text matches no entry, and select_idx_by_desc maps a description back to a model index.
 */
package zenvirix.gui;

import zenvirix.dao.CustomerBean;
import zenvirix.dao.CustomerFactory;
import zenvirix.dao.SeatBean;
import zenvirix.dao.SeatFactory;
import zenvirix.dao.WaiterBean;
import zenvirix.dao.WaiterFactory;
import zenvirix.msg.MessageListener;
import zenvirix.msg.Sender;
import zenvirix.util.Helper;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

/**
 * ComboBox List model, used for customers, waiters and seats combo boxes.
 * 
 */
public final class CWSComboBoxListModel extends DefaultComboBoxModel implements MessageListener{
        
    private static Logger log = Logger.getLogger(CWSComboBoxListModel.class.getName());
    
    public static final int TYPE_CUSTOMERS=1;
    public static final int TYPE_WAITERS=2;
    public static final int TYPE_SEATS=3;
    
    /**
     * Holds CustomerBean, WaiterBean or SeatBean objects according to type; manageMessage replaces
     * it on each message.
     */
    ArrayList arrayList=null;

    /** one of the TYPE_ values */
    int type;

    /**
     * Any other type throws IllegalArgumentException, so getElementAt and the other switches only
     * ever see the three valid values.
     */
    public CWSComboBoxListModel(int type) throws Exception{
        super();
        this.type=type;
        switch(type){
            case TYPE_CUSTOMERS:
                arrayList=CustomerFactory.selectAll();
                Helper.singleton().receiver.addListener(Sender.TYPE_DBCUSTOMER, this);
                break;
            case TYPE_WAITERS:
                arrayList=WaiterFactory.selectAll();
                Helper.singleton().receiver.addListener(Sender.TYPE_DBWAITER, this);
                break;
            case TYPE_SEATS:
                arrayList=SeatFactory.selectAll();
                Helper.singleton().receiver.addListener(Sender.TYPE_DBSEAT, this);
                break;
            default:
                throw new IllegalArgumentException("type="+type);
        }
    }

    @Override
    public Object getElementAt(int index) {
        // Index 0 is the blank entry; for example, index 3 returns the description of
        // arrayList.get(2).
        if(index==0)
            return "";
        switch(type){
            case TYPE_CUSTOMERS:
                CustomerBean cb=(CustomerBean) arrayList.get(index-1);
                return cb.getCustomerDesc();
            case TYPE_WAITERS:
                WaiterBean wb=(WaiterBean) arrayList.get(index-1);
                return wb.getWaiterDesc();
            case TYPE_SEATS:
                SeatBean sb=(SeatBean) arrayList.get(index-1);
                return sb.getSeatDesc();
        }        
        return null;
    }

    @Override
    public int getSize() {
        // One more than the list size, to account for the blank first entry.
        return arrayList.size()+1;
    }

    
    
    /**
     * Reads the combo box selected desc, creates the bean if not existent
     * and returns the desc.
     * @return the desc
     * @throws Exception
     */
    public String getSelectedDescAndCreateIfn()  throws Exception {        
        // The cast assumes the selected item is a String, which holds for items from getElementAt
        // or typed text. Null or blank input returns null without writing anything.
        String desc = (String) getSelectedItem();
        
        // skip empty
        if(desc==null)
            return null;
        desc = desc.trim();
        if(desc.equals(""))
            return null;

        // check if exists
        log.info("desc="+desc);
        int idx=-1;
        // The scan compares exactly and is case-sensitive, so "Bob" does not match an existing
        // "bob" and would create a new record. The blank entry at index 0 cannot match because
        // desc is non-empty after trimming.
        for(int i=0;i<getSize();i++) {
            if(desc.equals(getElementAt(i))) {
                idx=i;
                break;
            }
        }
        log.info("idx="+idx);

        // if not exists, create it
        if(idx<0){
             log.fine("creating new object CWS desc="+desc);           
             switch(type){
                 case TYPE_CUSTOMERS:
                     CustomerBean cbean = new CustomerBean();
                     cbean.setCustomerDesc(desc);
                     CustomerFactory.writeCustomer(cbean);
                     break;
                 case TYPE_WAITERS:
                     WaiterBean wbean = new WaiterBean();
                     wbean.setWaiterDesc(desc);
                     WaiterFactory.writeWaiter(wbean);
                     break;
                case TYPE_SEATS:
                    SeatBean sbean = new SeatBean();
                    sbean.setSeatDesc(desc);
                    SeatFactory.writeSeat(sbean);
             }            
        }
        // The trimmed description is returned whether it already existed or was just written.
        return desc;
    }

    /**
     * Returns the combobox index matching the desc.
     * @param desc
     * @return the index, 0 if not found
     */
    public int select_idx_by_desc(String desc){
        // Null or empty maps to 0, the blank entry. Otherwise the first matching bean at list
        // index i returns i+1, and no match returns 0.
        if(desc==null || desc.equals(""))
            return 0;
        for(int i=0;i<arrayList.size();i++){
            switch (type) {
            case TYPE_CUSTOMERS:
                    
                CustomerBean cbean=(CustomerBean) arrayList.get(i);
                if(desc.equals(cbean.getCustomerDesc())){
                    return i+1;
                }
                break;
                
            case TYPE_WAITERS:
                WaiterBean wbean=(WaiterBean) arrayList.get(i);
                if(desc.equals(wbean.getWaiterDesc())){                    
                    return i+1;
                }
                break;
                
            case TYPE_SEATS:
                SeatBean sbean = (SeatBean) arrayList.get(i);
                if( desc.equals(sbean.getSeatDesc()) )
                    return i+1;
                break;
            }
        }
        return 0;
    }
    
    @Override
    public void manageMessage(byte type, String table, final String key) {        
        try{
            log.fine("dataChanged");
            switch(this.type){
                case TYPE_CUSTOMERS:
                    arrayList=CustomerFactory.selectAll();
                    break;
                case TYPE_WAITERS:
                    arrayList=WaiterFactory.selectAll();
                    break;
                case TYPE_SEATS:
                    arrayList=SeatFactory.selectAll();
                    break;
            }
            // Runs on the calling thread. If selectAll throws, the old list is kept and the error
            // is only logged.
            fireContentsChanged(this, 0, getSize());
        }catch(Exception E){
            log.log(Level.SEVERE, "failure", E);
        }
    }
}
