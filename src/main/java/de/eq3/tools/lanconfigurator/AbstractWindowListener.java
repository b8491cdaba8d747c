package de.eq3.tools.lanconfigurator;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The class AbstractWindowListener is a WindowListener whose methods do nothing, so that a
 * subclass overrides only the events it handles.
 */
public abstract class AbstractWindowListener implements WindowListener
{
    /**
     * All seven methods are empty, so a subclass that overrides none of them ignores every window
     * event and leaves closing to the window's default close operation.
     */
    @Override
    public void windowOpened(WindowEvent e)
    {
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
    }

    @Override
    public void windowIconified(WindowEvent e)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent e)
    {
    }

    @Override
    public void windowActivated(WindowEvent e)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
    }
}
