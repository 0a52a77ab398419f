/*
 * Shows and edits a table of eight speed samples. A column of radio buttons picks the slot that
 * the next reading fills, and a formatted field beside each button shows that slot's speed.
 * newdata turns a measured transit time and the sensor distance into miles per hour and stores it
 * unscaled in rec_time. It then redraws the row through newdata_row, which applies the scale
 * factor and, in metric mode, the conversion to kilometres per hour. Edits to the fields flow back
 * the other way through focus and action events. currentstep is the shared cursor that both
 * readings and the Next Sample button advance.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Registers itself as focus and action listener on every input, so both pressing Enter and leaving
 * a field commit an edit.
 */
class CalControls extends JPanel implements FocusListener, ActionListener  {

    Speed applet;
    
    JLabel Title;
    JLabel [] speeds;
    JRadioButton [] speedschk;
    JFormattedTextField [] recorded_time;
    NumberFormat numberFormat1;
    private NumberFormat numberFormat2;

    JButton step_button;
    JButton clear_button;

    JLabel step_description;

    final int numberofspeeds = 8;
    final int CAL_CHANNELS = numberofspeeds;
    final int defaultspeed = 0;
    
    JPanel CalData, StepData;

    final String speed1 = "one";
    final String speed2 = "two";
    final String speed3 = "three";
    final String speed4 = "four";
    final String speed5 = "five";
    final String speed6 = "six";
    final String speed7 = "seven";
    final String speed8 = "eight";
    
    final  String [] speed_names = 
        {speed1, speed2, speed3,speed4,speed5, speed6, speed7,speed8};

    boolean capture = false;

    /**
     * When false, readings still fill the current slot but the cursor stays put; default_settings
     * sets it back to true.
     */
    boolean autospeed = true;

    /**
     * Per-slot speed in miles per hour before scaling; the displayed value is derived from it, and
     * get_speed maps edits back into it.
     */
    float [] rec_time = new float [numberofspeeds];
    
    /**
     * Index 0..7 of the slot the next reading is written into.
     */
    int currentstep;

    JFormattedTextField cal_value, scale_value;
    
    /**
     * Multiplying by 1.6093 turns miles per hour into kilometres per hour for display; MMtoINCH is
     * the millimetres in one inch, used for the distance field.
     */
    final float KPHtoMPH = 1.6093f;
    final float MMtoINCH = 25.399305f;
    float effect = 0.0f;
    /**
     * Sensor distance, always held in millimetres whatever unit the field shows; it starts at 1.0,
     * but the constructor's get_adjust turns it into one inch, 25.399305 mm.
     */
    float adjustment = 1.0f;
    /**
     * Multiplier applied to every displayed speed; 1.0 shows speeds unchanged.
     */
    float scale = 1.0f;
    
    /**
     * Selects the unit of both the distance field (mm or inches) and the speed column (km/h or
     * mph).
     */
    boolean metric_enable = false;

    CalControls(Speed new_applet) {

        super();

        applet = new_applet;
        
        setnumberFormat1();

        numberFormat2 = NumberFormat.getNumberInstance();
        numberFormat2.setMaximumFractionDigits(2);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c1 = new GridBagConstraints();
        GridBagConstraints c2 = new GridBagConstraints();

        setLayout(gridbag);
        c2.fill=GridBagConstraints.BOTH;

        Title = new JLabel("Sample");
        add(Title);
        Title = new JLabel("Recorded Speed");
        add(Title);
        
        recorded_time = new JFormattedTextField[numberofspeeds];
        speedschk = new JRadioButton [numberofspeeds];
        
        ButtonGroup displaygroup = new ButtonGroup();

        for (int i = 0 ; i < numberofspeeds; i ++) {

            // Rows start at 1 so each slot sits below the header labels; c1 and c2 are reused for
            // every row, which works because setConstraints stores a copy.
            buildConstraints(c1, 0, i+1, 1, 1, 20, 100);
            buildConstraints(c2, 1, i+1, 1, 1, 80, 100);

            speedschk[i] = new JRadioButton(speed_names[i]);
            recorded_time[i]  =
                new JFormattedTextField (numberFormat1);
            recorded_time[i].setHorizontalAlignment(JTextField.CENTER);
            speedschk[i].addActionListener(this);
            recorded_time[i].addActionListener(this);
            recorded_time[i].addFocusListener(this);
            // The shared ButtonGroup keeps only one slot selected at a time.
            displaygroup.add(speedschk[i]);
            gridbag.setConstraints(speedschk[i], c1);
            this.add(speedschk[i]);
            gridbag.setConstraints(recorded_time[i], c2);
            this.add(recorded_time[i]);
        }
        speedschk[0].setSelected(true);

        JLabel cal_title =
            new JLabel("Distance between sensors");
        // Created with the text "1.0" and read at once, so with English units the default distance
        // becomes one inch, adjustment = 25.399305 mm.
        cal_value =  new JFormattedTextField (String.valueOf(adjustment));
        get_adjust();
        cal_value.addActionListener(this);
        cal_value.addFocusListener(this);

        JLabel scale_title =
            new JLabel("Scale factor");
        scale_value =  new JFormattedTextField (String.valueOf(scale));
        scale_value.addActionListener(this);
        scale_value.addFocusListener(this);

        step_button = new JButton("Next Sample");
        step_button.setActionCommand("Next Sample");
        step_button.addActionListener(this);
        // Buttons and calibration fields occupy columns 2 and 3, rows 1 to 4, to the right of the
        // sample table.
        buildConstraints(c1, 2, 3, 1, 1, 100, 100);
        gridbag.setConstraints(step_button, c1);
        this.add(step_button);
        clear_button = new JButton("Clear Entries");
        clear_button.setActionCommand("Clear Entries");
        clear_button.addActionListener(this);
        buildConstraints(c1, 2, 4, 1, 1, 100, 100);
        gridbag.setConstraints(clear_button, c1);
        this.add(clear_button);

        buildConstraints(c1, 2, 1, 1, 1, 100, 100);
        buildConstraints(c2, 3, 1, 1, 1, 100, 100);
        gridbag.setConstraints(cal_title, c1);
        gridbag.setConstraints(cal_value, c2);
        this.add(cal_title);
        this.add(cal_value);

        buildConstraints(c1, 2, 2, 1, 1, 100, 100);
        buildConstraints(c2, 3, 2, 1, 1, 100, 100);
        gridbag.setConstraints(scale_title, c1);
        gridbag.setConstraints(scale_value, c2);
        this.add(scale_title);
        this.add(scale_value);

        // Must come after cal_value and recorded_time exist, since it writes into the row fields;
        // default_settings then zeroes every slot and puts the cursor on slot 0.
        populate_data();

        default_settings();

        this.validate();
        applet.validate();
    }

    /**
     * Shared by every row field, so all of them show at most two decimals; 56.8123 displays as
     * 56.81.
     */
    void setnumberFormat1() {
        numberFormat1 = NumberFormat.getNumberInstance();
        numberFormat1.setMaximumFractionDigits(2);
    }

    /**
     * Stores one reading in slot currentstep, and only when the error code is 0; any other code
     * leaves the table unchanged. With the default distance of 25.399305 mm and speed_1st = 1,
     * rec_time = 25.399305 / 1.6093E06 / (1 / 3.6E06) ≈ 56.8 mph. A speed_1st of zero gives
     * Infinity under float division rather than an exception.
     */
    public void newdata (byte error,
                         boolean   in_autospeed,
                         float exposure_left,
                         float exposure_right,
                         float speed_1st,
                         float speed_2nd) {

        int speed = currentstep;

        if (error == 0) {
            // Re-reads the distance field first, so an edit not yet committed by focus loss still
            // counts.
            get_adjust();
            // millimetres per mile; milliseconds per hour
            rec_time[speed] = adjustment / 1.6093E06f /
                (speed_1st / 3.6E06f);
            newdata_row (speed);
            // The slot advances only when both the caller and this panel's own setting allow it.
            if ((in_autospeed ) && (autospeed))
                set_next_step();
        }

    }

    /**
     * Rewrites one row from rec_time: the field shows rec_time × scale in English mode, or
     * rec_time × 1.6093 × scale in metric mode, so 100 mph with scale 1 shows as 160.93. speed
     * must be 0..7.
     */
    public void newdata_row (int speed) {
        if (metric_enable) {
            System.out.println("KPHtoMPH: " + KPHtoMPH + "MMtoINCH: " + MMtoINCH);
            recorded_time[speed].setValue(new Float (
                    rec_time[speed] * KPHtoMPH * scale));
        }
        else 
            recorded_time[speed].setValue(
                new Float (rec_time[speed] * scale));
    }

    /**
     * Redraws all eight rows; used whenever scale, unit or every slot changes at once.
     */
    private void populate_data() {
        for (int i = 0; i <  numberofspeeds; ++i) {
            newdata_row(i);
        }
    }

    /**
     * Reads the distance field into adjustment in millimetres. The value is taken as mm in metric
     * mode and as inches times 25.399305 otherwise, so 2 inches becomes about 50.80 mm. If
     * commitEdit rejects the text, the previous value stays; if Float cannot parse the value,
     * change_unit rewrites the field from the old adjustment.
     */
    private void  get_adjust() {
        try {
            cal_value.commitEdit();
        } 
        catch (ParseException pe) {}
        try {
            if (metric_enable)
                adjustment = Float.parseFloat (
                    String.valueOf(cal_value.getValue()))  ;
            else {
                adjustment = Float.parseFloat (
                    String.valueOf(cal_value.getValue())) * MMtoINCH;
            } 
        }
        catch (NumberFormatException nfe) {
            change_unit();
        }
    }

    /**
     * Same pattern for the scale factor, except that a bad value restores the field from the old
     * scale; in either case every row is redrawn so the current scale shows at once.
     */
    private void  get_scale() {
        try {
            scale_value.commitEdit();
        } 
        catch (ParseException pe) {}
        try {
            scale = Float.parseFloat (
                String.valueOf(scale_value.getValue()));
        }
        catch (NumberFormatException nfe) {
            scale_value.setValue(String.valueOf(scale));
        }
        populate_data();
    }
    /**
     * Inverse of newdata_row: a typed value is divided by scale, and also by 1.6093 in metric
     * mode, so rec_time stays in unscaled mph. For example, 160.93 typed in metric mode with scale
     * 1 stores 100.
     */
    private void  get_speed (int speed) {
        try {
            recorded_time[speed].commitEdit();
        } 
        catch (ParseException pe) {}
        if (metric_enable)
            rec_time[speed] = Float.parseFloat (
                String.valueOf(recorded_time[speed].getValue())) / KPHtoMPH / scale;
        else
            rec_time[speed] = Float.parseFloat (
                String.valueOf(recorded_time[speed].getValue())) / scale;
    }	

    /**
     * Writes adjustment back into the distance field in the current unit: millimetres as they are,
     * or divided by 25.399305 to show inches.
     */
    private void change_unit() {
        if (metric_enable) 
            cal_value.setValue( new Float (adjustment));
        else
            cal_value.setValue( new Float (adjustment/ MMtoINCH));
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Leaving any field commits it: the distance and scale fields have their own readers, and any
     * other source is matched against the row fields.
     */
    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        if (source.equals(cal_value)) {
            get_adjust();
        } else if (source.equals(scale_value)){ 
            get_scale();
        } else 
            check_new_input( e.getSource());
    }

    /**
     * A radio button click only moves the cursor; its action command is its label, so it then
     * falls through to check_new_input, which matches nothing.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String cmd = e.getActionCommand();
        for (int i = 0; i < numberofspeeds; ++i) {
            if (source.equals(speedschk[i])) {
                speedschk[i].setSelected(true);
                setstep(i);
                System.out.println("check box:" + speed_names[i])  ;
                currentstep = i;
            }
        }

        if (cmd.equals("Next Sample"))
            set_next_step();
        else if (cmd.equals("Clear Entries"))
            default_settings();
        else if (source.equals(cal_value))
            get_adjust();
        else if (source.equals(scale_value)){ 
            get_scale();
        } else 
            check_new_input(source);
    }

    /**
     * Finds which row field fired and reads only that one; sources that are not row fields are
     * ignored.
     */
    private void check_new_input(Object source) {
        for (int i=0; i<numberofspeeds; i++) {
            if (source.equals(recorded_time[i])) {
                get_speed(i);
                break;
            }
        }
    }
    /**
     * Zeroes every slot, redraws the rows, returns the cursor to slot 0 and turns automatic
     * stepping back on; distance and scale are kept.
     */
    void default_settings() {
        for (int i=0; i<numberofspeeds; i++) {
            rec_time[i] = 0;
            newdata_row (i);
        }
        currentstep = 0;
        autospeed = true;
        speedschk[currentstep].setSelected(true);
    }

    /**
     * Moves the cursor one slot forward and wraps from the last slot back to the first: 3 becomes
     * 4, and 7 becomes 0.
     */
    int set_next_step() {
        int i = currentstep;

        if (i < numberofspeeds -1) {
            i = i + 1;
            setstep(i);
        } else {
            setstep(0);
        }
        return i;
    }

    /**
     * Sets the cursor and its radio button together so that they agree; step must be 0..7 or the
     * array access throws.
     */
    public void setstep (int step) {

        currentstep = step;
        speedschk[step].setSelected(true);

        System.out.println("check box:" + speed_names[currentstep] +
                           "step:" + currentstep);
    }

    /**
     * Redraws every row with the current scale and unit.
     */
    public void calibrate() {
        populate_data();
    }


    public void autoSpeed(boolean value) {
        autospeed=value;
    }

    /**
     * The order matters: get_adjust reads the distance field in the old unit before the flag
     * flips, and only then are the rows and the distance field redrawn in the new unit. A field
     * showing 1 inch then shows about 25.4 mm.
     */
    public void metricEnable(boolean met_en) {
        get_adjust();
        metric_enable = met_en;
        populate_data();
        change_unit();
    }

    /**
     * Sets only position, span and weights, so fill and every other setting on the passed object
     * carry over between calls.
     */
    private void buildConstraints(GridBagConstraints gbc, int gx, int gy,
                                  int gw, int gh, int wx, int wy) {
        gbc.gridx = gx;
        gbc.gridy = gy;
        gbc.gridwidth = gw;
        gbc.gridheight = gh;
        gbc.weightx = wx;
        gbc.weighty = wy;
    }
}
