/*
 * Takes incoming SMS text and files it in the smswall table as a private message to a player, as a
 * reply in an existing private conversation, or as a public wall message. It also promotes wall
 * messages out of validation and sends queued outgoing messages. storeAndEvaluateSms tries the
 * private and reply checks when the cupido registration and switch are on, and stores anything
 * left over as public. A private message gets a conversation code that is reused for the same
 * sender and player. A reply starts with that code and is queued with state TOSEND back to the
 * cell that opened the conversation. dePending first promotes messages still awaiting validation
 * once they are old enough, then hands every TOSEND row to SmsSender, and getCellInfo turns a
 * phone number's message history into one random hint.
 */
package zenvirix.biz;

import zenvirix.dao.DbSelect;
import zenvirix.dao.DbUtils;
import zenvirix.dao.SmsBean;
import zenvirix.dao.SmsFactory;
import zenvirix.dao.SmsPlayerBean;
import zenvirix.dao.SmsPlayerFactory;
import zenvirix.sms.SmsSender;
import zenvirix.util.Censorer;
import zenvirix.util.Helper;
import zenvirix.util.NetUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CupidoSms
{
    private static Logger log = Logger.getLogger(CupidoSms.class.getName());

    private static final boolean ENABLESMS = true;

    /**
     * Created on the first call to singleton() and returned unchanged by every later call.
     */
    private static CupidoSms thesingleton = null;
    
    public static CupidoSms singleton()
        throws Exception
    {
        if (thesingleton==null)
        {
            thesingleton = new CupidoSms();
        }
        return thesingleton;
    }

    /**
     * The only setup is the Random that getCellInfo uses to choose one hint among several.
     */
    private CupidoSms()
        throws Exception
    {
        random = new Random();
    }

    Random random;

    /**
     * stores an incoming sms and evaluates it as private, reply or public sms
     * return is "OK " followed by the stored sms key
     */
    public String storeAndEvaluateSms(String fromCell, String smsBody) 
        throws Exception
    {
        //something bad? 
        if (fromCell==null || "".equals(fromCell))
        {
            log.warning("bad sms.from parameter");
            // "OK 0" still reports success to the caller; key 0 signals that nothing was stored.
            return "OK 0";
        }
        if (smsBody==null || "".equals(smsBody))
        {
            log.warning("bad sms.smsbody parameter");
            return "OK 0";
        }

        log.fine("smsbody="+smsBody+"=");

        // Stays null unless the cupido path saved a private message or a reply.
        Integer smsKey = null; // saved?
        
        //check if anything to reply (4 is the cupido registration)
        if (Helper.singleton().zenvirixCfg.hasRegistrationFor(4) 
                && Helper.singleton().zenvirixCfg.isRegProperty("sms.cupido.onoff"))
        {
            smsKey = storeAndEvaluateSms_Cupido(fromCell, smsBody);
        }
        else
        {
            log.fine("cupido disabled");
        }
        
        // Anything not taken as private or reply, including everything while cupido is off,
        // becomes a public message. In demo mode savePublicSms may return 0, giving "OK 0".
        if (smsKey==null)
        {
            smsKey = savePublicSms(fromCell, smsBody) ;
        }

        return "OK "+smsKey;
    }

    /**
     * Only queues the message with no sender cell; it is actually sent by the next dePending.
     * Inbox keeps the raw text, while outbox holds the censored text that goes out.
     */
    public void sendOneSms(String toCell, String smsText) 
        throws Exception
    {
        SmsBean smsbean = new SmsBean();
        smsbean.setToCell(toCell);
        smsbean.setSmsState(SmsBean.STATE_TOSEND);
        smsbean.setSmsInbox(smsText);
        smsbean.setSmsOutbox(Censorer.censore(smsText));
        SmsFactory.writeSms(smsbean);
    }
    
    /**
     * promotes graylisted sms and sends all tosend sms
     */
    synchronized public void dePending()
    { 
        // Each step has its own try block, so a failing graylist pass still lets pending messages
        // go out. Exceptions are logged and never rethrown. Being synchronized keeps two
        // concurrent calls from sending the same TOSEND rows twice.
        try
        {
            manageGraylist();
        }
        catch (Exception ex) 
        {
            log.log(Level.SEVERE, "failure", ex);
        }
        try
        {
            sendPendingSms();
        }
        catch (Exception ex) 
        {
            log.log(Level.SEVERE, "failure", ex);
        }
    }
    
    /**
     * Both patterns are compiled on the first private evaluation and reused afterwards.
     */
    Pattern xplayerPattern = null;
    Pattern replayerPattern = null;
    
    /**
     * 
     * @return null if nothing to reply
     */
    private Integer storeAndEvaluateSms_Cupido(String fromCell, String smsBody)
        throws Exception
    {
        Integer smsKey = null;

        //look at the start...
        if (xplayerPattern==null)
        {
            // Accepts up to three leading x, n, r or dot characters, optional whitespace, then
            // digits. For example "x 12 ciao" and "12 ciao" both give player 12, but "xxxx12" does
            // not match.
            xplayerPattern = Pattern.compile("^[xnr.]{0,3}\\s*(\\d+).*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        if (replayerPattern==null)
        {
            replayerPattern = Pattern.compile("^\\s*([ABCDEFGHJKLMNPQR][ABCDEFGHJKLMNPQR23456789STUVWXYZ]{3})\\b.*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }

        Matcher xplayerMatcher = xplayerPattern.matcher(smsBody);
        if (xplayerMatcher.matches())
        {
            int toplayer = -1;
            // A digit run too long for an int makes parseInt fail; toplayer then stays -1 and
            // nothing is saved.
            try
            {
                toplayer = Integer.parseInt(xplayerMatcher.group(1));
            }
            catch (Exception ex)
            {
                log.warning("bad toplayer="+toplayer);
            }
            // Player 0, an unparsable number, or a player key not found all leave smsKey null, so
            // the text still goes through the reply check.
            if (toplayer>0)
            {
                if (SmsPlayerFactory.selectSmsPlayerByKey(toplayer)==null)
                {
                    log.warning("not found toplayer="+toplayer);
                    toplayer = -1;
                }
                else
                {
                    log.fine("sms toplayer="+toplayer);
                    smsKey = savePrivateSms(fromCell, toplayer, smsBody);
                }
            }
        }

        // is a reply to a private sms?
        if (smsKey==null)
        {
            // The reply check runs only when no private message was saved.
            Matcher replayerMatcher = replayerPattern.matcher(smsBody);
            if (replayerMatcher.matches())
            {
                String smscode = replayerMatcher.group(1);
                log.fine("sms smscode="+smscode);
                smsKey = saveReplySms(fromCell, smscode, smsBody);
            }
        }
        // Null tells storeAndEvaluateSms to store the text as a public message.
        return smsKey;
    }


    /**
     * stores a public sms, return its key
     */
    private Integer savePublicSms(String fromCell, String smsBody)
        throws Exception
    {
        //check max sms
        if (!Helper.singleton().zenvirixCfg.hasRegistrationFor(4))
        {
            // this is DEMO, max is 10 sms
            int maxsme = -1;
            // Counts every row of smswall whatever its state. A count of 10 or more, or no count
            // at all (-1), rejects the message.
            DbSelect dbs = new DbSelect("select count(*) from smswall");
            if (dbs.rs.next())
                maxsme = dbs.rs.getInt(1);
            dbs.close();
            if (maxsme<0 || maxsme>=10)
            {
                log.warning("***Zenvirix DEMO***: sms REJECTED max="+maxsme);
                // Returns key 0 rather than null, so the caller answers "OK 0" and nothing is
                // written.
                return 0;
            }
        }


        //normal sms

        //is stored, as "to be validated"
        SmsBean bean = new SmsBean();
        bean.setFromCell(fromCell);
        // Public messages wait in TOBEVALIDATED until manageGraylist moves them to TOSHOW.
        bean.setSmsState(SmsBean.STATE_TOBEVALIDATED);
        bean.setSmsInbox(smsBody);
        bean.setSmsOutbox(Censorer.censore(smsBody));
        SmsFactory.writeSms(bean);
        
        return bean.getSmsKey();
    }

    private void manageGraylist()
        throws Exception
    {
        //manage grey list of sms that i'm not sure !
        int seconds = Helper.singleton().zenvirixCfg.intRegProperty("sms.validate.secs", -1); //default is no validation
        // The default -1, or any negative value, turns promotion off, so public messages stay in
        // TOBEVALIDATED.
        if (seconds<0)
        {
            return;
        }
        //how much past date?
        java.util.Date pastDate = new java.util.Date();
        // The 1000L keeps the arithmetic in long. For example, 60 seconds puts the cutoff 60000 ms
        // before now.
        pastDate.setTime(pastDate.getTime()-seconds*1000L);

        //all sms, with sms_state TO_VALIDATE, but older of past date, are moved to TO_SHOW
        ArrayList<SmsBean> smsl = SmsFactory.selectSms("select * from smswall where sms_state="+SmsBean.STATE_TOBEVALIDATED+" order by sms_key");
        for (SmsBean bean : smsl)
        {
            // Only messages dated strictly before the cutoff are promoted. With
            // sms.validate.secs=0, everything dated before now is promoted.
            if (bean.getSmsDate().before(pastDate))
            {
                bean.setSmsState(SmsBean.STATE_TOSHOW);
                SmsFactory.writeSms(bean);
            }
        }
    }


    /**
     * stores a private sms to a player, return its key
     */
    private Integer savePrivateSms(String fromCell, int toPlayer, String smsBody)
        throws Exception
    {
        //old sms
        ArrayList sms2s = SmsFactory.selectSms("select * from smswall where from_cell="+DbUtils.quoteSql(fromCell)+" and to_player="+toPlayer+" order by sms_key desc");
        String smscode = null;
        // Rows are sorted by key descending, so the newest message between this cell and this
        // player supplies the code. This keeps one code for the whole conversation.
        if (sms2s.size()>0)
        {
            //this is the code used for conversation with this player
            smscode = ((SmsBean)sms2s.get(0)).getSmsCode();
        }

        log.fine("smscode="+smscode);
        //if not exist, create new one
        int attempt = 0;
        // A new code is generated only when no earlier one exists. Each candidate is checked
        // against sms_code exactly as written. Attempt counts 0 to 10 retry, so the twelfth
        // collision in a row throws.
        if (smscode==null)
        do
        {
            smscode =  Helper.singleton().code32.generate();

            //if not unique, try another
            if (SmsFactory.selectSms("select * from smswall where sms_code='"+smscode+"'").size()>0)
            {
                log.warning("smscode ("+smscode+") already exist in db (attempt "+attempt+")");
                if (attempt>10)
                {
                    throw new Exception("smscode ("+smscode+") already exist in db (attempt "+attempt+")");
                }
                attempt++;
            }
            else
                break;
        }
        while (true);



        //save, as "to give"
        SmsBean bean = new SmsBean();
        bean.setFromCell(fromCell);

        bean.setSmsCode(smscode);
        bean.setToPlayer(toPlayer);

        // TOGIVE rows are never picked up by sendPendingSms, which reads only TOSEND.
        bean.setSmsState(SmsBean.STATE_TOGIVE);
        bean.setSmsInbox(smsBody);

        // The censored copy is kept alongside the raw text in inbox.
        bean.setSmsOutbox(Censorer.censore(smsBody));
        SmsFactory.writeSms(bean);
        
        return bean.getSmsKey();
    }


    private int sendPendingSms()
        throws Exception
    {
        // Rows go out in key order. An exception from one send stops the loop, and the rest stay
        // TOSEND for the next dePending.
        ArrayList<SmsBean> smsl = SmsFactory.selectSms("select * from smswall where sms_state="+SmsBean.STATE_TOSEND+" order by sms_key");
        int i;
        for (i=0; i<smsl.size(); i++)
        {
            SmsBean sb = smsl.get(i);
            sendSmsBySmsSender(sb);
        }
        // Returns how many rows were attempted, not how many the gateway accepted.
        return i;
    }

    private Integer saveReplySms(String fromCell, String smscode, String smsBody)
        throws Exception
    {
        //search sender of private message to recipient of reply
        ArrayList sms2r = SmsFactory.selectSms("select * from smswall where upper(sms_code)='"+smscode.toUpperCase()+"' order by sms_key");
        // The oldest row with this code, compared without case, is the message that opened the
        // conversation. Its from_cell receives the reply and its to_player is credited as the
        // writer.
        if (sms2r.size()>0)
        {
            SmsBean replyto = (SmsBean)sms2r.get(0);
            log.info("private message from player="+replyto.getToPlayer());

            // Swaps the leading code for "da" plus the writer's player number. For example "AB3K
            // ciao" with to_player 7 becomes "da 7 ciao".
            String smsout = smsBody.replaceFirst("^\\s*\\w{4}", "da "+replyto.getToPlayer());
            SmsBean bean = new SmsBean();
            bean.setSmsCode(replyto.getSmsCode());
            bean.setFromCell(fromCell);
            bean.setFromPlayer(replyto.getToPlayer());
            bean.setToCell(replyto.getFromCell()) ;
            bean.setToPlayer(replyto.getFromPlayer());
            // TOSEND queues the reply for the next dePending.
            bean.setSmsState(SmsBean.STATE_TOSEND);
            bean.setSmsInbox(smsBody);
            bean.setSmsOutbox(Censorer.censore(smsout));
            SmsFactory.writeSms(bean);
            return bean.getSmsKey();
        }
        else
        {
            // An unknown code returns null, so the text is stored as a public message instead.
            log.log(Level.WARNING,"smscode ("+smscode+") not found for reply");
        }

        return null;
    }

    /**
     * Passes from, to and the censored text as UTF-8 URL-encoded query parameters to the
     * configured sms.send.url. Only an answer starting with "OK" marks the row SENT.
     */
    void sendSmsByUrl(SmsBean sb)
        throws Exception
    {
        log.info("sending sms "+sb.getSmsKey());
        String url = Helper.singleton().zenvirixCfg.getRegProperty("sms.send.url");
        String theurl = url+"?from="+URLEncoder.encode(sb.getFromCell(), "UTF-8")
            +"&to="+URLEncoder.encode(sb.getToCell(), "UTF-8")
            +"&sms="+URLEncoder.encode(sb.getSmsOutbox(),"UTF-8");
        log.fine("open theurl="+theurl);
        String ret=NetUtils.invokeUrl(theurl);
        log.fine("answer="+ret);
        if (ret.startsWith("OK"))
        {
            sb.setSmsState(SmsBean.STATE_SENT);
            SmsFactory.writeSms(sb);
        }
        else
        {
            // The row keeps its state, so it is tried again on a later pass.
            log.warning(theurl+" answer "+ret);
        }
    }

    void sendSmsBySmsSender(SmsBean sb)
        throws Exception
    {
        log.info("sending sms "+sb.getSmsKey());
        String ret=SmsSender.sendSms(sb.getToCell(), sb.getSmsOutbox());
        // Any answer not starting with "OK" leaves the row in TOSEND, so dePending retries it on
        // every call until the gateway accepts it.
        if (ret.startsWith("OK"))
        {
            sb.setSmsState(SmsBean.STATE_SENT);
            SmsFactory.writeSms(sb);
        }
        else
        {
            log.warning("answer "+ret);
        }
    }

    /**
     * @return fact to tell about the player, null if none
     */
    public String getCellInfo(String cellphone, int myplayer)
        throws Exception
    {
        // Collects facts about the number under the keys countFrom, countTo, writeToWall,
        // anotherToPlayer, player and smsPlayerBean.
        HashMap fields = new HashMap();

        //look at all sms, if they come from me or go to me
        ArrayList<SmsBean> smsl = SmsFactory.selectSms("select * from smswall where from_cell="+DbUtils.quoteSql(cellphone)
                                                        +" or to_cell="+DbUtils.quoteSql(cellphone)
                                                        +" order by sms_key");
        // Each row either was sent by this cell or, failing that, is counted as one it received.
        for (int i=0; i<smsl.size(); i++)
        {
            SmsBean sb = smsl.get(i);
            //typed by?
            if (DbUtils.nvl(sb.getFromCell(),"").equals(cellphone))
            {
                Integer ii = (Integer)fields.get("countFrom");
                if (ii==null)
                    fields.put("countFrom", new Integer(1));
                else
                    fields.put("countFrom", new Integer(ii.intValue()+1));
                log.finer("countFrom="+fields.get("countFrom"));

                //sms for another player?
                Integer toPlayer = sb.getToPlayer();
                // A null or 0 to_player marks a non-private message. Only those shown or waiting
                // to show on the wall record their text, and the latest by key overwrites earlier
                // ones.
                if (toPlayer==null || toPlayer.equals(0))
                {
                    if (sb.getSmsState().equals(SmsBean.STATE_TOSHOW) || sb.getSmsState().equals(SmsBean.STATE_SHOWED))
                    {
                        //this is a sms on wall
                        fields.put("writeToWall", sb.getSmsOutbox());
                        log.finer("writeToWall="+fields.get("writeToWall"));
                    }
                }
                else if (toPlayer.equals(myplayer))
                { //nothing special
                }
                else
                {
                    // Any private message to a player other than myplayer is recorded, and the
                    // last one in key order wins.
                    fields.put("anotherToPlayer", toPlayer);
                    log.finer("anotherToPlayer="+fields.get("anotherToPlayer"));
                }
            }
            else
            { //gotto
                Integer ii = (Integer)fields.get("countTo");
                if (ii==null)
                    fields.put("countTo", new Integer(1));
                else
                    fields.put("countTo", new Integer(ii.intValue()+1));
                log.finer("countTo="+fields.get("countTo"));
            }
        }

        //maybe find this cell in another player?
        int anotherPlayer = SmsFactory.findPlayerByCell(cellphone);
        // Only a positive result counts as a matching player.
        if (anotherPlayer>0)
        {
            fields.put("player", anotherPlayer);
            try
            {
                // If the lookup throws, the failure is logged and no profile hints are added.
                fields.put("smsPlayerBean",  SmsPlayerFactory.selectSmsPlayerByKey(anotherPlayer));
            }
            catch (Exception ex)
            {
                log.warning("player "+anotherPlayer+" not found");
            }
        }

        // The dump is only written to the log. HashMap gives no fixed order for the lines.
        Iterator keys = fields.entrySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (keys.hasNext())
        {
            java.util.Map.Entry field = (java.util.Map.Entry)keys.next();
            sb.append(field.getKey()+"="+field.getValue()+"\n");
        }
        log.info("cell "+cellphone+":\n"+sb.toString());

        //do readable suggest if any suggest at all
        ArrayList<String> suggests = new ArrayList();

        //count
        Integer countFrom = (Integer)fields.get("countFrom");
        if (countFrom!=null)
        {
            // One to three sent messages mark a shy player, and four or more mark a prolific one.
            if (countFrom.intValue()<4)
            {
                suggests.add("e' un giocatore timido");
            }
            else
            {
                suggests.add("scrive molti messaggi");
            }
        }
        Integer countTo = (Integer)fields.get("countTo");
        if (countTo!=null)
        {
            // One or two received messages read as some admirers, and three or more as many.
            if (countTo.intValue()<=2)
            {
                suggests.add("ha alcuni ammiratori");
            }
            else
            {
                suggests.add("ha molti ammiratori");
            }
        }
        Integer anotherToPlayer = (Integer)fields.get("anotherToPlayer");
        if (anotherToPlayer!=null)
        {
            suggests.add("ha scritto anche a al giocatore "+anotherToPlayer);
        }
        SmsPlayerBean playerBean = (SmsPlayerBean)fields.get("smsPlayerBean");
        // Only non-empty profile fields (sex, sign, eyes, hair, special) become hints.
        if (playerBean!=null)
        {
            if (!DbUtils.nvl(playerBean.getPlayerSex(), "").equals(""))
            {
                suggests.add("e' di genere "+playerBean.getPlayerSex());
            }
            if (!DbUtils.nvl(playerBean.getAstroSign(), "").equals(""))
            {
                suggests.add("e' di segno "+playerBean.getAstroSign());
            }
            if (!DbUtils.nvl(playerBean.getEyesSuggest(), "").equals(""))
            {
                suggests.add("occhi "+playerBean.getEyesSuggest());
            }
            if (!DbUtils.nvl(playerBean.getHairsSuggest(), "").equals(""))
            {
                suggests.add("capelli "+playerBean.getHairsSuggest());
            }
            if (!DbUtils.nvl(playerBean.getSpecialSuggest(), "").equals(""))
            {
                suggests.add("particolare "+playerBean.getSpecialSuggest());
            }
        }


        // With no facts there is nothing to tell, so the caller gets null.
        if (suggests.size()<=0)
        {
            return null;
        }

        String suggest = "";
        // Picks one hint uniformly at random, so repeated calls can differ. For example, three
        // hints give nextInt(3), an index from 0 to 2.
        int r = random.nextInt(suggests.size());
        suggest = suggests.get(r);
        log.info("suggest="+suggest);

        return "il giocatore misterioso \n"+suggest;
    }
}
