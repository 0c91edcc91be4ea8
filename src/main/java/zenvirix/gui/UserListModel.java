/*
 * Table model over the user list, loaded once from UserFactory.selectAll, plus one blank trailing
 * row for adding a user. Edits change the UserBeans in memory only. Unchecking "Ok" marks a user
 * for deletion in userDels after a confirmation. saveList writes all changes at once and refuses
 * when no admin would remain.
 */
package zenvirix.gui;

import zenvirix.dao.UserBean;
import zenvirix.dao.UserFactory;
import zenvirix.util.I18n;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public final class UserListModel extends AbstractTableModel {
	private static Logger log= Logger.getLogger(UserListModel.class.getName());
	/**
	 * The five columns share their index across these arrays and the switch statements in
	 * getValueAt and setValueAt.
	 */
	String[] columnNames = new String[5];
	Class[] columnClasses;
	int[] preferredWidth = new int[5];
	ArrayList<UserBean> userList;
	/**
	 * Membership is tested with contains and remove, so it relies on UserBean's equals.
	 */
	ArrayList<UserBean> userDels; // user da cancellare nel DB
	/**
	 * costruttore
	 * 
	 * @throws Exception
	 */
	public UserListModel() throws Exception {
		columnClasses = new Class[5];
		columnNames[0] = I18n.s("Ok");
		columnClasses[0]= java.lang.Boolean.class;
		preferredWidth[0] = 100;
		columnNames[1] = I18n.s("Login");
		columnClasses[1]= java.lang.String.class;
		preferredWidth[1] = 250;
		columnNames[2] = I18n.s("Password");
		columnClasses[2]= java.lang.String.class;
		preferredWidth[2] = 250;
		columnNames[3] = I18n.s("Profile");
		columnClasses[3]= java.lang.String.class;
		preferredWidth[3] = 250;
		columnNames[4] = I18n.s("Filtro reparti (es 1,4)");
		columnClasses[4]= java.lang.String.class;
		preferredWidth[4] = 250;
		
		userList= UserFactory.selectAll();
		userDels= new ArrayList<UserBean>();
	}
	public String getColumnName(int col) { return(columnNames[col]); }
	public int getColumnWidth(int col) { return(preferredWidth[col]); }
	public int getColumnCount() { return(columnNames.length); }
	public Class getColumnClass(int j) { return(columnClasses[j]); }
	public int getRowCount() {
		return(userList.size()+1); // (+1) una nuova riga extra cosi' si puo' inserire
	}
	/**
	 * @param row
	 * @param column
	 * @return object
	 */
	@Override
	public Object getValueAt(int row, int column) {
		// The blank trailing row shows null in every column.
		if(row>=userList.size())
			return(null);
		UserBean user= userList.get(row);
		switch(column) {
		case 0:
			/*
			 * deleting?
			 */
			if(userDels.contains(user))
				return(Boolean.FALSE);
			return(Boolean.TRUE);
		case 1:
			return(user.getLoginId());
		case 2:
			return(user.getLoginPassword());
		case 3:
			log.fine("id="+user.getProfileId());
			// The stored profile id is used directly as an index into PROFILE_LIST.
			return(UserBean.PROFILE_LIST[user.getProfileId()]);
		case 4:
			return user.getInArea();
		default:
			return(null);
		} // fine switch
	}
	/**
	 * @param row
	 * @param col
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		return(true);
	}
	@Override
	public void setValueAt(Object object, int row, int column) {
		UserBean user;
		/*
		 * create & update
		 */
		if(row>=userList.size()) {
			user = new UserBean();
			userList.add(user);
			fireTableRowsInserted(userList.size(), userList.size());
		} else {
			user = userList.get(row);
		}
		switch(column) {
		case 0:
			/*
			 * si usa la checkbox per segnare il delete
			 */
			Boolean isSel= (Boolean)object;
			// Unchecking asks for confirmation; answering No or Cancel leaves the user kept, and
			// the box reads checked again because getValueAt derives it from userDels.
			if(!isSel) {
				int ret=JOptionPane.showConfirmDialog(null, I18n.s("Are you sure to delete this item?"));
				if(ret==JOptionPane.YES_OPTION) {
					/*
					 * deselect
					 */
					if(!userDels.contains(user))
						userDels.add(user);
				}
			} else {
				/*
				 * cambiato idea (check) ripristina
				 */
				if(userDels.contains(user))
					userDels.remove(user);
			}
			break;
		case 1:
			user.setLoginId((String)object);
			break;
		case 2:
			user.setLoginPassword((String)object);
			break;
		case 3:
			// Reverse lookup from the displayed name to its index; a value that matches no name
			// leaves the profile unchanged.
			for(int x=0; x<UserBean.PROFILE_LIST.length; x++) {
				if(UserBean.PROFILE_LIST[x].equals(object)) {
					user.setProfileId(new Integer(x));
					break;
				}
			}
			break;
		case 4:
			user.setInArea((String)object);
			break;
		} // fine switch
	}
	/**
	 * 
	 * @throws Exception
	 */
	public void saveList() throws Exception {
		/*
		 * controllo se esiste admin
		 */
		boolean existAdmin=false;
		// Rows marked for deletion are ignored, so deleting the only admin makes the save throw
		// before anything is written.
		for(int x=0; x<userList.size(); x++) {
			UserBean user= userList.get(x);
			if(userDels.contains(user))
				continue;
			if(UserBean.PROFILE_ADMIN.equals(user.getProfileId()))
				existAdmin=true;
		}
		if(!existAdmin) 
			throw new Exception("User admin not found");
		for(int x=0; x<userList.size(); x++) {
			UserBean user= userList.get(x);
			if(userDels.contains(user)) {
				// A user without a key was never stored, so it is only dropped.
				if(user.getUserKey()!=null)
					UserFactory.removeUser(user);
				continue;
			}
			// Every remaining user is written whether changed or not, including blank rows created
			// by editing the trailing row.
			UserFactory.writeUser(user);
		}
	}
} // fine UserListModel
