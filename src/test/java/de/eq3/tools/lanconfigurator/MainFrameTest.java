/*
 * Runs the real application window against a DeviceStandIn on the loopback interface and works it
 * as a user would, checking the dialogs and the device table. Before each test, start launches the
 * DeviceStandIn on its own thread, publishes its port through the liblandevice.port system
 * property, starts the application and waits for the first search to end. Button clicks go through
 * invokeLater, because the modal dialogs they open block the event thread. Each later step polls
 * for the next dialog by its title and answers it by setting its option pane's value. The usual
 * order is: select a row, click a button, give the AES key if asked, fill the dialog, confirm,
 * then close the result message.
 */
package de.eq3.tools.lanconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.eq3.tools.liblandevice.DeviceStandIn;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Works the program's window as a user does, against the device stand-in on a free port of this machine.
 */
class MainFrameTest
{
    /**
     * Text of the key type radio button that typeKey selects; it must equal the button's text
     * exactly.
     */
    private static final String HEX = "Hex";
    /**
     * Key given whenever SIM0000004 asks for its AES key; the tests expect the device to accept
     * it.
     */
    private static final String KEY_4 = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * Current key of SIM0000005; changeAesKeyToAHexKeyThatIsThenAccepted replaces it with
     * ABCDEF12.
     */
    private static final String KEY_5 = "FEDCBA9876543210FEDCBA9876543210";

    /**
     * JUnit gives each test a fresh directory, and updateFirmware writes its image file there.
     */
    @TempDir
    Path tempDir;

    /**
     * Set in start and used as the root of every component lookup in the tests.
     */
    private JFrame frame;
    private JTable table;

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 makes the system choose a free port, and getPort gives the port actually bound,
        // which is then set as liblandevice.port before Application.main runs.
        final DeviceStandIn standIn = new DeviceStandIn(Paths.get("stubs/devices.txt"), 0);
        final Thread thread = new Thread(standIn);
        // A daemon thread does not keep the JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
        System.setProperty("liblandevice.port", String.valueOf(standIn.getPort()));
        Application.main(new String[0]);
        // Polled for up to 20 s, because the window may become visible only after main returns;
        // the first visible JFrame is taken.
        this.frame = waitFor(() -> Arrays.stream(JFrame.getFrames()).filter(Window::isVisible).map(f -> (JFrame) f).findFirst().orElse(null));
        this.table = all(this.frame, JTable.class).get(0);
        // Waiting for the first search here means every test starts with a full table.
        searched();
    }

    @AfterEach
    void stop()
    {
        // Disposed on the event thread; the next test's start looks only for visible frames, so a
        // disposed frame is not found again.
        onEdt(() -> this.frame.dispose());
    }

    @Test
    void startOpensTheWindowAndListsEveryDevice()
    {
        assertEquals("LAN Configurator", this.frame.getTitle());
        assertFalse(this.frame.getIconImages().isEmpty());
        // The five devices answering from the DeviceStandIn; every cell must be filled, and the
        // first row is selected once the search ends.
        assertEquals(5, this.table.getRowCount());
        for (int row = 0; row < 5; row++)
        {
            for (int column = 0; column < this.table.getColumnCount(); column++)
            {
                assertNotEquals("", this.table.getValueAt(row, column));
            }
        }
        assertEquals(0, this.table.getSelectedRow());
    }

    @Test
    void refreshByTypeListsThatTypeAndCancelListsAll()
    {
        // First pass filters by type, giving 2 rows; the null pass cancels the input dialog and
        // expects all 5 rows back.
        for (String type : new String[] { "eQ3-Gateway", null })
        {
            click("MainFrame.Button.RefreshType");
            final JDialog input = dialog(UIManager.getString("OptionPane.inputDialogTitle"));
            // UNINITIALIZED_VALUE leaves the input empty for the cancel pass.
            onEdt(() -> pane(input).setInputValue(type == null ? JOptionPane.UNINITIALIZED_VALUE : type));
            press(input, type == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
            searched();
            assertEquals(type == null ? 5 : 2, this.table.getRowCount());
        }
    }

    @Test
    void infoShowsTheProgram()
    {
        click("MainFrame.Button.Info");
        final JDialog info = dialog(Messages.getString("InfoDialog.Title"));
        assertFalse(find(info, JLabel.class, label -> "LAN Configurator".equals(label.getText())).isEmpty());
        press(info, JOptionPane.OK_OPTION);
    }

    @Test
    void reachabilityHelpTellsOkAndHelp()
    {
        select("SIM0000004");
        click("MainFrame.Button.ReachableHelp");
        assertEquals(String.format(Messages.getString("Messages.ReachableHelpMulticast.Ok"), "lo", "127.0.0.1"), message("Messages.ReachableHelpHeader"));
        select("SIM0000005");
        click("MainFrame.Button.ReachableHelp");
        assertEquals(String.format(Messages.getString("Messages.ReachableHelpMulticast.NotOk"), "lo", "127.0.0.1"), message("Messages.ReachableHelpHeader"));
    }

    @Test
    void changeIpSettingsWritesTheNewAddress()
    {
        select("SIM0000004");
        click("MainFrame.Button.IPConfig");
        // Changing the IP settings of SIM0000004 first asks for the AES key; only after that does
        // the IP dialog open with the current address in its first field.
        enterKey(HEX, KEY_4);
        final JDialog dialog = dialog(Messages.getString("IPConfigDialog.Title"));
        assertEquals("127.0.0.14", all(dialog, JTextField.class).get(0).getText());
        // fill changes only the first field, the IP address; the netmask and the other fields keep
        // their shown values.
        onEdt(() -> fill(dialog, "127.0.0.44"));
        press(dialog, JOptionPane.OK_OPTION);
        assertEquals(Messages.getString("Messages.ChangeIPSettingsACK"), message("Messages.ChangeIPSettingsHeader"));
        refresh();
        // Read back after a new search, so the device itself now reports the written address.
        assertEquals("127.0.0.44", cell("SIM0000004", DeviceTableModel.COLUMN_IP_ADDRESS));
    }

    @Test
    void changeAesKeyToAHexKeyThatIsThenAccepted()
    {
        select("SIM0000005");
        click("MainFrame.Button.AesKey");
        enterKey(HEX, KEY_5);
        // Two fields: the new key and its retype, which must match.
        enterKey(HEX, "ABCDEF12", "ABCDEF12");
        assertEquals(Messages.getString("Messages.ChangeAesKeyACK"), message("Messages.ChangeAesKeyHeader"));
        refresh();
        select("SIM0000005");
        // Reboot asks for the key, and ABCDEF12 being accepted shows the device took the new key.
        click("MainFrame.Button.Reboot");
        enterKey(HEX, "ABCDEF12");
        assertEquals(Messages.getString("Messages.RebootACK"), message("Messages.RebootHeader"));
    }

    @Test
    void deviceSettingsAreWrittenAndReadBack()
    {
        select("SIM0000004");
        click("MainFrame.Button.DeviceSettings");
        enterKey(HEX, KEY_4);
        final JDialog dialog = dialog(Messages.getString("DeviceConfigDialog.Title"));
        // The first text field holds the device name, read from the device.
        assertEquals("Gateway", all(dialog, JTextField.class).get(0).getText());
        onEdt(() -> fill(dialog, "Hall"));
        press(dialog, JOptionPane.OK_OPTION);
        assertEquals(Messages.getString("Messages.ChangeDeviceSettingsACK"), message("Messages.ChangeDeviceSettingsHeader"));
        click("MainFrame.Button.DeviceSettings");
        final JDialog again = dialog(Messages.getString("DeviceConfigDialog.Title"));
        assertEquals("Hall", all(again, JTextField.class).get(0).getText());
        press(again, JOptionPane.CANCEL_OPTION);
    }

    @Test
    void firmwareUpdateSetsTheImagesVersion() throws Exception
    {
        assertEquals(Messages.getString("Messages.FirmwareUpdateACK"), updateFirmware("SIM0000002", "2.0.0\nimage"));
        waitFor(() -> "2.0.0".equals(cell("SIM0000002", DeviceTableModel.COLUMN_FIRMWARE_VERSION)));
    }

    @Test
    void factoryResetRestoresTheIpSettings()
    {
        select("SIM0000002");
        click("MainFrame.Button.IPConfig");
        final JDialog dialog = dialog(Messages.getString("IPConfigDialog.Title"));
        // SIM0000002 asks for no key, so the IP dialog opens directly.
        onEdt(() -> fill(dialog, "192.0.2.99"));
        press(dialog, JOptionPane.OK_OPTION);
        // Only waits for and closes the acknowledgement; its text is not checked here.
        message("Messages.ChangeIPSettingsHeader");
        click("MainFrame.Button.Factoryreset");
        assertEquals(Messages.getString("Messages.FactoryresetACK"), message("Messages.FactoryresetHeader"));
        refresh();
        assertEquals("192.0.2.12", cell("SIM0000002", DeviceTableModel.COLUMN_IP_ADDRESS));
    }

    @Test
    void rebootIsAcknowledged()
    {
        select("SIM0000003");
        click("MainFrame.Button.Reboot");
        assertEquals(Messages.getString("Messages.RebootACK"), message("Messages.RebootHeader"));
    }

    @Test
    void buttonsFollowTheDeviceType()
    {
        // Expected visible buttons by name suffix for each device; Info is added below, because
        // every device shows it.
        final Map<String, Set<String>> expected = Map.of(
            "SIM0000001", Set.of("IPConfig", "ReachableHelp"),
            "SIM0000002", Set.of("IPConfig", "ReachableHelp", "UpdateFirmware", "Factoryreset", "Reboot"),
            "SIM0000003", Set.of("IPConfig", "ReachableHelp", "UpdateFirmware", "Factoryreset", "Reboot", "AesKey"),
            "SIM0000004", Set.of("IPConfig", "ReachableHelp", "UpdateFirmware", "Factoryreset", "Reboot", "AesKey", "DeviceSettings"));
        expected.forEach((serial, buttons) -> {
            select(serial);
            final Set<String> texts = buttons.stream().map(name -> Messages.getString("MainFrame.Button." + name)).collect(Collectors.toSet());
            texts.add(Messages.getString("MainFrame.Button.Info"));
            // Compared as sets of button texts, so order does not matter, but any extra or missing
            // visible ExtendedJButton fails the test.
            assertEquals(texts, find(this.frame, ExtendedJButton.class, AbstractButton::isVisible).stream().map(AbstractButton::getText).collect(Collectors.toSet()));
        });
    }

    @Test
    void aWrongKeyEndsInTheInvalidKeyMessage()
    {
        select("SIM0000004");
        click("MainFrame.Button.Reboot");
        // A passphrase the device does not accept ends in a message with the IP settings header
        // carrying the invalid key text.
        enterKey("Passphrase", "wrong");
        assertEquals(Messages.getString("AesDialog.InvalidHeaderLong"), message("Messages.ChangeIPSettingsHeader"));
    }

    @Test
    void aesKeyDialogRefusesMismatchBadHexAndRefusedCharacters()
    {
        select("SIM0000004");
        click("MainFrame.Button.AesKey");
        enterKey(HEX, KEY_4);
        // Each refused entry leaves the AES dialog open, so typeKey finds the same dialog again;
        // an empty passphrase and one containing '<' are both refused.
        assertEquals(Messages.getString("AesDialog.InvalidRetype"), refusal(typeKey(HEX, "AB", "AC"), "AesDialog.InvalidHeader"));
        assertEquals(Messages.getString("AesDialog.InvalidHex"), refusal(typeKey(HEX, "0x1", "0x1"), "AesDialog.InvalidHeader"));
        assertEquals(Messages.getString("AesDialog.InvalidPassphrase"), refusal(typeKey("Passphrase", "a<b", "a<b"), "AesDialog.InvalidHeader"));
        assertEquals(Messages.getString("AesDialog.InvalidPassphrase"), refusal(typeKey("Passphrase", "", ""), "AesDialog.InvalidHeader"));
        // The dialog is still open after the refusals, so it is closed with Cancel.
        press(dialog(Messages.getString("AesDialog.Title")), JOptionPane.CANCEL_OPTION);
    }

    @Test
    void deviceSettingsDialogChecksRangesAndLength()
    {
        select("SIM0000004");
        click("MainFrame.Button.DeviceSettings");
        enterKey(HEX, KEY_4);
        final JDialog dialog = dialog(Messages.getString("DeviceConfigDialog.Title"));
        // Rows are filled one after another, and null keeps a field's earlier text. Each row
        // therefore puts a single field out of range and sets the fields before it back to
        // accepted values: 15 characters in the name, then 256, 65536 and 4294967296 in the
        // second, third and fourth fields.
        final String[][] refused = { { "123456789012345" }, { "Hall", "256" }, { null, "255", "65536" }, { null, null, "65535", "4294967296" } };
        for (String[] values : refused)
        {
            onEdt(() -> fill(dialog, values));
            assertEquals(Messages.getString("DeviceConfigDialog.InvalidSettings"), refusal(dialog, "DeviceConfigDialog.InvalidHeader"));
        }
        // With 255, 65535 and 4294967295 kept from the rows above, the fourth field's largest
        // value is accepted and the settings are written.
        onEdt(() -> fill(dialog, null, null, null, "4294967295"));
        press(dialog, JOptionPane.OK_OPTION);
        assertEquals(Messages.getString("Messages.ChangeDeviceSettingsACK"), message("Messages.ChangeDeviceSettingsHeader"));
    }

    @Test
    void ipSettingsDialogHidesDnsRefusesBadAddressesAndCancelWritesNothing()
    {
        select("SIM0000002");
        click("MainFrame.Button.IPConfig");
        final JDialog dialog = dialog(Messages.getString("IPConfigDialog.Title"));
        final List<JTextField> fields = all(dialog, JTextField.class);
        // Fields 3 and 4 are the DNS fields; SIM0000002's dialog hides both of them.
        assertFalse(fields.get(3).isVisible() || fields.get(4).isVisible());
        // Checking DHCP disables the address fields; the second click unchecks it again so that
        // the address is checked on OK.
        onEdt(() -> all(dialog, JCheckBox.class).get(0).doClick());
        assertFalse(fields.get(0).isEnabled());
        onEdt(() -> all(dialog, JCheckBox.class).get(0).doClick());
        // 300 is over 255, so the text does not match the IPv4 pattern; OK then shows the warning
        // and the dialog stays visible.
        onEdt(() -> fill(dialog, "192.0.2.300"));
        assertEquals(Messages.getString("IPConfigDialog.InvalidAddress"), refusal(dialog, "IPConfigDialog.InvalidHeader"));
        assertTrue(dialog.isVisible());
        press(dialog, JOptionPane.CANCEL_OPTION);
        refresh();
        // Cancel wrote nothing, so the device still reports its original address.
        assertEquals("192.0.2.12", cell("SIM0000002", DeviceTableModel.COLUMN_IP_ADDRESS));
    }

    @Test
    void anEmptyFirmwareImageIsRefusedAndTheButtonsComeBack() throws Exception
    {
        // An empty image is refused; afterwards Refresh is enabled again and the firmware version
        // stays as it was.
        assertEquals(Messages.getString("Messages.FirmwareUpdateNAK"), updateFirmware("SIM0000002", ""));
        waitFor(() -> button("MainFrame.Button.Refresh").isEnabled());
        select("SIM0000002");
        assertTrue(button("MainFrame.Button.UpdateFirmware").isVisible());
        assertEquals("1.4.0", cell("SIM0000002", DeviceTableModel.COLUMN_FIRMWARE_VERSION));
    }

    // Helpers

    private String updateFirmware(String serial, String image) throws Exception
    {
        // The .eq3 extension lets FirmwareFileFilter show the file in the chooser.
        final Path file = Files.writeString(this.tempDir.resolve("image.eq3"), image);
        select(serial);
        click("MainFrame.Button.UpdateFirmware");
        // The chooser's title comes from the look and feel defaults, not from Messages.
        final JFileChooser chooser = all(dialog(UIManager.getString("FileChooser.openDialogTitleText")), JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(file.toFile());
            // approveSelection acts like the chooser's open button and closes it with the selected
            // file.
            chooser.approveSelection();
        });
        return message("Messages.FirmwareUpdateHeader");
    }

    private static void enterKey(String type, String... keys)
    {
        press(typeKey(type, keys), JOptionPane.OK_OPTION);
    }

    /**
     * Fills the AES key dialog: the key type's radio button, the key in each field.
     */
    private static JDialog typeKey(String type, String... keys)
    {
        final JDialog dialog = dialog(Messages.getString("AesDialog.Title"));
        onEdt(() -> {
            find(dialog, JRadioButton.class, button -> button.getText().equals(type)).get(0).setSelected(true);
            fill(dialog, keys);
        });
        return dialog;
    }

    /**
     * Gives OK to a dialog that refuses its input, and gives the warning it shows, which blocks the event thread.
     */
    private static String refusal(JDialog dialog, String headerKey)
    {
        // invokeLater rather than onEdt: OK makes the dialog open a modal warning inside the event
        // handler, so invokeAndWait would not return until the warning closed. message then finds
        // and closes the warning from the test thread.
        SwingUtilities.invokeLater(() -> pane(dialog).setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
        return message(headerKey);
    }

    /**
     * Waits for the message dialog of the header key, closes it and gives its message.
     */
    private static String message(String headerKey)
    {
        final JDialog dialog = dialog(Messages.getString(headerKey));
        // String.valueOf also handles a message that is not a String.
        final String message = String.valueOf(pane(dialog).getMessage());
        press(dialog, JOptionPane.OK_OPTION);
        return message;
    }

    private void refresh()
    {
        click("MainFrame.Button.Refresh");
        searched();
    }

    /**
     * Waits until a search has started and ended, as the status line shows.
     */
    private void searched()
    {
        // The status line is the first JLabel whose parent uses GridBagLayout; a single space
        // means no search is running.
        final JLabel status = find(this.frame, JLabel.class, label -> label.getParent().getLayout() instanceof java.awt.GridBagLayout).get(0);
        // Waiting first for a text other than a space makes sure the search has begun; otherwise
        // the idle text seen before it starts would end the wait at once.
        waitFor(() -> !" ".equals(status.getText()));
        waitFor(() -> " ".equals(status.getText()));
    }

    private void select(String serial)
    {
        // The same row at both ends selects exactly that one row.
        onEdt(() -> this.table.setRowSelectionInterval(row(serial), row(serial)));
    }

    private Object cell(String serial, int column)
    {
        return this.table.getValueAt(row(serial), column);
    }

    private int row(String serial)
    {
        // Scans the serial number column, because the table order can change after each search; -1
        // when the serial is not listed.
        for (int row = 0; row < this.table.getRowCount(); row++)
        {
            if (serial.equals(this.table.getValueAt(row, DeviceTableModel.COLUMN_SERIAL_NUMBER)))
            {
                return row;
            }
        }
        return -1;
    }

    private AbstractButton button(String textKey)
    {
        // Takes the first button anywhere in the frame whose text equals the key's text.
        return find(this.frame, AbstractButton.class, button -> Messages.getString(textKey).equals(button.getText())).get(0);
    }

    /**
     * Clicks a button of the window later on the event thread, as the dialogs it opens block.
     */
    private void click(String textKey)
    {
        final AbstractButton button = button(textKey);
        SwingUtilities.invokeLater(button::doClick);
    }

    private static JDialog dialog(String title)
    {
        // Polls all windows, since the dialog opens later on the event thread; only a visible
        // JDialog with exactly this title matches.
        return waitFor(() -> Arrays.stream(Window.getWindows())
            .filter(window -> window.isVisible() && window instanceof JDialog && title.equals(((Dialog) window).getTitle())).map(window -> (JDialog) window)
            .findFirst().orElse(null));
    }

    private static JOptionPane pane(JDialog dialog)
    {
        // These dialogs show their content in a JOptionPane, so its value is what the dialog's
        // listeners react to.
        return all(dialog, JOptionPane.class).get(0);
    }

    private static void press(JDialog dialog, int option)
    {
        // Setting the value is what clicking that option's button does, and the dialog's property
        // change handler reacts to it.
        onEdt(() -> pane(dialog).setValue(Integer.valueOf(option)));
    }

    /**
     * Types the texts into the dialog's text fields in order; null leaves a field as it is.
     */
    private static void fill(JDialog dialog, String... texts)
    {
        // Fields come in component tree order, hidden ones included, so index i is the i-th field
        // of the dialog.
        final List<JTextField> fields = all(dialog, JTextField.class);
        for (int i = 0; i < texts.length; i++)
        {
            if (texts[i] != null)
            {
                fields.get(i).setText(texts[i]);
            }
        }
    }

    private static <T> List<T> all(Container root, Class<T> type)
    {
        return find(root, type, component -> true);
    }

    private static <T> List<T> find(Container root, Class<T> type, Predicate<T> test)
    {
        final List<T> found = new ArrayList<>();
        // Depth first: a matching component is added before the matches found inside it.
        for (java.awt.Component component : root.getComponents())
        {
            if (type.isInstance(component) && test.test(type.cast(component)))
            {
                found.add(type.cast(component));
            }
            if (component instanceof Container)
            {
                found.addAll(find((Container) component, type, test));
            }
        }
        return found;
    }

    private static void onEdt(Runnable runnable)
    {
        try
        {
            // Blocks until the runnable has run on the event thread; an exception thrown there
            // fails the test.
            SwingUtilities.invokeAndWait(runnable);
        }
        catch (Exception e)
        {
            fail(e);
        }
    }

    /**
     * Waits up to 20 s for a result that is neither null nor false.
     */
    private static <T> T waitFor(Supplier<T> probe)
    {
        // Polls every 50 ms until a deadline 20000 ms after the start.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;)
        {
            final T result = probe.get();
            // Boolean probes end the wait on true, and other probes on any non-null result.
            if (result != null && !Boolean.FALSE.equals(result))
            {
                return result;
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                fail(e);
            }
        }
        // fail throws, so nothing is returned; its generic return type lets it stand as the
        // method's result.
        return fail("timed out");
    }
}
