package de.eq3.tools.lanconfigurator;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The Class AesKeyDialog defines the dialog used to define the AES key used for
 * data encryption between the program and the devices.
 */
public class AesKeyDialog extends JDialog implements ActionListener, PropertyChangeListener
{
    private static final long serialVersionUID = -2853018687378945748L;

    // Entered key
    private String typedAesKey = null;

    // Flag which indicates that the program asks for a new key or presents the
    // active AES key.
    private boolean newKeyInput;

    // Controls of the dialog
    private JTextField keyInput;
    private JTextField keyInput2;
    private JLabel keyTypeHint;
    private JRadioButton keyTypePassphrase;
    private JRadioButton keyTypeHex;
    private JOptionPane optionPane;

    // Disallowed characters used for treating passphrase as enblade password
    // string
    private static final Character[] INVALID_AES_CHARACTERS = { '<', '>', '\'', '"', '&', '$', '?', '#', '[', ']', '{', '}', '\\' };
    /**
     * Built lazily on first use and shared by all dialogs; holds the same characters as
     * INVALID_AES_CHARACTERS.
     */
    private static List<Character> invalidAesCharacters;

    /**
     * Instantiates a new aES key dialog.
     *
     * @param parentFrame the parent frame
     * @param newKeyInput the new key input
     */
    public AesKeyDialog(Frame parentFrame, boolean newKeyInput)
    {
        // Modal, so setVisible(true) blocks the caller until clearAndHide() hides the dialog;
        // getCurrentAesKey() is meant to be read after that.
        super(parentFrame, true);
        this.newKeyInput = newKeyInput;

        this.setTitle(Messages.getString("AesDialog.Title")); //$NON-NLS-1$
        setMinimumSize(new Dimension(350, 200));

        // Configure the controls
        this.keyInput = new JTextField(30);
        this.keyInput2 = new JTextField(30);
        this.keyTypeHint = new JLabel("Uninitialized");
        this.keyTypePassphrase = new JRadioButton(Messages.getString("AesDialog.KeyTypePassphrase"), true); //$NON-NLS-1$
        this.keyTypeHex = new JRadioButton(Messages.getString("AesDialog.KeyTypeHex"), false); //$NON-NLS-1$

        // Add radio buttons to a combination box
        final ButtonGroup group = new ButtonGroup();
        group.add(this.keyTypePassphrase);
        group.add(this.keyTypeHex);

        // Prepare the content of the dialog
        Object[] array =
            { this.keyTypeHint, this.keyTypePassphrase, this.keyTypeHex, this.keyInput };

        if (this.newKeyInput)
        {
            // A new key must be typed twice, so the retype field is added only in this mode.
            array = new Object[] { this.keyTypeHint, this.keyTypePassphrase, this.keyTypeHex, this.keyInput, this.keyInput2 };

            // Add component listener to assign focus to the retype text field
            this.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentShown(ComponentEvent ce)
                {
                    // This listener is registered before the one that focuses keyInput, so which
                    // field ends up focused depends on listener order and on the focus system.
                    AesKeyDialog.this.keyInput2.requestFocusInWindow();
                }
            });

            // Enter in the retype field submits the dialog just like the OK button.
            this.keyInput2.addActionListener(this);
        }

        this.optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        setContentPane(this.optionPane);

        // Disable window manager's close behaviour
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                // Closing the window is routed through the option pane so it takes the same path
                // as Cancel in propertyChange.
                AesKeyDialog.this.optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
            }
        });

        // Add component listener to assign focus to the first text field
        this.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent ce)
            {
                AesKeyDialog.this.keyInput.requestFocusInWindow();
            }
        });

        // Enter in the key field submits the dialog just like the OK button.
        this.keyInput.addActionListener(this);

        // Register an event handler that reacts when option pane is clicked.
        this.optionPane.addPropertyChangeListener(this);
    }

    /**
     * This function is called if the value of one of the controls has changed
     * inside the dialog.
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
                // This property change was for a secondary pane - i. e. a settings dialog
                return;
            }

            // Reset the JOptionPane's value. If you don't do this, then if the user presses the same button next time,
            // no property change event will be fired.
            this.optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

            // Refresh typed AES key in case of new input
            if (value.equals(Integer.valueOf(JOptionPane.OK_OPTION)))
            {
                // Taken before validation so validateInput() can test it; it is set back to null
                // when validation fails.
                this.typedAesKey = this.keyInput.getText();

                boolean keysEquals = true;
                if (this.newKeyInput)
                {
                    // Compares the raw texts, so a trailing space in only one field counts as a
                    // mismatch.
                    keysEquals = this.keyInput.getText().equals(this.keyInput2.getText());
                }

                // Check whether a key was provided
                if (validateInput() && keysEquals)
                {
                    clearAndHide();
                }
                else
                {
                    // Select key input field so that the user may input another key.
                    this.keyInput.selectAll();

                    // Depending on the error show error infos
                    if (!keysEquals)
                    {
                        // The retype mismatch is reported first, even when the key format is also
                        // invalid.
                        JOptionPane.showMessageDialog(this, Messages.getString("AesDialog.InvalidRetype"),
                            Messages.getString("AesDialog.InvalidHeader"), JOptionPane.WARNING_MESSAGE);
                    }
                    else if (isHexKey())
                    {
                        JOptionPane.showMessageDialog(this, Messages.getString("AesDialog.InvalidHex"),
                            Messages.getString("AesDialog.InvalidHeader"), JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(this, Messages.getString("AesDialog.InvalidPassphrase"),
                            Messages.getString("AesDialog.InvalidHeader"), JOptionPane.WARNING_MESSAGE);
                    }

                    // Set output key to null
                    this.typedAesKey = null;
                    // The dialog stays open after an error; the user can correct the key or
                    // cancel.
                    this.keyInput.requestFocusInWindow();
                }

            }
            else
            // User closed dialog or clicked cancel
            {
                // Cancel and window close both leave getCurrentAesKey() returning null.
                this.typedAesKey = null;
                clearAndHide();
            }
        }
    }

    /***
     * This method clicks the button when enter is pressed
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Pressing Enter simulates the OK button; propertyChange then validates the input exactly
        // as for a click.
        this.optionPane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
    }

    /**
     * Gets the key after leaving the modal form
     *
     * @return the input string
     */
    public String getCurrentAesKey()
    {
        // Returns null after cancel or close; otherwise returns the validated text. The text is
        // not converted, so isHexKey() tells how to read it.
        return this.typedAesKey;
    }

    /**
     * Indicates that the user has defined the string as hex coded.
     *
     * @return true if key is hex coded
     */
    public boolean isHexKey()
    {
        // Key type hex selected, return key as hex string
        return this.keyTypeHex.isSelected();
    }

    /**
     * This method clears form.
     */
    public void clearAndHide()
    {
        // Only the first field is cleared; in new-key mode the retype field keeps its text while
        // the dialog is hidden.
        this.keyInput.setText(null);
        setVisible(false);
    }

    /**
     * Sets the hint text that is shown above the possible char options.
     *
     * @param hint the new hint text
     */
    public void setHintText(String hint)
    {
        this.keyTypeHint.setText(hint);
    }

    /**
     * Test function for invalid AES characters.
     *
     * @param aesKey key to test
     * @return true, if successful
     */
    private static boolean isAesKeyContainInvalidCharacters(String aesKey)
    {
        // An empty key contains no characters, so it passes this check; validateInput() refuses
        // it.
        boolean containsInvalidChars = false;

        List<Character> invalidAesCharacters = getInvalidAesCharactersList();

        for (char c : aesKey.toCharArray())
        {
            if (invalidAesCharacters.contains(Character.valueOf(c)))
            {
                containsInvalidChars = true;
                break;
            }
        }

        return containsInvalidChars;
    }

    /**
     * Creates "invalidAesCharacters" list when called only the first time.
     * 
     * @return list of invalid characters
     */
    private static List<Character> getInvalidAesCharactersList()
    {
        // Not synchronized; it assumes calls come only from the Swing event thread.
        if (invalidAesCharacters != null)
        {
            return invalidAesCharacters;
        }

        invalidAesCharacters = new ArrayList<Character>();
        Collections.addAll(invalidAesCharacters, INVALID_AES_CHARACTERS);

        return invalidAesCharacters;
    }

    /**
     * This method validates the AES passphrase if it is hex formatted or invalid
     * characters are included.
     *
     * @return true, if successful
     */
    private boolean validateInput()
    {
        if (this.typedAesKey == null)
        {
            return false;
        }

        // Check current key to be well formatted
        if (this.keyTypePassphrase.isSelected())
        {
            return !this.typedAesKey.isEmpty() && !isAesKeyContainInvalidCharacters(this.typedAesKey);
        }
        else if (this.keyTypeHex.isSelected())
        {
            // Needs at least one hex digit and allows any length, odd lengths too; "0aF3" passes,
            // "" and "0x1" fail.
            return this.typedAesKey.matches("^[0-9A-Fa-f]+$");
        }

        // Reached only if neither radio button is selected; the group starts with passphrase
        // selected.
        return false;
    }
}
