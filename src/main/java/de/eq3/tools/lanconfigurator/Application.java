package de.eq3.tools.lanconfigurator;

import javax.swing.SwingUtilities;

public class Application
{
    /**
     * Assumes MainFrame is a Runnable that builds the UI on the event dispatch thread.
     */
    public static void main(String[] args)
    {
        // Call SwingUtilities.invokeLater() on the main() method
        SwingUtilities.invokeLater(new MainFrame());
    }
}
