/*
 * Runs the photo capture for a message being composed. It shows a camera preview, takes a snapshot
 * when the save command is chosen, writes the snapshot to a new numbered file in the device's
 * photos directory, and plays the saved file back. The result goes to the ComposeScreen through
 * addAttachment, which receives either the saved FileEntry or null. The state field tells
 * onCommand whether the default command should cancel the capture (0, preview) or start a new
 * preview (1, after a shot). Each command path stops the preview before it leaves.
 */
package emailapp.photo;

import emailapp.attachment.FileEntry;
import emailapp.cache.ResourceManager;
import emailapp.compose.ComposeScreen;
import emailapp.listener.AbstractMidletApp;
import emailapp.media.CameraController;
import emailapp.prefs.AccountManager;
import emailapp.ui.BaseItem;
import emailapp.ui.BaseScreen;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCommandHandler;
import emailapp.ui.ItemScreen;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

/**
 * Every form built here gets this object as its command handler, so all command routing comes
 * through onCommand.
 */
public final class PhotoCaptureScreen
        implements ItemCommandHandler {

    // ---------------------------------------------------------------
    //  Instance fields
    // ---------------------------------------------------------------

    public ItemScreen                form;

    /** 0 while the camera preview is shown, 1 after a shot was taken. */
    private int                state = -1;
    /**
     * Receives the outcome: the saved FileEntry, or null when the user leaves without attaching a
     * photo.
     */
    private ComposeScreen       callback;

    /**
     * Runs the live preview and takes the snapshot.
     */
    private CameraController player;

    private Command      retryCommand;
    /**
     * Set by savePhoto after the data was written, and read when retryCommand attaches the photo.
     */
    private FileEntry savedPhoto;
    private Command   saveCommand;
    private Command        dismissCommand;

    // ---------------------------------------------------------------
    //  Factory
    // ---------------------------------------------------------------

    public PhotoCaptureScreen(ComposeScreen compose, CameraController newPlayer) {
        this.callback     = compose;
        this.player = newPlayer;
    }

    // ---------------------------------------------------------------
    //  State transitions
    // ---------------------------------------------------------------

    /** Shows the form in the capture state on the display. */
    public final void showCapture() {
        // A new form is built on each call, so returning from playback starts again from an empty
        // preview screen.
        form = new ItemScreen(this);
        form.reset();

        form.appendItem(FormItem.newImageItem(
                form, 1119232, "", false));

        form.setCommandMode(ItemScreen.hiddenLevel);

        this.state   = 0;

        saveCommand = form.addCommand(form.createCommand(
                ResourceManager.getMessage(430),
                ResourceManager.getMessage(341)));

        // With state 0, this default command cancels the capture in onCommand.
        form.setDefaultCommand(ItemScreen.defaultPopupCommand);

        // The preview is drawn on the shared canvas that the form is shown on.
        player.startPreview(this, BaseScreen.getCanvas());

        AbstractMidletApp.instance.showScreen(form);
    }

    /** Shows the saved photo at the given locator on the display. */
    private void playVideo(ItemCommandHandler jobs, String img) {
        // Requests a garbage collection before the playback form and media player are allocated.
        System.gc();
        form = new ItemScreen(jobs);
        form.reset();

        form.appendItem(FormItem.newImageItem(
                form, 1119232, "", false));

        form.setCommandMode(ItemScreen.hiddenLevel);

        // State 1 makes the default command, moreCommand here, return to the preview instead of
        // cancelling.
        this.state   = 1;

        retryCommand = form.addCommand(form.createCommand(
                ResourceManager.getMessage(425),
                ResourceManager.getMessage(336)));
        form.setDefaultCommand(ItemScreen.moreCommand);

        // Show the file in a video control below the form's header.
        // Without a video control the player is released again.

        CameraController camera = AccountManager.getSession();
        // Playback uses the session's CameraController rather than the preview player, and keeps
        // its Player and VideoControl there.
        Displayable canvas = BaseScreen.getCanvas();
        try {
            camera.player = Manager.createPlayer(img);
            camera.player.realize();
            camera.videoControl =
                    (VideoControl) camera.player.getControl("VideoControl");
            if (camera.videoControl == null) {
                if (camera.player != null) {
                    camera.player.close();
                    camera.player = null;
                }
            }
            else {
                camera.videoControl.initDisplayMode(
                        VideoControl.USE_DIRECT_VIDEO, canvas);
                // Puts the video below the form's items with 20 pixels free on the left and right;
                // on a 240-pixel-wide canvas the video is 200 pixels wide at x 20.
                int top = form.getItemsHeight();
                camera.videoControl.setDisplaySize(
                        canvas.getWidth() - 40, form.getRemainingHeight());
                camera.videoControl.setDisplayLocation(20, top);
                camera.player.start();
                camera.videoControl.setVisible(true);
            }
        }
        catch (Exception e) {
            // On any failure the session player is closed and cleared, and the form is still shown
            // below, only without video.
            if (camera.player != null) {
                camera.player.close();
            }
            camera.player = null;
        }

        AbstractMidletApp.instance.showScreen(form);
    }

    // ---------------------------------------------------------------
    //  Events
    // ---------------------------------------------------------------

    public final void onCommand(Command cmd, BaseItem item,
            ItemScreen     form2) {
        if (cmd == ItemScreen.defaultPopupCommand
                || cmd == ItemScreen.moreCommand) {
            if (state     == 0) {
                this.player.stopPreview();
                // Cancelling from the preview attaches nothing.
                callback .addAttachment((FileEntry) null);
            }
            else if (this.state == 1) {
                player.stopPreview();
                // Discards the playback and opens a new preview; the file already written stays in
                // the photos directory.
                showCapture();
            }
        }
        else if (cmd == saveCommand) {
            // Take the shot and store it under a new file name

            String fileName = nextFileName();
            // The snapshot is taken before the preview stops; when it returns null, no file is
            // written and path stays null.
            byte[] data     = player.takeSnapshot();
            player.stopPreview();
            String path     = (data != null) ? savePhoto(fileName, data) : null;

            // Snapshot failed: path is always null in this branch, so messages 401 and 403 are
            // both added.
            if (data == null) {
                form       = new ItemScreen(this);

                form.addItems(
                        FormItem.splitPieces(form,
                                ResourceManager.getMessage(401),
                                false, false, -1, true, -1,
                                false), true);

                if (path == null) {
                    form.addItems(
                            FormItem.splitPieces(form,
                                    ResourceManager.getMessage(403),
                                    false, false, -1, false, -1,
                                    false), true);
                }

                dismissCommand = form.addCommand(form.createCommand(
                        ResourceManager.getMessage(468),
                        ResourceManager.getMessage(380)));

                this.state = 1;
            }
            else {
                // Cleared so that playVideo, when it runs, supplies the form shown below.
                form = null;
                if (path != null) {
                    playVideo(this, path);
                }
                else {
                    // Writing failed: messages 401 and 403 are joined into one block.
                    this.state = 1;
                    form = new ItemScreen(this);

                    form.addItems(
                            FormItem.splitPieces(form,
                                    ResourceManager.getMessage(401)
                                    + '\n'
                                    + ResourceManager.getMessage(403),
                                    false, false, -1, false, -1,
                                    false), true);

                    dismissCommand = form.addCommand(form.createCommand(
                            ResourceManager.getMessage(468),
                            ResourceManager.getMessage(380)));
                }
            }

            // Shows whichever form the chosen branch built.
            AbstractMidletApp.instance.showScreen(form);
        }
        else if (cmd == dismissCommand) {
            player.stopPreview();
            callback.addAttachment((FileEntry) null);
        }
        else if (cmd == retryCommand) {
            player.stopPreview();
            // Hands the photo written by savePhoto to the compose screen.
            callback.addAttachment(savedPhoto);
        }
    }

    /**
     * Writes the photo to the photos directory and returns its locator,
     * or <code>null</code> on failure.
     */
    private String savePhoto(String name, byte[] data) {
        FileConnection fc         = null;
        OutputStream out        = null;
        String url = null;

        // Each listed character becomes an underscore, so a name such as a:b becomes a_b before it
        // is joined to the directory.
        try {
            // Replace characters that are not allowed in file names.

            name  = name.replace(':', '_');
            name  = name.replace('"', '_');
            name  = name.replace('*', '_');
            name  = name.replace(',', '_');
            name  = name.replace('/', '_');
            name  = name.replace('\\', '_');

            name  = name.replace(';', '_');
            name  = name.replace('<', '_');
            name  = name.replace('>', '_');
            name  = name.replace('?', '_');
            name  = name.replace('|', '_');

            // Open or create the file.

            StringBuffer key = new StringBuffer();
            // The locator is the photos directory URL from the JSR-75 property fileconn.dir.photos
            // followed by the cleaned name; the same string is returned and stored in savedPhoto.
            url =
                    key.append(
                            System.getProperty(
                                    "fileconn.dir.photos"))
                    .append(name).toString();
            fc      = (FileConnection)
                    Connector.open(url);

            // An existing file is opened at an offset equal to its size, so the data is written
            // after its current content; otherwise the file is created first.
            if (fc.exists()) {
                out = fc.openOutputStream(fc.fileSize());
            }
            else {
                fc.create();
                out = fc.openOutputStream();
            }
            out.write(data);

            // The size is read after the write, while the connection is still open.
            this.savedPhoto = new FileEntry(name, url, fc.fileSize(), false, true);
        }
        catch (IOException  ioe) {
            url  = null;
        }
        // Catch any potential NPE/ArrayIndex/ClassCastException etc.
        catch (Throwable    t  ) {
            // Any other throwable also results in null.
            url  = null;
        }

        // Close the file if it was open.

        try {
            // Closing runs whether or not writing succeeded; a failed close also makes the result
            // null, though savedPhoto may already be set.
            if (out != null) out.close();
            if (fc  != null) fc .close();
        }
        catch (IOException ioe) {
            url = null;
        }

        return url;
    }

    /**
     * Returns the first numbered photo file name that does not exist
     * yet in the photos directory, or "" if none was found.
     */
    private String nextFileName() {
        // Message 402 is the base name; if base name + 1.jpeg exists and base name + 2.jpeg does
        // not, the result is base name + 2.jpeg.
        String name   = ResourceManager.getMessage(402);

        StringBuffer temp = new StringBuffer().append(".");
        String extension  = temp.append("jpeg").toString();

        // Numbers from 1 to 1999 are tried in order, and the first free one wins.
        for (int i = 1; i < 2000; ++i) {
            // An exception while probing one number skips to the next number.
            try {
                temp = new StringBuffer();
                String fullPath =
                        temp.append(
                                System.getProperty(
                                        "fileconn.dir.photos"))
                        .append(name)
                        .append(Integer.toString(i))
                        .append(extension)
                        .toString();

                FileConnection fc = (FileConnection)
                        Connector.open(fullPath);

                try {
                    // continue still runs the finally block, so each probed connection is closed.
                    if (fc.exists()) continue;
                } finally {
                    fc.close();
                }

                // Returns only the file name; savePhoto adds the directory again.
                return name + Integer.toString(i) + extension;
            }
            catch (IOException ioe) {
                // Ignored.
            }
            // Catch any potential NPE/ArrayIndex/ClassCastException.
            catch (Throwable    t  ) {
                // Ignored.
            }
        }

        // Reached only when all 1999 numbers existed or failed to probe.
        return "";

    }

    // ---------------------------------------------------------------
    //  ItemCommandHandler interface
    // ---------------------------------------------------------------

    /** No item commands are offered. */
    public final Command[] commandsFor(BaseItem control, ItemScreen form) {
        return new Command[0];
    }

    public final void onItemSelected(BaseItem control) { }

    /** Always returns <code>false</code>. */
    public final boolean isActive() {
        return false;
    }

}
