/*
 * Runs the file picker for attachments. Each instance lists one folder, or a given set of roots,
 * as EntryRow items on its own ItemScreen. Commands either open a deeper browser or call the
 * compose screen's onAttachmentChosen. A child browser keeps a link back: OK on a child returns to
 * its parent, while OK at the top and cancel at any level report back with no file. Before any
 * screen change, queued and running thumbnail requests are dropped.
 */
package emailapp.attachment;

import emailapp.cache.ResourceManager;
import emailapp.compose.ComposeScreen;
import emailapp.listener.AbstractMidletApp;
import emailapp.media.CameraController;
import emailapp.media.PendingRequest;
import emailapp.media.QueuedRequest;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

public final class FolderBrowser
    implements ItemCommandHandler
{
    /**
     * Child browser for one folder URL, linked to the browser that opened it.
     */
    private FolderBrowser(ComposeScreen cs, String s, FolderBrowser folderbrowser)
    {
        this(cs, null, null, s, folderbrowser);
    }

    public FolderBrowser(ComposeScreen cs, String paths[], String names[])
    {
        this(cs, paths, names, null, null);
    }

    private FolderBrowser(ComposeScreen cs, String paths[], String names[], String s, FolderBrowser folderbrowser)
    {
        parent = folderbrowser;
        listener = cs;
        rootPath = s;
        entries = new Vector();
        // A fixed set of roots or a listing of rootPath fills entries. A failed load leaves the
        // list empty, but the screen is still built.
        if(paths != null)
            loadFiles(paths, names);
        else
            loadDirectory();
        buildUi();
    }

    private void loadFiles(String paths[], String names[])
    {
        for(int i = 0; i < paths.length; i++)
        {
            String s;
            if(paths[i].startsWith("file:///"))
                s = paths[i];
            else
                s = (new StringBuffer()).append("file:///").append(paths[i]).toString();
            FileEntry fileentry = emailapp.util.EmailUtils.createFileInfo(names[i], s);
            // Only entries that createFileInfo marks as directories are kept.
            if(fileentry.directory)
                entries.addElement(fileentry);
        }

    }

    private void loadDirectory()
    {
        FileConnection fileconnection = null;
        Vector vector = new Vector();
        try
        {
            // Names from list() are appended straight to rootPath, so it must end with a slash.
            fileconnection = (FileConnection)Connector.open(rootPath);
            if(fileconnection.exists() && fileconnection.isDirectory())
            {
                Enumeration enumeration = fileconnection.list();
                do
                {
                    if(!enumeration.hasMoreElements())
                        break;
                    vector.addElement((String)enumeration.nextElement());
                } while(true);
                // Bubble sort: directories before files, each group ordered by name
                try
                {
                    // If a connection fails mid-sort, the order reached so far is kept and still
                    // listed.
                    for(int i = 0; i < vector.size() - 1; i++)
                    {
                        boolean flag = true;
                        for(int i1 = 1; i1 < vector.size() - i; i1++)
                        {
                            String s = (String)vector.elementAt(i1 - 1);
                            String s1 = (String)vector.elementAt(i1);
                            // Each comparison opens two file connections, so a folder of n names
                            // can open up to n(n-1) of them.
                            boolean isDir = isDirectoryAt((new StringBuffer()).append(rootPath).append(s).toString());
                            boolean nextIsDir = isDirectoryAt((new StringBuffer()).append(rootPath).append(s1).toString());
                            // Within the same kind, names are swapped when out of order. Across
                            // kinds, a swap happens only when a file precedes a folder; for
                            // example, [b.txt, a/] becomes [a/, b.txt].
                            if(isDir && nextIsDir || !isDir && !nextIsDir)
                            {
                                if(s.compareTo(s1) > 0)
                                {
                                    vector.setElementAt(s, i1);
                                    vector.setElementAt(s1, i1 - 1);
                                    flag = false;
                                }
                            } else
                            if(nextIsDir)
                            {
                                vector.setElementAt(s, i1);
                                vector.setElementAt(s1, i1 - 1);
                                flag = false;
                            }
                        }

                        // A pass with no swap means the list is sorted.
                        if(flag)
                            break;
                    }

                }
                catch(Exception ignored) { }
                for(int j = 0; j < vector.size(); j++)
                {
                    String s2 = (String)vector.elementAt(j);
                    // Only the URL is escaped; the raw name stays as the display name.
                    String s3 = (new StringBuffer()).append(rootPath).append(emailapp.util.EmailUtils.escapePercent(s2)).toString();
                    FileEntry fileentry1 = emailapp.util.EmailUtils.createFileInfo(s2, s3);
                    entries.addElement(fileentry1);
                }

            }
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            if(fileconnection != null)
                try
                {
                    fileconnection.close();
                }
                catch(IOException ignored) { }
        }
    }

    private static boolean isDirectoryAt(String url)
        throws IOException
    {
        // An IOException from open goes to the caller; otherwise the connection is closed after
        // isDirectory answers.
        FileConnection fc = (FileConnection)Connector.open(url);
        try
        {
            return fc.isDirectory();
        }
        finally
        {
            fc.close();
        }
    }

    private void buildUi()
    {
        screen = new ItemScreen(this, false);
        screen.setScrollable(false);
        screen.reset();
        // The first item is an image header, not an EntryRow, so any command on it other than OK
        // is handled as cancel.
        screen.appendItem(FormItem.newImageItem(screen, 0x111400, "", false));
        for(int i = 0; i < entries.size(); i++)
        {
            EntryRow entryrow = new EntryRow((FileEntry)entries.elementAt(i), screen);
            screen.appendItem(entryrow);
        }

        // Type 4 is Command.OK at priority 1. Only cancel is attached to the screen, with OK as
        // default; open and save come per row from commandsFor.
        openCommand = new Command(ResourceManager.getMessage(0x1e1), ResourceManager.getMessage(0x189), 4, 1);
        cancelCommand = new Command(ResourceManager.getMessage(0x1ad), ResourceManager.getMessage(0x154), 4, 1);
        okCommand = new Command(ResourceManager.getMessage(0x1ab), ResourceManager.getMessage(0x152), 4, 1);
        saveCommand = new Command(ResourceManager.getMessage(0x1a9), ResourceManager.getMessage(0x150), 4, 1);
        screen.addCommand(cancelCommand);
        screen.setDefaultCommand(okCommand);
    }

    public final void show()
    {
        AbstractMidletApp.instance.showScreen(screen);
    }

    public final boolean isActive()
    {
        return false;
    }

    /**
     * Drops thumbnail work (option 1): queued requests are removed and the slots of pending ones
     * released, all under the controller lock.
     */
    private static void cancelPendingTransfers()
    {
        CameraController cameracontroller = AccountManager.getSession();
        synchronized(cameracontroller.lock)
        {
            // Walking backwards keeps removals from shifting entries still to be checked.
            for(int i = cameracontroller.queue.size() - 1; i >= 0; i--)
            {
                QueuedRequest queuedrequest = cameracontroller.queue.getAt(i);
                if(queuedrequest != null && queuedrequest.option == 1)
                    cameracontroller.queue.removeAt(i);
            }

            for(int j = cameracontroller.pending.size() - 1; j >= 0; j--)
            {
                PendingRequest pendingrequest = (PendingRequest)cameracontroller.pending.elementAt(j);
                if(pendingrequest != null && pendingrequest.option == 1)
                    cameracontroller.transport.releaseSlot(pendingrequest.slot);
            }

        }
    }

    public final void onCommand(Command command, BaseItem baseitem, ItemScreen itemscreen)
    {
        if(command == okCommand)
        {
            cancelPendingTransfers();
            if(parent != null)
            {
                parent.show();
                return;
            } else
            {
                listener.onAttachmentChosen(null, true, this);
                return;
            }
        }
        // Cancel, or any command on a non-row item, ends the picker with no file from whatever
        // level is showing.
        if(command == cancelCommand || !(baseitem instanceof EntryRow))
        {
            cancelPendingTransfers();
            listener.onAttachmentChosen(null, true, this);
            return;
        }
        EntryRow entryrow = (EntryRow)baseitem;
        FileEntry fileentry = entryrow.getEntry();
        if(command == openCommand || command == saveCommand)
        {
            cancelPendingTransfers();
            // Cached folders open in a child browser. Any other entry, including an uncached
            // folder, goes to the compose screen as the choice.
            if(fileentry.directory && fileentry.cached)
            {
                FolderBrowser folderbrowser = new FolderBrowser(listener, fileentry.path, this);
                folderbrowser.show();
                return;
            }
            listener.onAttachmentChosen(fileentry, true, this);
        }
    }

    public final void onItemSelected(BaseItem baseitem)
    {
    }

    public final Command[] commandsFor(BaseItem baseitem, ItemScreen itemscreen)
    {
        if(baseitem instanceof EntryRow)
        {
            EntryRow entryrow = (EntryRow)baseitem;
            FileEntry fileentry = entryrow.getEntry();
            // Folders offer open and files offer save; both reach the same branch in onCommand.
            if(fileentry.directory)
                return (new Command[] {
                    openCommand
                });
            else
                return (new Command[] {
                    saveCommand
                });
        } else
        {
            return null;
        }
    }

    private ComposeScreen listener;
    private ItemScreen screen;
    private FolderBrowser parent;
    private Command openCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command saveCommand;
    private String rootPath;
    private Vector entries;
}
