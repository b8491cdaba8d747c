/*
 * JButton that is shown only while enabled, so code toggling its enabled state also controls its
 * visibility.
 */
package de.eq3.tools.lanconfigurator;

import javax.swing.JButton;

public class ExtendedJButton extends JButton
{
    private static final long serialVersionUID = 1L;

    public ExtendedJButton(String text)
    {
        super(text);
    }

    // Disabled buttons are hidden as well
    @Override
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        setVisible(b);
    }
}
