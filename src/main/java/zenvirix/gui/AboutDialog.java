/*
 * Builds and shows a modal about box: a header with logo and short version, two tabs holding
 * program and registration details and the credits, and an Ok button. The constructor builds all
 * content, packs and then centres on the parent, and dialog() shows it, blocking until it is
 * hidden. The Ok button and the Escape key both hide the dialog instead of disposing it, so the
 * same instance can be shown again.
 */
package zenvirix.gui;

import zenvirix.util.GuiUtils;
import zenvirix.util.Helper;
import zenvirix.util.I18n;
import zenvirix.util.ZenvirixCfg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * AboutDialog.
 *
 */
@SuppressWarnings("serial")
public final class AboutDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(AboutDialog.class.getName());

    /**
     * Created in buildButtons; the Escape action and actionPerformed both depend on it, so build
     * must run before either can fire.
     */
    JButton jButtonOk;

    public AboutDialog(JFrame parent) throws Exception {
        // true makes the dialog modal, so dialog() does not return until the dialog is hidden.
        super(parent, true);
        build();
        // pack must follow build so the size fits the finished content, and centring comes after
        // pack so it uses that final size.
        pack();
        setLocationRelativeTo(parent);
    }

    private void build() throws Exception {
        setTitle(I18n.s("About Zenvirix"));

        // Closing the window only hides it, matching what Ok does.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buildTop(), BorderLayout.PAGE_START);

        JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.addTab(I18n.s("General"), buildBasic());
        tabs.addTab(I18n.s("Credits"), buildCredits());
        getContentPane().add(tabs, BorderLayout.CENTER);

        getContentPane().add(buildButtons(), BorderLayout.PAGE_END);

        // escape simulates ok button
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape is bound at window level and clicks Ok programmatically, which runs the same
        // listener as a mouse click.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                jButtonOk.doClick();
            }
        });
    }

    private JPanel buildTop() throws Exception {
        JPanel pane = new JPanel();
        pane.setBackground(Color.WHITE);
        // The logo is loaded through the class loader, so its path is relative to the classpath
        // root.
        pane.add(new JLabel(new ImageIcon(getClass().getClassLoader().getResource("img/zenvirix-logo-100.png"))));
        JLabel l = new JLabel(" " + Helper.ZENVIRIX_VER_SMALL + " ");
        // The version text is enlarged to 70 points by deriving from the label's default font.
        l.setFont(l.getFont().deriveFont(70f));
        l.setForeground(ZenvirixCfg.JABA_BLUE);
        pane.add(l);
        return pane;
    }

    private JPanel buildBasic() throws Exception {
        JPanel pane = new JPanel();
        pane.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

        // The html prefix makes the JLabel render its text as HTML, so br tags break lines and
        // center centres them.
        StringBuffer sb = new StringBuffer("<html><center>\n");
        sb.append("<br/>\n");
        sb.append(I18n.ZENVIRIX_COPYRIGHT);
        sb.append("<br/>\n");
        sb.append(Helper.ZENVIRIX_VERSION);
        sb.append("<br/>\n");
        sb.append("<b>www.pos-app.example</b> - info@pos-app.example");
        sb.append("<br/>\n");
        sb.append("<br/>\n");
        // Each registration check adds its own line only when the configuration reports that
        // registration.
        if (Helper.singleton().zenvirixCfg.hasRegistrationFor(4))
            sb.append(I18n.s("(Games+SMS on)") + "<br/>\n");
        if (Helper.singleton().zenvirixCfg.hasRegistrationFor(2))
            sb.append(I18n.s("(ECAM on)") + "<br/>\n");
        sb.append("<br/>\n");
        String name = Helper.singleton().zenvirixCfg.getRegistrationName();
        // Without a registration name the not-registered text appears instead of the owner line.
        if (name == null)
            sb.append(I18n.ZENVIRIX_NOT_REGISTRED);
        else
            sb.append(I18n.s("Registered by") + " <b>" + name + "</b>");
        sb.append("<br/>\n");

        pane.add(new JLabel(sb.toString()));
        return pane;
    }

    /**
     * Built from fixed strings only, with no configuration lookups, so it declares no exception.
     */
    private JPanel buildCredits() {
        JPanel pane = new JPanel();

        StringBuffer sb = new StringBuffer("<html><center>\n");
        sb.append("<br/>\n");
        sb.append("Luca Bianchi, main developer");
        sb.append("<br/>\n");
        sb.append("Sample Sports Club, testing and support");
        sb.append("<br/>\n");
        sb.append("Paolo Verdi, developer");
        sb.append("<br/>\n");
        sb.append("Rui Santos, Portuguese translation");
        sb.append("<br/>\n");
        sb.append("HSQLDB Team");
        sb.append("<br/>\n");
        sb.append("Anna Neri, NanoHTTPD component");
        sb.append("<br/>\n");
        sb.append("SMSLib Team, SMS engine");
        sb.append("<br/>\n");
        sb.append("Carlo Gialli, JFontChooser component");
        sb.append("<br/>\n");
        sb.append("<br/>\n");
        sb.append("<b>www.pos-app.example</b> - info@pos-app.example<br/>\n");
        sb.append("by Example Software<br/>\n");

        pane.add(new JLabel(sb.toString()));
        return pane;
    }

    private JPanel buildButtons() {
        JPanel button = new JPanel();
        // Spaces around the label widen the button.
        jButtonOk = new JButton("     " + I18n.s("Ok") + "     ");
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        button.add(jButtonOk);
        return button;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        try {
            Object obj = evt.getSource();
            // Only the Ok button is handled; any failure while hiding is shown to the user through
            // GuiUtils instead of leaving the event handler.
            if (obj.equals(jButtonOk)) {
                setVisible(false);
                return;
            }
        }
        catch (Throwable ex) {
            GuiUtils.showException(this, ex);
        }
    }

    public void dialog() throws Exception {
        setVisible(true);
    }



}
