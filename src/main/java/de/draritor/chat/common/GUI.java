/*
 * Singleton that builds an undecorated JFrame for the default screen on the Swing event thread,
 * running at once when constructed there and queued otherwise. getFrame blocks on a shared lock
 * until that frame exists. The full-screen methods queue their work on the event thread, after the
 * construction task.
 */
package de.draritor.chat.common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Toolkit class for features of the 2d graphics toolkit. Provides a thread-safe
 * way to lazily obtain a reference to the (single) JFrame.
 */
public final class GUI {

	private static final GUI gui = new GUI();

	public static GUI getGUI() {
		return gui;
	}

	private GraphicsDevice screen;
	private JFrame frame = null;
	private final Object frameLock = new Object();

	private GUI() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice();
				GraphicsConfiguration defaultConfig = screen
						.getDefaultConfiguration();
				synchronized (frameLock) {
					frame = new JFrame(defaultConfig);
					frame.setUndecorated(true);
					frameLock.notifyAll();
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	public JFrame getFrame() {
		synchronized (frameLock) {
			// The loop tolerates spurious wakeups, and interrupts are swallowed so waiting goes
			// on; calling this on the event thread while the construction task is still queued
			// therefore never returns.
			while (frame == null) {
				try {
					frameLock.wait();
				} catch (InterruptedException ignored) {
				}
			}
			return frame;
		}
	}

	public synchronized void enterFullScreen() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				screen.setFullScreenWindow(GUI.this.frame);
			}
		});
	}

	public synchronized void leaveFullScreen() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				screen.setFullScreenWindow(null);
			}
		});
	}

}
