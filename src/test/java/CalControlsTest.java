/*
 * Drives the Calibrate tab and the configuration button bar of a fresh Speed window through
 * clicks, typed text and readings passed to newdata. It then checks the stored speeds in rec_time,
 * the shown values and the current row. With a 1 inch distance, a 250 ms reading is 4 inches a
 * second, 4 × 3600 / 63360 ≈ 0.2273 mph.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JFormattedTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Calibrate tab and the button bar, driven as a user drives them. */
public class CalControlsTest {

    Speed speed;
    CalControls cal;
    ConfigButtons bar;

    /**
     * Each test gets a new window, so rows, the current row, units and mode never carry over
     * between tests.
     */
    @Before
    public void start() {
        speed = new Speed();
        cal = speed.calibrate;
        bar = speed.cbut;
    }

    @After
    public void stop() {
        speed.dispose();
    }

    /** A reading as Monitor hands it on: milliseconds between the sensors. */
    void reading(float millis) {
        // The interval goes in both of the last two arguments, and the other arguments are held
        // fixed.
        speed.newdata((byte) 0, true, 0, 0, millis, millis);
    }

    float shown(int row) {
        return ((Number) cal.recorded_time[row].getValue()).floatValue();
    }

    /**
     * postActionEvent fires the field's action listeners as Enter would, while setText alone fires
     * none.
     */
    void type(JFormattedTextField field, String text) {
        field.setText(text);
        field.postActionEvent();
    }

    @Test
    public void sampleRowsNextSampleAndClearEntries() {
        cal.speedschk[3].doClick();
        reading(250);
        assertEquals(0.2273f, cal.rec_time[3], 0.0005f);
        assertEquals(0f, cal.rec_time[0], 0f);
        assertEquals(4, cal.currentstep);

        // From row 7 the step button wraps to row 0, then moves on to row 1 and ticks its box.
        cal.speedschk[7].doClick();
        cal.step_button.doClick();
        assertEquals(0, cal.currentstep);
        cal.step_button.doClick();
        assertEquals(1, cal.currentstep);
        assertTrue(cal.speedschk[1].isSelected());

        cal.clear_button.doClick();
        assertEquals(0f, cal.rec_time[3], 0f);
        assertEquals(0, cal.currentstep);
    }

    @Test
    public void manualKeepsTheRowAutomaticAdvances() {
        bar.man_speed.doClick();
        reading(250);
        assertEquals(0, cal.currentstep);
        bar.auto_speed.doClick();
        reading(250);
        assertEquals(1, cal.currentstep);
    }

    @Test
    public void metricAndEnglishUnits() {
        bar.metric_button.doClick();
        assertEquals(25.4f, Float.parseFloat(cal.cal_value.getText()), 0.001f);
        reading(250);
        // Row 0 then shows the 0.2273 mph reading as km/h, about 0.3658.
        assertEquals(0.2273f * 1.6093f, shown(0), 0.001f);
        bar.english_button.doClick();
        assertEquals(0.2273f, shown(0), 0.0005f);
        assertEquals(1f, Float.parseFloat(cal.cal_value.getText()), 0.0001f);
    }

    @Test
    public void distanceAndScaleAreUsed() {
        cal.cal_value.setText("abc");   // not a number: the last distance is kept
        reading(250);
        assertEquals(0.2273f, cal.rec_time[0], 0.0005f);
        assertEquals(1f, Float.parseFloat(cal.cal_value.getText()), 0.0001f);
        type(cal.cal_value, "2");
        reading(250);
        // Two inches in the same 250 ms gives twice the speed, about 0.4545.
        assertEquals(2 * cal.rec_time[0], cal.rec_time[1], 0.0001f);
        type(cal.scale_value, "87");
        assertEquals(87 * cal.rec_time[1], shown(1), 0.001f);
        type(cal.scale_value, "abc");
        assertEquals(87 * cal.rec_time[1], shown(1), 0.001f);
    }

    @Test
    public void typedSpeedIsKeptAndTextIsNot() {
        type(cal.recorded_time[2], "12.5");
        assertEquals(12.5f, cal.rec_time[2], 0f);
        type(cal.recorded_time[2], "abc");
        assertEquals(12.5f, cal.rec_time[2], 0f);

        type(cal.scale_value, "87");
        type(cal.recorded_time[2], "870");
        // A typed speed is divided by the scale before it is stored: 870 / 87 = 10.
        assertEquals(10f, cal.rec_time[2], 0.0001f);
    }
}
