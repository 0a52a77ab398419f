/*
 * Provides the three two-way settings of the tester as paired radio buttons and hands each click
 * to the Speed object it was built with. Monitoring on or off goes to that object's monitor, while
 * speed stepping and units go to its autoSpeed and metricEnable. Each pair shares a ButtonGroup,
 * so selecting one button clears its partner.
 */
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class ConfigButtons extends JPanel
    implements ActionListener  {

    Speed applet;
    JTextField	status;
    JRadioButton run_button;
    JRadioButton stop_button;
    JRadioButton auto_speed;
    JRadioButton man_speed;
    JRadioButton metric_button;
    JRadioButton english_button;
    JFileChooser chooser;

    ConfigButtons(Speed new_applet) {

        super();

        Font f = new Font("TimesRoman", Font.PLAIN, 12);
        setFont(f);

        applet = new_applet;

        // Zero rows and four columns: the seven components fill the first row left to right and
        // spill into a second row, so each "on" option sits above its "off" partner.
        setLayout (new GridLayout (0,4));

        run_button = new JRadioButton("Monitoring Tester");
        run_button.setActionCommand("start");
        this.add(run_button);
        run_button.addActionListener(this);

        auto_speed = new JRadioButton("Automatic Speed Select");
        auto_speed.setActionCommand("auto");
        // setSelected fires no action event, so the initial choices (not monitoring, automatic,
        // English) call nothing; they only show the starting state.
        auto_speed.setSelected(true);
        this.add(auto_speed);
        auto_speed.addActionListener(this);

        metric_button = new JRadioButton("Metric (mm/kilometers)");
        metric_button.setActionCommand("metric");
        this.add(metric_button);
        metric_button.addActionListener(this);
	
        // Read-only status text, initialised to OK.
        status = new JTextField("OK", 30);
        status.setEditable(false);
        this.add(status);

        stop_button = new JRadioButton("Not Monitoring Tester");
        stop_button.setActionCommand("stop");
        stop_button.setSelected(true);
        this.add(stop_button);
        stop_button.addActionListener(this);

        man_speed = new JRadioButton("Manual Speed Select");
        man_speed.setActionCommand("manual");
        this.add(man_speed);
        man_speed.addActionListener(this);

        english_button = new JRadioButton("English (inches/miles)");
        english_button.setActionCommand("english");
        english_button.setSelected(true);
        this.add(english_button);
        english_button.addActionListener(this);

        ButtonGroup start_stop_group = new ButtonGroup();
        start_stop_group.add(run_button);
        start_stop_group.add(stop_button);

        ButtonGroup auto_man_group = new ButtonGroup();
        auto_man_group.add(auto_speed);
        auto_man_group.add(man_speed);

        ButtonGroup metric_english_group = new ButtonGroup();
        metric_english_group.add(metric_button);
        metric_english_group.add(english_button);

    }

    /**
     * Dispatches on the action command set on each button, so these strings must match the
     * setActionCommand calls above. Clicking a button that is already selected fires again and
     * just repeats the call.
     */
    public synchronized void actionPerformed(ActionEvent evt) {

        String ac = evt.getActionCommand();
	 
        // halt and go only change the monitor's running flag; the port stays open.
        if (ac.equals("stop")) {
            applet.monitor.halt();
        }
        else if (ac.equals("start")) { 
            applet.monitor.go();
        }
        else if (ac.equals("manual")) {
            applet.autoSpeed(false);
        }
        else if (ac.equals("auto")) {
            applet.autoSpeed(true);
        }
        else if (ac.equals("metric")) {
            applet.metricEnable(true);
        }
        else if (ac.equals("english")) {
            applet.metricEnable(false);
        }
    } 
}
