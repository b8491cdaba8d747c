package de.eq3.tools.lanconfigurator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The Class InfoDialog is used to show infos about the program.
 */
public class InfoDialog extends JDialog implements PropertyChangeListener
{
    private static final long serialVersionUID = 6639091296908050123L;

    // Controls
    private JOptionPane optionPane;

    /**
     * Instantiates a new about form.
     *
     * @param parentFrame the parent frame of the program window from which the dialog was launched
     */
    public InfoDialog(Frame parentFrame)
    {
        // Create modal window
        super(parentFrame, true);

        // Configure form layout
        setTitle(Messages.getString("InfoDialog.Title"));

        // Set window size and a min size
        setMinimumSize(new Dimension(350, 300));

        // Create controls
        URL path = getClass().getResource("eQ-3_small.png");
        JLabel title = new JLabel(Messages.getString("MainFrame.Title"));
        Font font = title.getFont();
        title.setFont(new Font(font.getFontName(), Font.PLAIN, 16));

        JLabel version = new JLabel(Messages.getString("InfoDialog.Version"));
        JLabel publisher = new JLabel(Messages.getString("InfoDialog.Publisher"));
        JLabel publisherUrl1 = new JLabel(Messages.getString("InfoDialog.PublisherUrl1"));
        JLabel publisherUrl2 = new JLabel(Messages.getString("InfoDialog.PublisherUrl2"));
        JLabel copyright = new JLabel(Messages.getString("InfoDialog.Copyright"));

        // Add controls to the option pane
        Icon icon = new ImageIcon(path);
        Object[] array = { icon, title, version, publisher, publisherUrl1, publisherUrl2, copyright };

        this.optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        setContentPane(this.optionPane);

        // Disable window managers close behaviour
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                InfoDialog.this.optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
            }
        });

        // Register an event handler that reacts when option pane is clicked.
        this.optionPane.addPropertyChangeListener(this);

        // Sizes the dialog to its content; the minimum size set above still limits how small it
        // can be.
        pack();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String prop = evt.getPropertyName();

        // Handles only value changes of this pane while the dialog is shown, so the reset below,
        // which fires again, is skipped.
        if (isVisible() && evt.getSource() == this.optionPane && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
        {
            Object value = this.optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE)
            {
                // This property change was for a secondary pane - i. e. a settings dialog
                return;
            }

            // Reset the JOptionPane's value. If you don't do this, then if the user presses the same button next time,
            // no property change event will be fired.
            this.optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            // The dialog is only hidden, not disposed, so the same instance can be shown again.
            this.setVisible(false);
        }

    }
}
