/*
 * Shows a small borderless, always-on-top window that displays one picture stretched to a square
 * of a chosen size, with a bundled background image as the fallback. A picture arrives either by
 * dropping files onto the label or through the popup menu's open item. Both paths decode it with
 * readImage, keep the full-size result in icon and show a copy scaled to the current width and
 * height. The popup menu, opened by a right-button release on the label, also offers seven sizes;
 * each sets width and height and calls updateImage to resize the frame and rescale whichever
 * picture is current. Dragging the label moves the window from the offset stored by the press
 * handler, and getInstance hands out one shared window until a close or exit clears it.
 */
package com.raltatro.frame;

import com.toolbox.common.Utils;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImageCheckFrame extends JFrame {

    /**
     * Shared window returned by getInstance; both the exit item and the windowClosed handler set
     * it back to null, so the next getInstance call builds a fresh frame instead of returning a
     * disposed one.
     */
    private static ImageCheckFrame instance;
    /**
     * Current side in pixels for both the frame and the image. It starts at 220, matching the
     * layout's preferred size.
     */
    int width = 220;
    /**
     * Every size handler sets this equal to width, and both go to getScaledInstance, so pictures
     * are stretched to a square whatever their aspect ratio: a 400×200 image at 220 is scaled by
     * 0.55 horizontally and by 1.1 vertically.
     */
    int height = 220;
    /**
     * Full-size picture from the last successful load, null until then; keeping it unscaled means
     * each resize starts from the original rather than from an already shrunken copy.
     */
    ImageIcon icon;
    /**
     * Fallback picture shown while icon is null; being a field initializer, it is loaded before
     * the constructor body runs, so it is ready for the first setIcon.
     */
    ImageIcon defaultIcon = Utils.getImageIcon("图片自检背景.png");

    public ImageCheckFrame() {
        // Must run first, because it creates bgLabel, which the following lines give an icon and
        // register as the drop target.
        initComponents();
        Utils.setFrameIcon(this, "图片自检icon.png");
        bgLabel.setIcon(new ImageIcon(defaultIcon.getImage().getScaledInstance(width, height, Image.SCALE_DEFAULT)));

        DropTargetAdapter dropListener = new DropTargetAdapter() {

            @Override
            public void drop(DropTargetDropEvent evt) {
                try {
                    Transferable tf = evt.getTransferable();
                    // Only drops carrying a file list are taken; anything else, such as dragged
                    // text, is rejected without changing the picture.
                    if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        evt.acceptDrop(DnDConstants.ACTION_COPY);
                        List lst = (List) tf.getTransferData(DataFlavor.javaFileListFlavor);
                        Iterator itor = lst.iterator();
                        // Files are read in list order and each readable one replaces icon, so
                        // after a multi-file drop the last readable file is the one shown.
                        while (itor.hasNext()) {
                            File file = (File) itor.next();
                            Image image = readImage(file);
                            // ImageIO.read yields null for a format it has no reader for, so such
                            // files are skipped rather than clearing the current picture.
                            if (image != null) {
                                icon = new ImageIcon(image);
                                bgLabel.setIcon(new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_DEFAULT)));
                            }
                        }
                        // Reported as a successful copy even when none of the dropped files could
                        // be decoded.
                        evt.dropComplete(true);
                    } else {
                        evt.rejectDrop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached, for example, when getTransferData throws; the trace is printed and
                    // the drag source is told the drop failed.
                    evt.dropComplete(false);
                }
            }
        };
        // Constructing the DropTarget is enough to attach it to bgLabel; it offers only copy
        // drops, matching the acceptDrop call above.
        new DropTarget(bgLabel, DnDConstants.ACTION_COPY, dropListener);// 控制类，它从实现 DropTargetListener 接口的对象中接收事件。
    }

    /**
     * Returns null both when reading throws IOException and when no ImageIO reader matches the
     * file, so callers need only one null check.
     */
    private Image readImage(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Applies the current width and height: the window is resized first, then the loaded picture,
     * or the default one when none is loaded, is rescaled from its full-size source.
     */
    private void updateImage() {
        setSize(width, height);
        if (icon != null) {
            bgLabel.setIcon(new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_DEFAULT)));
        } else {
            bgLabel.setIcon(new ImageIcon(defaultIcon.getImage().getScaledInstance(width, height, Image.SCALE_DEFAULT)));
        }
    }

    /**
     * Lazily creates the shared window; there is no locking, and main calls it on the Swing event
     * thread.
     */
    public static ImageCheckFrame getInstance() {
        if (instance == null) {
            instance = new ImageCheckFrame();
        }
        return instance;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        // The popup menu is assembled in display order: always-on-top toggle, open, separator,
        // seven sizes, separator, exit, with each listener forwarding to its handler method below.
        rightMenu = new JPopupMenu();
        alwaysOnTopItem = new JCheckBoxMenuItem();
        openItem = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        size120Item = new JMenuItem();
        size180Item = new JMenuItem();
        size210Item = new JMenuItem();
        size220Item = new JMenuItem();
        size250Item = new JMenuItem();
        size310Item = new JMenuItem();
        size800Item = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        exitItem = new JMenuItem();
        bgLabel = new JLabel();

        // Starts checked to agree with the setAlwaysOnTop(true) call below, so the menu state and
        // the window state match when the window first appears.
        alwaysOnTopItem.setSelected(true);
        alwaysOnTopItem.setText("置顶");
        alwaysOnTopItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                alwaysOnTopItemActionPerformed(evt);
            }
        });
        rightMenu.add(alwaysOnTopItem);

        openItem.setText("打开图片");
        openItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openItemActionPerformed(evt);
            }
        });
        rightMenu.add(openItem);
        rightMenu.add(jSeparator1);

        size120Item.setText("120*120");
        size120Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size120ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size120Item);

        size180Item.setText("180*180");
        size180Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size180ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size180Item);

        size210Item.setText("210*210");
        size210Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size210ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size210Item);

        size220Item.setText("220*220");
        size220Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size220ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size220Item);

        size250Item.setText("250*250");
        size250Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size250ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size250Item);

        size310Item.setText("310*310");
        size310Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size310ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size310Item);

        size800Item.setText("800*800");
        size800Item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                size800ItemActionPerformed(evt);
            }
        });
        rightMenu.add(size800Item);
        rightMenu.add(jSeparator2);

        exitItem.setText("退出");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitItemActionPerformed(evt);
            }
        });
        rightMenu.add(exitItem);

        // Disposing on close fires windowClosed, whose handler clears the shared instance.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("图片自检");
        setAlwaysOnTop(true);
        // With no title bar, the window is moved only through the label drag handlers and closed
        // through the exit item or the system close shortcut.
        setUndecorated(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // The motion listener moves the window while dragging; the press listener below records
        // where the drag started.
        bgLabel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                bgLabelMouseDragged(evt);
            }
        });
        bgLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                bgLabelMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                bgLabelMouseReleased(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label's preferred size of 220 in both directions is what pack() uses, which matches
        // the starting width and height fields.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(bgLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(bgLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
        );

        pack();
    }//GEN-END:initComponents

    private void bgLabelMouseReleased(MouseEvent evt) {//GEN-FIRST:event_bgLabelMouseReleased
        // BUTTON3 is the right button; the menu opens on release at the cursor, in label
        // coordinates.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            rightMenu.show(bgLabel, evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_bgLabelMouseReleased

    private void alwaysOnTopItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_alwaysOnTopItemActionPerformed
        setAlwaysOnTop(alwaysOnTopItem.isSelected());
    }//GEN-LAST:event_alwaysOnTopItemActionPerformed

    private void exitItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitItemActionPerformed
        // Dispose also fires windowClosed, which clears instance as well; clearing it here
        // directly makes the reset independent of that event.
        this.dispose();
        instance = null;
    }//GEN-LAST:event_exitItemActionPerformed
    /**
     * Cursor position inside the label at the last press of any button; dragging keeps this point
     * under the cursor.
     */
    int dragX;
    int dragY;
    private void bgLabelMousePressed(MouseEvent evt) {//GEN-FIRST:event_bgLabelMousePressed
        dragX = evt.getX();
        dragY = evt.getY();
    }//GEN-LAST:event_bgLabelMousePressed

    private void bgLabelMouseDragged(MouseEvent evt) {//GEN-FIRST:event_bgLabelMouseDragged
        // Pressed at (30,40) and dragged to (35,38), the window moves by (+5,−2); because the
        // label moves along with the window, the next event measures only the new movement.
        int xCha = evt.getX() - dragX;
        int yCha = evt.getY() - dragY;
        setLocation(getX() + xCha, getY() + yCha);
    }//GEN-LAST:event_bgLabelMouseDragged

    private void size120ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size120ItemActionPerformed
        // Each size handler sets both sides to one fixed value and relies on updateImage to resize
        // the window and rescale the picture.
        width = 120;
        height = 120;
        updateImage();
    }//GEN-LAST:event_size120ItemActionPerformed

    private void size220ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size220ItemActionPerformed
        width = 220;
        height = 220;
        updateImage();
    }//GEN-LAST:event_size220ItemActionPerformed

    private void size180ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size180ItemActionPerformed
        width = 180;
        height = 180;
        updateImage();
    }//GEN-LAST:event_size180ItemActionPerformed

    private void size210ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size210ItemActionPerformed
        width = 210;
        height = 210;
        updateImage();
    }//GEN-LAST:event_size210ItemActionPerformed

    private void size250ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size250ItemActionPerformed
        width = 250;
        height = 250;
        updateImage();
    }//GEN-LAST:event_size250ItemActionPerformed

    private void size310ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size310ItemActionPerformed
        width = 310;
        height = 310;
        updateImage();
    }//GEN-LAST:event_size310ItemActionPerformed

    private void size800ItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_size800ItemActionPerformed
        width = 800;
        height = 800;
        updateImage();
    }//GEN-LAST:event_size800ItemActionPerformed

    private void openItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openItemActionPerformed
        // A new chooser is built on each use, so it does not remember the folder from the previous
        // open.
        JFileChooser chooser = new JFileChooser();
        // The extension filter only narrows what the dialog lists; the file itself is still
        // decoded by readImage, which decides whether it is usable.
        chooser.setFileFilter(new FileNameExtensionFilter("图片文件", "jpg", "gif", "png", "bmp"));
        int result = chooser.showOpenDialog(this);
        File file = chooser.getSelectedFile();
        // Only an approved choice is read: Cancel, Escape or closing the dialog keep the current
        // image, even when a file was highlighted before.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Image image = readImage(file);
        // A file that cannot be decoded leaves the current picture and icon unchanged.
        if (image != null) {
            icon = new ImageIcon(image);
            bgLabel.setIcon(new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_DEFAULT)));
        }
    }//GEN-LAST:event_openItemActionPerformed

    private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Runs after any dispose, including the exit item and the system close, so getInstance
        // never returns a closed window.
        instance = null;
    }//GEN-LAST:event_formWindowClosed

    /**
     * Starts the program: shows the shared window on the Swing event thread.
     */
    public static void main(String args[]) {
        // Window creation and display are queued on the event thread, where all the handlers above
        // also run.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                getInstance().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBoxMenuItem alwaysOnTopItem;
    /**
     * The only visible component: it shows the picture, receives drops, acts as the drag handle
     * and anchors the popup menu.
     */
    private javax.swing.JLabel bgLabel;
    private javax.swing.JMenuItem exitItem;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JMenuItem openItem;
    private javax.swing.JPopupMenu rightMenu;
    private javax.swing.JMenuItem size120Item;
    private javax.swing.JMenuItem size180Item;
    private javax.swing.JMenuItem size210Item;
    private javax.swing.JMenuItem size220Item;
    private javax.swing.JMenuItem size250Item;
    private javax.swing.JMenuItem size310Item;
    private javax.swing.JMenuItem size800Item;
    // End of variables declaration//GEN-END:variables
}
