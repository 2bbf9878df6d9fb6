/*
 * Moves a text marker over a parent container by mouse drag or arrow keys, and converts between
 * the label's location and the text point it marks. The mouse handlers are attached to the parent,
 * and the key handler is added with them, the first time the label is given a parent. So neither
 * dragging nor key moves work before the label is added to a container. Gaining focus starts a
 * timer that flips the focused border every half second, and losing focus cancels it. Each move
 * passes through clampX and clampY, which stop the border lines from moving past the parent's
 * edges.
 */
package com.install4j.splash.position;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;

/**
 * A label that can be dragged with the mouse and moved with the arrow keys.
 * While it has the focus, its border blinks.
 */

public class DraggableLabel extends JLabel {
    
    /**
     * Extra shift between the text point and the label location, applied on top of the border
     * inset; see setPosition.
     */
    private static final int OFFSET_X = -4;
    private static final int OFFSET_Y = -5;

    SelectionBorder normalBorder;
    SelectionBorder focusBorder;
    Timer blinkTimer;
    /**
     * Next active state handed to focusBorder; it is flipped on each blink tick.
     */
    boolean caretVisible = true;
    /**
     * Set once installMouseListeners has run, so later parent changes add no second set of
     * listeners.
     */
    private boolean listenersAttached = false;
    private boolean dragging = false;
    /**
     * Label location minus the mouse position at press time, so the grab point stays under the
     * pointer while dragging.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;

    public DraggableLabel(String text) {
        super(text);
        initBorders();
        setupAppearance();
        setupListeners();
    }

    /**
     * Converts a text point to a label location: x = textX - INSET + OFFSET_X = textX - 9, and y =
     * textY + INSET + OFFSET_Y = textY, so (100, 50) places the label at (91, 50).
     */
    public void setPosition(int textX, int textY) {
        setLocation(textX - SelectionBorder.INSET + OFFSET_X, textY + SelectionBorder.INSET + OFFSET_Y);
    }

    /**
     * Inverse of setPosition: a label at x = 91 gives 91 + 5 + 4 = 100.
     */
    public int getTextX() {
        return getX() + SelectionBorder.INSET - OFFSET_X;
    }

    /**
     * The inset and offset cancel here, so the text y equals the label y.
     */
    public int getTextY() {
        return getY() - SelectionBorder.INSET - OFFSET_Y;
    }

    private void initBorders() {
        normalBorder = new SelectionBorder(false);
        focusBorder = new SelectionBorder(true);
    }

    private void setupAppearance() {
        setBorder(normalBorder);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFocusable(true);
    }

    private void setupListeners() {
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // A new Timer is created on each focus gain because a cancelled java.util.Timer
                // cannot be scheduled again; its ticks run on the timer's own thread, the first at
                // once and then every 500 ms.
                blinkTimer = new Timer();
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Alternate ticks show the thicker lines; the repaint below draws the new
                        // state.
                        focusBorder.setActive(caretVisible);
                        caretVisible = !caretVisible;
                        repaint();
                    }
                }, 0L, 500L);
                setBorder(focusBorder);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Stops the ticks started in focusGained; once the normal border is swapped in,
                // the focus border's state no longer shows.
                blinkTimer.cancel();
                setBorder(normalBorder);
            }
        });
        // The listeners go on the parent, which exists only after the label is added, so
        // installation waits for the first parent change.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                if (!listenersAttached) {
                    installMouseListeners();
                }
            }
        });
    }

    private void installMouseListeners() {
        final Container parent = getParent();
        parent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                // Because the listener sits on the parent, a press counts only when the child at
                // that point is this label; presses on empty space or on another child are
                // ignored.
                if (getParent().getComponentAt(e.getPoint()) != DraggableLabel.this) return;

                // Focus follows the pressed label so the key handler and the blinking border apply
                // to it.
                if (!hasFocus()) requestFocus();
                if (!dragging) {
                    dragging = true;
                    // Example: a label at x 40 pressed at 55 gives an offset of -15, and dragging
                    // to 70 then places it at 55.
                    dragOffsetX = getX() - e.getX();
                    dragOffsetY = getY() - e.getY();
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragging) {
                    dragging = false;
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        });
        parent.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragging) {
                    int x = clampX(e.getX() + dragOffsetX);
                    int y = clampY(e.getY() + dragOffsetY);
                    setLocation(x, y);
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // One pixel per key press, or ten while Ctrl is held.
                int step = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == 0 ? 1 : 10;
                int x = getX();
                int y = getY();
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                        x = clampX(x - step);
                        break;
                    case KeyEvent.VK_UP:
                        y = clampY(y - step);
                        break;
                    case KeyEvent.VK_RIGHT:
                        x = clampX(x + step);
                        break;
                    case KeyEvent.VK_DOWN:
                        y = clampY(y + step);
                        break;
                }
                // Any other key leaves x and y unchanged, so the label stays where it is.
                setLocation(x, y);
            }
        });
        
        listenersAttached = true;
    }

    /**
     * Keeps x between -INSET and the parent width minus INSET, so the vertical line at x + INSET
     * stays between 0 and the width; for a width of 400 the range is -5 to 395.
     */
    private int clampX(int x) {
        return Math.min(getParent().getWidth() - SelectionBorder.INSET,
                Math.max(-SelectionBorder.INSET, x));
    }

    /**
     * Keeps the horizontal line at y + height - INSET between 0 and the parent height; for a
     * parent height of 300 and a label height of 20, y stays between -15 and 285.
     */
    private int clampY(int y) {
        return Math.min(getParent().getHeight() - getHeight() + SelectionBorder.INSET,
                Math.max(-getHeight() + SelectionBorder.INSET, y));
    }    
    
}
