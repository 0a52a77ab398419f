/*
 * Shows a small modeless dialog over the Speed window that names the program, with an OK button
 * that disposes it. The constructor lays it out, centres it and shows it, so creating one is
 * enough.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

class StartupBox2 extends JDialog implements ActionListener {

    StartupBox2(Speed owner) {
        super(owner, "Speed");
        getContentPane().add(new JLabel("Speed: model train speed tester",
                                        JLabel.CENTER), BorderLayout.CENTER);
        JButton ok_button = new JButton("OK");
        ok_button.addActionListener(this);
        getContentPane().add(ok_button, BorderLayout.PAGE_END);
        // Packing first gives the dialog its size, which the centring on the owner needs.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
