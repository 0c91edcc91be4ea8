/*
 * Parses the command-line flags, loads the language, then either shuts the database server down or
 * installs the shared configuration, starts the services it enables and opens the Swing interface.
 * All flags are read in one pass before any other work, so a bad flag ends the process before any
 * service starts. When a password is given, the logon form is skipped and the main window is built
 * directly. Any exception ends the process with status 2.
 */
package zenvirix;

import zenvirix.dao.DbUtils;
import zenvirix.gui.LogonForm;
import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import javax.swing.SwingUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Zenvirix main entry point.
 * See configuration flags defined in USAGE variable.
 */
public class Run {
    private static Logger log = Logger.getLogger(Run.class.getName());

    public static String USAGE = "Usage: java -jar zenvirix.jar [-help] [-lang it] [-user admin] [-password xxx] [...]\n"
            +"\n"
            +"-lang it -> default language\n"
            +"-user admin -> default user prompt\n"
            +"-password xxx -> set password, skipping login prompt (use - for empty password)\n"
            +"\n"
            +"-datadir directory -> database and file storage on zenvirix server eg. ./my-jabirdata\n"
            +"\n"
            +"-dbserver hostname -> db server\n"
            +"-dbport 9001 -> db server port\n"
            +"-dbpassword xxx -> database password (if changed by gui)\n"
            +"-shutdown -> shutdown db server\n"
            +"\n"
            +"-nofull -> run reduced size gui\n"
            +"-nogui -> run without gui\n"
            +"-client" +" -> run zenvirix client as alternative to java webstart (see menu)\n";
    
    /**
     * Run main entry point.
     */
    public static void main(String[] args) {
        // Declared outside the try so the catch block can still tell whether an error dialog may
        // be shown.
        boolean nogui = false, nofull = false;
        try {
            String lang = null, user = null, password = null, datadir = null, dbserver = null, dbpassword = null;
            Integer dbport = null;
            boolean zenvirixClient = false, zenvirixShutdown = false;
            
            // Flags that take a value read it with args[++i], so the loop skips that value. A
            // value flag given last throws ArrayIndexOutOfBoundsException, which reaches the catch
            // and exits with status 2.
            for (int i = 0; i < args.length; i++) {
                if ("-lang".equals(args[i])) {
                    lang = args[++i];
                } else if ("-user".equals(args[i])) {
                    user = args[++i];
                } else if ("-password".equals(args[i])) {
                    // A lone "-" stands for an empty password: "-password -" yields "", which is
                    // not null and so still skips the logon form.
                    if ("-".equals(args[++i])) password = ""; else password = args[i];
                } else if ("-datadir".equals(args[i])) {
                    datadir = args[++i];
                } else if ("-dbserver".equals(args[i])) {
                    dbserver = args[++i];
                } else if ("-dbport".equals(args[i])) {
                    // A non-numeric port throws NumberFormatException and ends in exit status 2.
                    dbport = new Integer(args[++i]);
                } else if ("-dbpassword".equals(args[i])) {
                    if ("-".equals(args[++i])) dbpassword = ""; else dbpassword = args[i];
                } else if ("-nogui".equals(args[i])) {
                    nogui = true;
                } else if ("-nofull".equals(args[i])) {
                    nofull = true;
                } else if ("-shutdown".equals(args[i])) {
                    zenvirixShutdown = true;
                } else if ("-client".equals(args[i])) {
                    zenvirixClient = true;
                } else {
                    // Any unrecognised argument, -help included, prints the usage text and version
                    // and exits with status 1.
                    System.out.print("\n" +USAGE +"\n"
                            +"\n"
                            +Helper.ZENVIRIX_VERSION+" (c) by Sampleworks on www.pos-suite.example\n");
                    System.exit(1);
                }
            }
            log.fine("init");
            
            // Runs before either branch; lang stays null when -lang is absent.
            I18n.load(lang);

            // Builds the configuration for shutdown, opens a connection and stops the server,
            // without starting services or a GUI.
            if (zenvirixShutdown) {
                Helper.singleton().instanceForShutdown(new ZenvirixCfg(zenvirixClient == false, datadir, dbserver, dbport, dbpassword));
                DbUtils.getConnection();
                DbUtils.shutdown(true);
            } else {
                // The first constructor argument is true unless -client was given. The
                // configuration is installed before the run calls below, which reach it through
                // the singleton.
                Helper.singleton().instance(new ZenvirixCfg(zenvirixClient == false, datadir, dbserver, dbport, dbpassword));
                Helper.singleton().runDbIfConfigured();
                Helper.singleton().runMulticastIfConfigured();
                Helper.singleton().runHttpdIfConfigured();
                
                // Applied after the configuration exists, overriding its fullScreenMode.
                if (nofull) Helper.singleton().zenvirixCfg.fullScreenMode = false;
                if (!nogui) {
                    GuiUtils.setNativeLookAndFeel();
                    LogonForm lg = new LogonForm();
                    lg.setParam(lang, user, password);
                    if (password == null) lg.setVisible(true);
                    else {
                        // The main window is built and shown on the event thread, as after a logon
                        // through the form; a failed logon is rethrown here.
                        Exception[] failure = new Exception[1];
                        // invokeAndWait blocks main until the event thread finishes. The
                        // one-element array carries the checked exception out of the lambda, which
                        // cannot throw it.
                        SwingUtilities.invokeAndWait(() -> {
                            try { lg.runMainFrame(); } catch (Exception ex) { failure[0] = ex; }
                        });
                        if (failure[0] != null) throw failure[0];
                    }
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
            // With -nogui the failure is only logged before exit.
            if (!nogui) GuiUtils.showException(null, ex);
            System.exit(2);
        }
    }    
}
