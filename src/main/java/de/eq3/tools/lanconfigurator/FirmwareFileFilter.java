package de.eq3.tools.lanconfigurator;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * The class FirmwareFileFilter lets the file chooser show directories and firmware images (.eq3).
 */
public class FirmwareFileFilter extends FileFilter
{
    /**
     * Accepts directories and files ending in .eq3 in any case.
     *
     * @param file the file
     * @return true, if the chooser shows the file
     */
    @Override
    public boolean accept(File file)
    {
        // Directories must pass, or the user could not move into them. Locale.ROOT keeps
        // lowercasing independent of the default locale, so IMAGE.EQ3 also matches.
        return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith(".eq3"); //$NON-NLS-1$
    }

    /**
     * Gets the description shown in the chooser's file type list.
     *
     * @return the description
     */
    @Override
    public String getDescription()
    {
        return Messages.getString("FirmwareFileFilter.Description"); //$NON-NLS-1$
    }
}
