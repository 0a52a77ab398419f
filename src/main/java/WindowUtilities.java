/*
 * Switches Swing to the platform's own look and feel, printing any failure and carrying on.
 */
import javax.swing.UIManager;

class WindowUtilities {

    static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Error setting native look and feel: " + e);
        }
    }
}
