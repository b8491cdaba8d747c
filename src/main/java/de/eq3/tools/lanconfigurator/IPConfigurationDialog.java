package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.utils.IPConfiguration;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The class IPConfigurationDialog shows a device's IP configuration and takes the new one.
 */
public class IPConfigurationDialog extends JDialog implements ActionListener, PropertyChangeListener
{
    private static final long serialVersionUID = 4411327061529128305L;

    // Labels of the address fields: IP address, subnet mask, default gateway, primary and
    // secondary DNS, in the order of the configuration's getters
    private static final String[] ADDRESS_LABELS = { "IPConfigDialog.IP", "IPConfigDialog.Netmask", //$NON-NLS-1$ //$NON-NLS-2$
        "IPConfigDialog.Gateway", "IPConfigDialog.PrimaryDNS", "IPConfigDialog.SecondaryDNS" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // Index of the primary DNS field; the fields from here on are the DNS fields
    private static final int FIRST_DNS = 3;

    // An IPv4 address in dotted decimal form, each part 0 to 255
    private static final String IPV4_PATTERN = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}"; //$NON-NLS-1$

    // The configuration that was set; hidden fields keep its values
    private IPConfiguration ipConfiguration;

    // The configuration the user confirmed, null after cancel
    private IPConfiguration newIPConfiguration;

    // Controls of the dialog
    private JCheckBox dhcp;
    /**
     * Both arrays are indexed like ADDRESS_LABELS. getAddresses and readInput rely on index 0
     * being the IP address and indexes 3 and 4 being the DNS servers.
     */
    private JLabel[] addressLabels = new JLabel[ADDRESS_LABELS.length];
    private JTextField[] addressInputs = new JTextField[ADDRESS_LABELS.length];
    private JOptionPane optionPane;

    /**
     * Instantiates a new IP configuration dialog.
     *
     * @param parentFrame the parent frame
     */
    public IPConfigurationDialog(Frame parentFrame)
    {
        // Modal, so setVisible(true) blocks the caller until the dialog hides
        super(parentFrame, true);

        this.setTitle(Messages.getString("IPConfigDialog.Title")); //$NON-NLS-1$
        setMinimumSize(new Dimension(350, 200));

        // Configure the controls; DHCP disables the address fields
        this.dhcp = new JCheckBox(Messages.getString("IPConfigDialog.DHCP")); //$NON-NLS-1$
        // actionPerformed ignores its event, so setIPConfiguration can call it with null to bring
        // the fields in line with the checkbox.
        this.dhcp.addActionListener(this);

        final List<Object> content = new ArrayList<Object>();
        content.add(this.dhcp);
        for (int i = 0; i < ADDRESS_LABELS.length; i++)
        {
            this.addressLabels[i] = new JLabel(Messages.getString(ADDRESS_LABELS[i]));
            this.addressInputs[i] = new JTextField(15);
            content.add(this.addressLabels[i]);
            content.add(this.addressInputs[i]);
        }

        // Given an array, the pane stacks its elements top to bottom: the checkbox first, then
        // each label and field pair. OK and Cancel set the pane's value, which propertyChange
        // handles.
        this.optionPane = new JOptionPane(content.toArray(), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        setContentPane(this.optionPane);

        // Disable window manager's close behaviour
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            // CLOSED_OPTION is not OK_OPTION, so propertyChange clears the result and hides the
            // dialog.
            @Override
            public void windowClosing(WindowEvent we)
            {
                // Closing the window takes the same path as Cancel in propertyChange.
                IPConfigurationDialog.this.optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
            }
        });

        // Register an event handler that reacts when option pane is clicked.
        this.optionPane.addPropertyChangeListener(this);
    }

    /**
     * Hides the DNS fields for devices of type eQ3-FHZ2000 and shows them for all others.
     *
     * @param deviceType the device type
     */
    public void setParameterVisibilityByDeviceType(String deviceType)
    {
        // deviceType must not be null. This is a prefix match, so any type beginning with
        // eQ3-FHZ2000 loses the DNS fields. readInput then keeps the set configuration's DNS
        // addresses.
        final boolean dnsVisible = !deviceType.startsWith("eQ3-FHZ2000"); //$NON-NLS-1$
        for (int i = FIRST_DNS; i < ADDRESS_LABELS.length; i++)
        {
            this.addressLabels[i].setVisible(dnsVisible);
            this.addressInputs[i].setVisible(dnsVisible);
        }
        // Repacks so the dialog grows or shrinks with the rows that are shown or hidden.
        pack();
    }

    /**
     * Shows the given configuration in the dialog.
     *
     * @param ipConfiguration the configuration
     */
    public void setIPConfiguration(IPConfiguration ipConfiguration)
    {
        this.ipConfiguration = ipConfiguration;
        // Clears a result left over from an earlier use of the dialog.
        this.newIPConfiguration = null;
        this.dhcp.setSelected(ipConfiguration.isDhcp());
        final InetAddress[] addresses = getAddresses(ipConfiguration);
        // Every address of the configuration must be non-null, or getHostAddress fails here.
        for (int i = 0; i < addresses.length; i++)
        {
            this.addressInputs[i].setText(addresses[i].getHostAddress());
        }
        // setSelected fires no action event, so the enabled state is synced by hand.
        actionPerformed(null);
    }

    /**
     * Gets the configuration after leaving the modal dialog.
     *
     * @return the new configuration, null after cancel or close
     */
    public IPConfiguration getNewIPConfiguration()
    {
        return this.newIPConfiguration;
    }

    /**
     * Enables the address fields when DHCP is not checked.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        for (JTextField addressInput : this.addressInputs)
        {
            // Hidden DNS fields are enabled and disabled along with the others.
            addressInput.setEnabled(!this.dhcp.isSelected());
        }
    }

    /**
     * This function is called if the value of the option pane has changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        final String prop = e.getPropertyName();

        // Handles only value changes of this pane while the dialog is shown; the reset to
        // UNINITIALIZED_VALUE below fires a second event that the next check ignores.
        if (isVisible() && e.getSource() == this.optionPane && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
        {
            final Object value = this.optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE)
            {
                return;
            }

            // Reset the value, so that the same button fires again next time.
            this.optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

            // Any value but OK, including CLOSED_OPTION from the window listener, counts as
            // cancel.
            if (value.equals(Integer.valueOf(JOptionPane.OK_OPTION)))
            {
                final IPConfiguration input = readInput();
                if (input == null)
                {
                    // The dialog stays open so the user can correct the address or cancel.
                    JOptionPane.showMessageDialog(this, Messages.getString("IPConfigDialog.InvalidAddress"), //$NON-NLS-1$
                        Messages.getString("IPConfigDialog.InvalidHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                    return;
                }
                this.newIPConfiguration = input;
            }
            else
            // User closed dialog or clicked cancel
            {
                this.newIPConfiguration = null;
            }
            // Hiding the modal dialog lets setVisible(true) return in the caller, which then reads
            // getNewIPConfiguration.
            setVisible(false);
        }
    }

    /**
     * Builds the configuration from the dialog. With DHCP the addresses of the set configuration
     * stay; otherwise each shown field must hold an IPv4 address.
     *
     * @return the configuration, or null if a shown field holds no IPv4 address
     */
    private IPConfiguration readInput()
    {
        // Starts from the set configuration, so with DHCP checked or DNS fields hidden those
        // addresses stay unchanged. setIPConfiguration must have been called first.
        final InetAddress[] addresses = getAddresses(this.ipConfiguration);
        if (!this.dhcp.isSelected())
        {
            for (int i = 0; i < addresses.length; i++)
            {
                if (this.addressInputs[i].isVisible())
                {
                    // Surrounding spaces are trimmed away. An empty field fails the pattern.
                    addresses[i] = parseAddress(this.addressInputs[i].getText().trim());
                    if (addresses[i] == null)
                    {
                        // Stops at the first bad field and selects its text for correction; the
                        // fields after it are not checked.
                        this.addressInputs[i].selectAll();
                        this.addressInputs[i].requestFocusInWindow();
                        return null;
                    }
                }
            }
        }
        // The arguments follow the order of getAddresses. The crypt flag is never edited here and
        // comes from the set configuration.
        return new IPConfiguration(this.dhcp.isSelected(), addresses[0], addresses[1], addresses[2], addresses[3], addresses[4],
            this.ipConfiguration.isDefaultCrypt());
    }

    /**
     * Gets the five addresses of a configuration in the order of the address fields.
     *
     * @param ipConfiguration the configuration
     * @return the addresses
     */
    private static InetAddress[] getAddresses(IPConfiguration ipConfiguration)
    {
        return new InetAddress[] { ipConfiguration.getIpAddress(), ipConfiguration.getNetmask(), ipConfiguration.getDefaultGateway(),
            ipConfiguration.getPrimaryDNS(), ipConfiguration.getSecondaryDNS() };
    }

    /**
     * Parses an IPv4 address in dotted decimal form, without any name lookup.
     *
     * @param text the text
     * @return the address, or null if the text is no IPv4 address
     */
    private static InetAddress parseAddress(String text)
    {
        if (!text.matches(IPV4_PATTERN))
        {
            return null;
        }
        try
        {
            // A literal IPv4 address is parsed without a DNS lookup, so this does not wait on the
            // network.
            return InetAddress.getByName(text);
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }
}
