package zenvirix.tombola;

import zenvirix.dao.DbUtils;
import zenvirix.dao.TombolaBean;
import zenvirix.dao.TombolaFactory;

import java.util.ArrayList;
import java.util.logging.Logger;

public class TombolaLogic {
	
	private static Logger log = Logger.getLogger(TombolaLogic.class.getName());
	
	private TombolaLogic(){}
	
	/**
	 * Synchronized so only one page is generated at a time.
	 */
	private synchronized static String[] get6Schede() throws Exception{
		
		GeneratoreDiSchede  factory = new GeneratoreDiSchede();
		Pagina pagina = factory.creaSchede();

		Scheda[] schede = pagina.getSchede();
		String[] schede_enc = new String[schede.length];
		for(int i=0; i<schede.length; i++)
			schede_enc[i] = schede[i].getEncodedString();
		
		return schede_enc;
	}
	
	
	
	/**
	 * get max, sequential
	 * 
	 * @param name the name description stored with new schede
	 * @param size the number of schede to reserve
	 * @return the reserved schede
	 * @throws Exception 
	 */
	public static TombolaBean[] get_next_cartella_seq(String name, int size) throws Exception{
		log.fine("get_next_cartella");
		
		ArrayList<TombolaBean> sorted = TombolaFactory.selectTombola_ready(size);

		// Too few ready cards: generate one page of 6, write it, then read again.
		if(sorted.size()<size){
			sorted.clear();
			log.info("nuova estrazione");
			String[] schede = get6Schede();
			
			boolean isExist = false;
			
			// check for duplicates and prepare the beans
			for(String scheda : schede){
				// If any of the 6 encoded cards is already stored, the whole page is dropped so no
				// card is stored twice.
				TombolaBean bean = TombolaFactory.selectTombola_scheda64(scheda);
				if(bean!=null){
					isExist = true;
					break;
				}else{
					bean = new TombolaBean();
					bean.setTomb_Scheda64(scheda);
					bean.setTomb_Namedesc(name);
					bean.setTomb_Stus(TombolaBean.TOMB_STUS_READY);
					sorted.add(bean);
				}
			}
			
			// a duplicate was found: nothing is written, retry
			if(!isExist){
				// The first write assigns the draw id; the other 5 beans are tagged with it so the
				// page stays grouped.
				int estrazione = 0;
				for(TombolaBean b : sorted){
					log.info("tomb_estraz="+estrazione);
					if(estrazione>0) b.setTomb_Estraz(estrazione);
					TombolaFactory.writeTombola(b);
					if(estrazione==0)estrazione = b.getTomb_Estraz();
				}
			}else{
				log.info("ri-get_next_cartella for exists");
			}
			// provo a rileggere
			return get_next_cartella_seq(name, size);
		}else{
			TombolaBean[] beans = new TombolaBean[size];
			for(int i=0;i<size;i++){
				beans[i] = sorted.get(i);
				// If another caller reserved this key first, the beans already reserved in this
				// loop go back to ready, as read, and the selection starts over.
				if(TombolaFactory.reserve_tomb_key(beans[i].getTomb_Key())==false){
					for(int j=0;j<i;j++) beans[j].update(DbUtils.getConnection());
					// riprovo
					return get_next_cartella_seq(name, size);
				}
			}
			return beans;
		}
		
	}

	/**
	 * 
	 * @param tomb_key the key of the scheda
	 * @return the decoded scheda, or null if not found
	 * @throws Exception 
	 */
	public static int[][] get_nr_scheda(int tomb_key) throws Exception {
		TombolaBean bean = TombolaFactory.selectTombola_key(tomb_key);
		if(bean!=null){
			return TombolaEncorder.decode(bean.getTomb_Scheda64());
		}
		return null;
	}
}
