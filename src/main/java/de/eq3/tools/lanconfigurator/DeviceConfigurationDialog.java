/*
 * Builds a modal OK/Cancel dialog with one input per device configuration parameter and returns
 * the edited values as a map. The constructor turns each description into a check box (BOOL) or a
 * labelled text field (STRING, UINT8, UINT16, UINT32) and stores it in settingInputs under the
 * parameter id; the other methods find the controls only through that id. Typing in a text field
 * runs validateInput, which colours each field white or red. OK runs validateInput again and, if
 * it passes, getDeviceConfiguration parses the fields into newValues and hides the dialog, while
 * Cancel or closing the window leaves newValues null; callers read getNewValues after the modal
 * setVisible(true) returns.
 */
package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The class DeviceConfigurationDialog is a generic dialog used to show eQ-3
 * device configuration parameters.
 */
public class DeviceConfigurationDialog extends JDialog implements KeyListener, PropertyChangeListener
{
    private static final long serialVersionUID = 252059023641158702L;

    /**
     * The device configuration in the format device profile specification.
     */
    private final Map<String, DeviceConfigurationParameter> parameterDescriptions;

    /**
     * The initial values that are shown in the dialog.
     */
    private final Map<String, Object> initialValues;

    /**
     * The new values that the user has defined.
     */
    private Map<String, Object> newValues;

    /**
     * Controls of the dialog.
     */
    private Map<String, JComponent> settingInputs;

    /**
     * Content pane of the dialog; its value property carries the button the user chose and is
     * watched by propertyChange.
     */
    private JOptionPane optionPane;

    /**
     * Instantiates a new DeviceConfigurationDialog form.
     */
    public DeviceConfigurationDialog(Frame parentFrame, //
        final Map<String, DeviceConfigurationParameter> parameterDescriptions,
        final Map<String, Object> initialValues)
    {
        // Modal, so setVisible(true) on this dialog blocks the caller until clearAndHide makes it
        // invisible, which is what lets getNewValues be read right afterwards.
        super(parentFrame, true);
        this.parameterDescriptions = parameterDescriptions;
        this.initialValues = initialValues;
        // Stays null until the user confirms valid input, so a caller can tell a cancel from an
        // accepted edit.
        this.newValues = null;
        // Keyed by parameter id; validateInput and getDeviceConfiguration cast these entries back
        // to JCheckBox or JTextField according to the parameter's data type, so the control stored
        // here must match that data type.
        this.settingInputs = new HashMap<String, JComponent>();

        // Configure form layout
        this.setTitle(Messages.getString("DeviceConfigDialog.Title"));
        this.setMinimumSize(new Dimension(350, 450));

        // Create user interface element from parameter descriptions
        final List<Object> settingsAndLabels = new ArrayList<Object>();

        // Controls appear in the iteration order of the parameterDescriptions map, so the layout
        // is only stable if that map has a defined order. The list alternates labels and controls,
        // and JOptionPane stacks the objects of an array message vertically.
        for (final DeviceConfigurationParameter parameterDescription : this.parameterDescriptions.values())
        {
            // Check boxes carry their own caption, so only the other types get a separate label
            // above their field; a parameter of any other data type gets this label but no
            // control, and the default case below skips it.
            if (parameterDescription.getDataType() != DeviceConfigurationParameter.DataType.BOOL)
            {
                final JLabel label = new JLabel(Messages.getString(parameterDescription.getName()));
                settingsAndLabels.add(label);
            }

            switch (parameterDescription.getDataType())
            {
                case BOOL:
                    final JCheckBox checkBox = new JCheckBox(Messages.getString(parameterDescription.getName()));
                    // Boolean.TRUE.equals leaves the box unchecked when the initial value is
                    // missing, null or not a Boolean.
                    checkBox.setSelected(Boolean.TRUE.equals(this.initialValues.get(parameterDescription.getId())));
                    this.settingInputs.put(parameterDescription.getId(), checkBox);
                    settingsAndLabels.add(checkBox);
                    break;
                case STRING:
                    // Field width follows the maximum length but is capped at 40 columns:
                    // maxLength 16 gives 16 columns, maxLength 64 gives 40. This only sizes the
                    // field and does not limit what can be typed.
                    final int columns = Math.min(parameterDescription.getMaxLength(), 40);
                    // initialValues must hold a non-null value for this id, because toString() is
                    // called on it; a missing entry throws NullPointerException and the dialog is
                    // never built. The same holds for the numeric cases below.
                    final JTextField stringTextField = new JTextField(this.initialValues.get(parameterDescription.getId()).toString(), columns);
                    this.settingInputs.put(parameterDescription.getId(), stringTextField);
                    settingsAndLabels.add(stringTextField);
                    // Lets keyReleased re-validate and recolour the fields after every keystroke.
                    stringTextField.addKeyListener(this);
                    break;
                case UINT8:
                    // Three columns fit the largest 8-bit value, 255; the widths 5 and 10 below
                    // likewise fit 65535 and 4294967295.
                    final JTextField uint8TextField = new JTextField(this.initialValues.get(parameterDescription.getId()).toString(), 3);
                    this.settingInputs.put(parameterDescription.getId(), uint8TextField);
                    settingsAndLabels.add(uint8TextField);
                    uint8TextField.addKeyListener(this);
                    break;
                case UINT16:
                    final JTextField uint16TextField = new JTextField(this.initialValues.get(parameterDescription.getId()).toString(), 5);
                    this.settingInputs.put(parameterDescription.getId(), uint16TextField);
                    settingsAndLabels.add(uint16TextField);
                    uint16TextField.addKeyListener(this);
                    break;
                case UINT32:
                    final JTextField uint32TextField = new JTextField(this.initialValues.get(parameterDescription.getId()).toString(), 10);
                    this.settingInputs.put(parameterDescription.getId(), uint32TextField);
                    settingsAndLabels.add(uint32TextField);
                    uint32TextField.addKeyListener(this);
                    break;
                default:
                    break;
            }

        }

        // Set up dialog contents
        this.optionPane = new JOptionPane(settingsAndLabels.toArray(), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        this.setContentPane(this.optionPane);

        // Disable window managers close behaviour
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE the window does not hide itself; closing is instead routed
        // through the option pane as CLOSED_OPTION, so propertyChange treats it like Cancel and
        // clears newValues.
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                DeviceConfigurationDialog.this.optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
            }
        });

        // Register an event handler that reacts when option pane is clicked.
        this.optionPane.addPropertyChangeListener(this);

    }

    /**
     * Gets the new values that the user has defined.
     *
     * @return the new values
     */
    public Map<String, Object> getNewValues()
    {
        // Null if the dialog was cancelled, closed or not yet confirmed; otherwise a map from
        // parameter id to Boolean, String, Integer (UINT8, UINT16) or Long (UINT32).
        return this.newValues;
    }

    @Override
    public void keyPressed(KeyEvent e)
    {}

    /***
     * Validate input after key was released.
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
        // Re-checks every field, not only the one typed in, so the colours reflect the whole form;
        // the boolean result is not used here.
        validateInput();
    }

    @Override
    public void keyTyped(KeyEvent e)
    {}

    /**
     * This function is called when the user clicks a button of the option pane
     * or closes the dialog.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        final String prop = e.getPropertyName();

        // Reacts only while shown and only to value changes of this dialog's own option pane.
        if (isVisible() && e.getSource() == this.optionPane && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
        {
            final Object value = this.optionPane.getValue();

            // Also reached when the reset below fires its own property change; returning here
            // keeps that second event from being handled as a button press.
            if (value == JOptionPane.UNINITIALIZED_VALUE)
            {
                // this property change was for a secondary pane - i. e. a settings dialog
                return;
            }

            // Reset the JOptionPane's value. If you don't do this, then if the user presses the same button next time,
            // no property change event will be fired.
            this.optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

            // Take over the settings if the user clicked OK
            if (value.equals(Integer.valueOf(JOptionPane.OK_OPTION)))
            {

                // Check whether input is valid
                if (validateInput())
                {
                    // getDeviceConfiguration repeats the checks while building the map, and its
                    // result is stored as is before the dialog is hidden.
                    this.newValues = getDeviceConfiguration();
                    clearAndHide();
                }
                else
                // Abort setting because of invalid settings
                {
                    // On invalid input the dialog stays open with its red fields, and because the
                    // pane value was reset the user can press OK again.
                    JOptionPane.showMessageDialog(this, Messages.getString("DeviceConfigDialog.InvalidSettings"),
                        Messages.getString("DeviceConfigDialog.InvalidHeader"), JOptionPane.WARNING_MESSAGE);
                }
            }
            else
            // User closed dialog or clicked cancel
            {
                // Cancel and window close both land here; values accepted in an earlier showing of
                // the same dialog are discarded.
                this.newValues = null;
                clearAndHide();
            }
        }
    }

    /**
     * Reads and validates the current configuration defined in the dialog UI.
     * 
     * @return the current device configuration as map
     */
    private Map<String, Object> getDeviceConfiguration()
    {
        // Any unexpected exception, such as a ClassCastException when a stored control does not
        // match the data type, is printed and turned into a null result.
        try
        {
            // A fresh map per call; parameters of a data type handled by the default case get no
            // entry.
            final Map<String, Object> values = new HashMap<String, Object>();

            for (final DeviceConfigurationParameter parameterDescription : this.parameterDescriptions.values())
            {
                switch (parameterDescription.getDataType())
                {
                    case BOOL:
                        final JCheckBox checkBox = (JCheckBox) this.settingInputs.get(parameterDescription.getId());
                        if (checkBox != null)
                        {
                            values.put(parameterDescription.getId(), Boolean.valueOf(checkBox.isSelected()));
                        }
                        else
                        {
                            // Returns null on the first parameter that fails, discarding the
                            // values read so far.
                            return null;
                        }
                        break;
                    case STRING:
                        final JTextField stringTextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                        // Text must be at least two characters shorter than maxLength: with
                        // maxLength 16, 14 characters pass and 15 fail. validateInput uses the
                        // same bound, so both must be changed together to stay consistent.
                        if (stringTextField.getText().length() < (parameterDescription.getMaxLength() - 1))
                        {
                            values.put(parameterDescription.getId(), stringTextField.getText());
                        }
                        else
                        {
                            return null;
                        }
                        break;
                    case UINT8:
                        final JTextField uint8TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                        try
                        {
                            // Integer.parseInt throws for empty text, spaces or non-digits, which
                            // counts as invalid; a negative number parses but fails the range
                            // check.
                            final int uint8Value = Integer.parseInt(uint8TextField.getText());
                            // 1 << 8 is 256, so 0 to 255 pass.
                            if (uint8Value >= 0 && uint8Value < (1 << 8))
                            {
                                values.put(parameterDescription.getId(), Integer.valueOf(uint8Value));
                            }
                            else
                            {
                                return null;
                            }
                        }
                        catch (final NumberFormatException exception)
                        {
                            return null;
                        }
                        break;
                    case UINT16:
                        final JTextField uint16TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                        try
                        {
                            final int uint16Value = Integer.parseInt(uint16TextField.getText());
                            // 1 << 16 is 65536, so 0 to 65535 pass.
                            if (uint16Value >= 0 && uint16Value < (1 << 16))
                            {
                                values.put(parameterDescription.getId(), Integer.valueOf(uint16Value));
                            }
                            else
                            {
                                return null;
                            }
                        }
                        catch (final NumberFormatException exception)
                        {
                            return null;
                        }
                        break;
                    case UINT32:
                        final JTextField uint32TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                        try
                        {
                            // Parsed as long because values above Integer.MAX_VALUE, up to
                            // 4294967295, must be accepted; they are stored as Long for the same
                            // reason.
                            final long uint32Value = Long.parseLong(uint32TextField.getText());
                            // 1L << 32 is 4294967296; the L suffix matters, since the int shift 1
                            // << 32 evaluates to 1 and would accept only 0.
                            if (uint32Value >= 0 && uint32Value < (1L << 32))
                            {
                                values.put(parameterDescription.getId(), Long.valueOf(uint32Value));
                            }
                            else
                            {
                                return null;
                            }
                        }
                        catch (final NumberFormatException exception)
                        {
                            return null;
                        }
                        break;
                    default:
                        break;
                }
            }

            return values;
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * This method hides the form.
     */
    private void clearAndHide()
    {
        // Only hides the dialog; the controls keep their contents. Hiding a modal dialog returns
        // control to the code that showed it.
        setVisible(false);
    }

    /**
     * Test all inputs for consistent data.
     * 
     * @return true, if all inputs are valid
     */
    private boolean validateInput()
    {
        // Starts true and is cleared by any failing field, but the loop never stops early, so
        // every field is recoloured in one pass.
        boolean returnValue = true;

        for (final DeviceConfigurationParameter parameterDescription : this.parameterDescriptions.values())
        {
            switch (parameterDescription.getDataType())
            {
                case BOOL:
                    final JCheckBox checkBox = (JCheckBox) this.settingInputs.get(parameterDescription.getId());
                    if (checkBox == null)
                    {
                        // A BOOL parameter without a stored check box counts as invalid.
                        returnValue = false;
                    }
                    break;
                case STRING:
                    final JTextField stringTextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                    // Same bound as in getDeviceConfiguration: the length must be below maxLength
                    // - 1.
                    if (stringTextField.getText().length() < (parameterDescription.getMaxLength() - 1))
                    {
                        // Setting white on success clears a red mark left by an earlier failed
                        // check.
                        stringTextField.setBackground(Color.WHITE);
                    }
                    else
                    {
                        stringTextField.setBackground(Color.RED);
                        returnValue = false;
                    }
                    break;
                case UINT8:
                    final JTextField uint8TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                    try
                    {
                        final int uint8Value = Integer.parseInt(uint8TextField.getText());
                        if (uint8Value >= 0 && uint8Value < (1 << 8))
                        {
                            uint8TextField.setBackground(Color.WHITE);
                        }
                        else
                        {
                            uint8TextField.setBackground(Color.RED);
                            returnValue = false;
                        }
                    }
                    catch (final NumberFormatException exception)
                    {
                        // A parse failure, for example an empty field, is marked red just like an
                        // out-of-range number.
                        uint8TextField.setBackground(Color.RED);
                        returnValue = false;
                    }
                    break;
                case UINT16:
                    final JTextField uint16TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                    try
                    {
                        final int uint16Value = Integer.parseInt(uint16TextField.getText());
                        if (uint16Value >= 0 && uint16Value < (1 << 16))
                        {
                            uint16TextField.setBackground(Color.WHITE);
                        }
                        else
                        {
                            uint16TextField.setBackground(Color.RED);
                            returnValue = false;
                        }
                    }
                    catch (final NumberFormatException exception)
                    {
                        uint16TextField.setBackground(Color.RED);
                        returnValue = false;
                    }
                    break;
                case UINT32:
                    final JTextField uint32TextField = (JTextField) this.settingInputs.get(parameterDescription.getId());
                    try
                    {
                        // Long parsing lets 3000000000 reach the range check and pass; with
                        // Integer.parseInt it would throw and the field would turn red.
                        final long uint32Value = Long.parseLong(uint32TextField.getText());
                        if (uint32Value >= 0 && uint32Value < (1L << 32))
                        {
                            uint32TextField.setBackground(Color.WHITE);
                        }
                        else
                        {
                            uint32TextField.setBackground(Color.RED);
                            returnValue = false;
                        }
                    }
                    catch (final NumberFormatException exception)
                    {
                        uint32TextField.setBackground(Color.RED);
                        returnValue = false;
                    }
                    break;
                default:
                    break;
            }
        }

        return returnValue;
    }
}
