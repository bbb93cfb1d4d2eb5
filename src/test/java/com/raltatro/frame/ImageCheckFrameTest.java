/*
 * Tests the picture window through the single instance that ImageCheckFrame.getInstance hands out.
 * It reaches the window's private menu items, label and popup menu by reflection and acts on them
 * on the event thread as a user would. Each test fetches and shows the instance, and the @After
 * step clicks its exit item so the next getInstance builds a new window. Pictures are written to a
 * temporary folder by picture and read back by shown, which samples the label's icon at (5,5).
 */
package com.raltatro.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as the program obtains it and as a user does: its menu items and its label's
 * own mouse listeners and DropTarget. Needs a display, such as Xvfb.
 */
public class ImageCheckFrameTest {

    /**
     * Plain 24-bit RGB with no alpha, so these compare directly with shown(), which masks the
     * alpha byte off.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;

    /**
     * Gives every test its own folder, deleted afterwards, so red.png written in two tests never
     * clashes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ImageCheckFrame frame;
    private JLabel label;

    @Before
    public void start() throws Exception {
        // The instance is shared, so without the exit in exit() a changed size or always-on-top
        // setting would carry into the next test.
        frame = ImageCheckFrame.getInstance();
        // bgLabel carries the icon, the mouse listeners and the DropTarget that the helpers below
        // drive.
        label = (JLabel) field("bgLabel");
        onEdt(() -> frame.setVisible(true));
    }

    @After
    public void exit() throws Exception {
        click("exitItem");
    }

    @Test
    public void startShowsOneSharedWindowWithTheBackground() {
        assertSame(frame, ImageCheckFrame.getInstance());
        assertEquals(new Dimension(220, 220), frame.getSize());
        assertTrue(frame.isAlwaysOnTop());
        assertEquals(220, label.getIcon().getIconWidth());
        assertNotNull(frame.getIconImage());
    }

    /**
     * The text file is approved yet red stays shown, and the cancelled green picture is never
     * loaded.
     */
    @Test
    public void openShowsOnlyAnApprovedPicture() throws Exception {
        open(picture("red.png", RED), true);
        assertEquals(220, label.getIcon().getIconWidth());
        assertEquals(RED, shown());
        open(tmp.newFile("notes.txt"), true);
        assertEquals(RED, shown());
        open(picture("green.png", GREEN), false);
        assertEquals(RED, shown());
    }

    /**
     * Of the three files, green.png is the last readable picture and notes.txt after it is
     * skipped; a plain string offers no file list, so that drop is rejected.
     */
    @Test
    public void dropShowsTheLastReadableFileAndRejectsOtherData() throws Exception {
        assertEquals("completed", drop(files(picture("red.png", RED), picture("green.png", GREEN), tmp.newFile("notes.txt"))));
        assertEquals(GREEN, shown());
        assertEquals("rejected", drop(new StringSelection("red.png")));
        assertEquals(GREEN, shown());
    }

    @Test
    public void aSideResizesTheWindowAndRescalesTheOriginal() throws Exception {
        click("size310Item");
        assertEquals(new Dimension(310, 310), frame.getSize());
        assertEquals(310, label.getIcon().getIconWidth());
        drop(files(picture("red.png", RED)));
        click("size120Item");
        click("size800Item");
        assertEquals(new Dimension(800, 800), frame.getSize());
        assertEquals(800, label.getIcon().getIconHeight());
        // Rescaled from the 120-pixel copy, the picture's black column 1 would cover (5,5).
        assertEquals(RED, shown());
    }

    @Test
    public void alwaysOnTopFollowsItsItem() throws Exception {
        click("alwaysOnTopItem");
        assertFalse(frame.isAlwaysOnTop());
        click("alwaysOnTopItem");
        assertTrue(frame.isAlwaysOnTop());
    }

    /**
     * A press at (10,10) and a drag to (15,12) give an offset of (5,2), which the window's
     * location must gain.
     */
    @Test
    public void draggingMovesTheWindowByTheCursorsOffsetFromThePressPoint() throws Exception {
        Point start = frame.getLocation();
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 10, 10);
        mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 15, 12);
        assertEquals(new Point(start.x + 5, start.y + 2), frame.getLocation());
    }

    @Test
    public void rightButtonReleaseShowsTheMenuAndLeftDoesNot() throws Exception {
        JPopupMenu menu = (JPopupMenu) field("rightMenu");
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 20, 20);
        assertFalse(menu.isVisible());
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 20, 20);
        assertTrue(menu.isVisible());
        // Hidden again so the popup does not stay open when exit() runs.
        onEdt(() -> menu.setVisible(false));
    }

    @Test
    public void exitDisposesTheWindowAndGetInstanceBuildsAFreshOne() throws Exception {
        click("exitItem");
        assertFalse(frame.isDisplayable());
        ImageCheckFrame old = frame;
        frame = ImageCheckFrame.getInstance();
        assertNotSame(old, frame);

        // The system close shortcut disposes this window alone and keeps the program running.
        onEdt(() -> frame.setVisible(true));
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isDisplayable());
        old = frame;
        frame = ImageCheckFrame.getInstance();
        assertNotSame(old, frame);
    }

    /**
     * Reads the private field from the current frame, so it must run after frame is assigned.
     */
    private Object field(String name) throws Exception {
        Field field = ImageCheckFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(frame);
    }

    /**
     * Runs on the event thread, then lets the events that it posted, such as windowClosed, run.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        EventQueue.invokeAndWait(runnable);
        // The empty task runs only after whatever the first one posted, since the event queue is
        // first in, first out.
        EventQueue.invokeAndWait(() -> { });
    }

    private void click(String item) throws Exception {
        AbstractButton button = (AbstractButton) field(item);
        onEdt(button::doClick);
    }

    private void mouse(int id, int button, int x, int y) throws Exception {
        // Dispatched straight to the label, so its own listeners get the event without a real
        // mouse.
        MouseEvent evt = new MouseEvent(label, id, System.currentTimeMillis(), 0, x, y, 1, false, button);
        onEdt(() -> label.dispatchEvent(evt));
    }

    /**
     * Picks the file in the dialog of 打开图片, then approves or cancels it, and waits for the
     * item's action to end.
     */
    private void open(File file, boolean approve) throws Exception {
        // doClick blocks while the modal chooser is open, so it is posted with invokeLater inside
        // a FutureTask whose get later tells when the action has ended.
        FutureTask<Void> action = new FutureTask<>(((AbstractButton) field("openItem"))::doClick, null);
        EventQueue.invokeLater(action);
        JFileChooser chooser = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, for a showing dialog and takes its
        // first child as the chooser.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        JFileChooser dialog = chooser;
        // Runs on the event thread, where the modal dialog's nested event loop still executes
        // posted tasks.
        EventQueue.invokeLater(() -> {
            dialog.setSelectedFile(file);
            if (approve) {
                dialog.approveSelection();
            } else {
                dialog.cancelSelection();
            }
        });
        // Waits at most 10 seconds for the item's action, including any loading, to finish.
        action.get(10, TimeUnit.SECONDS);
    }

    /**
     * Hands the data to the label's own DropTarget and tells whether the drop was completed or
     * rejected.
     */
    private String drop(Transferable data) throws Exception {
        // A one-element array lets the overridden methods record the outcome; it stays null if the
        // frame neither rejects nor completes the drop.
        String[] outcome = {null};
        DropTargetDropEvent evt = new DropTargetDropEvent(label.getDropTarget().getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return data;
            }
            // Left empty so accepting needs no native drag session.
            public void acceptDrop(int dropAction) {
            }
            public void rejectDrop() {
                outcome[0] = "rejected";
            }
            public void dropComplete(boolean success) {
                outcome[0] = success ? "completed" : "failed";
            }
        };
        onEdt(() -> label.getDropTarget().drop(evt));
        return outcome[0];
    }

    private static Transferable files(File... files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) {
                // Returns the list whatever flavour is asked for, since only javaFileListFlavor is
                // offered.
                return Arrays.asList(files);
            }
        };
    }

    /**
     * Writes a 400×400 PNG of one colour but for its black column 1.
     */
    private File picture(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 400, 400);
        g.setColor(Color.BLACK);
        // The black column's width changes with the scale, which lets the size test tell a rescale
        // of the original from one of a smaller copy.
        g.drawLine(1, 0, 1, 399);
        File file = tmp.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * The colour at (5,5) of the picture that the label shows.
     */
    private int shown() {
        Icon icon = label.getIcon();
        // Paints the icon into an opaque image of its own size so the pixel can be read whatever
        // kind of image the icon holds.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        icon.paintIcon(label, image.getGraphics(), 0, 0);
        // getRGB includes an alpha byte, which is masked off so the result compares with RED and
        // GREEN.
        return image.getRGB(5, 5) & 0xFFFFFF;
    }
}
