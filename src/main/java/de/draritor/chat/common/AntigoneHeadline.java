/*
 * Swing banner component that loads a logo image once from the classpath, fills its area with its
 * background colour and draws the image centred inside the border insets. The image is drawn at
 * its natural size when it fits; otherwise it is scaled down with its aspect ratio kept. It is
 * never enlarged.
 */
package de.draritor.chat.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class AntigoneHeadline extends JComponent {
	private static final String HEADER_FILENAME = "draritor-logo-schwarz-cut.png";

	private BufferedImage headerImg;

	public AntigoneHeadline() {
		super();
		setOpaque(true);
		setBackground(Color.BLACK);
		try {
			headerImg = ImageIO.read(AntigoneHeadline.class
					.getResource("/images/" + HEADER_FILENAME));
			if (headerImg == null) {
				throw new IOException("cannot decode " + HEADER_FILENAME);
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			// A missing resource makes ImageIO.read throw on a null URL, an undecodable one makes
			// it return null; the banner then falls back to a 200x80 image with the name drawn as text.
			headerImg = new BufferedImage(200, 80, BufferedImage.TYPE_INT_ARGB);
			Graphics g = headerImg.getGraphics();
			g.setFont(getFont());
			g.drawString("Antigone\u00a02.0", 50, 20);
		}
		// The empty border below takes 40 pixels vertically, which leaves 120 pixels for the image
		// at the preferred height; the maximum height is the image's own height.
		setPreferredSize(new Dimension(Short.MAX_VALUE, 160));
		setMaximumSize(new Dimension(Short.MAX_VALUE, headerImg.getHeight()));
		// Top Left Bottom Right
		setBorder(BorderFactory.createEmptyBorder(25, 26, 15, 26));
	}

	@Override
	public void paintComponent(Graphics g) {
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right, h = getHeight() - in.top
				- in.bottom;

		// The child context has its origin at the inset corner and is clipped to the inner area,
		// so the rendering hints set below stay off the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create(in.left, in.top, w, h);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		g2.setColor(getBackground());
		g2.fillRect(0, 0, w, h);

		int imgW = headerImg.getWidth(), imgH = headerImg.getHeight();
		int dw, dh;
		if (imgW <= w && imgH <= h) {
			dw = imgW;
			dh = imgH;
		} else if (1f * imgW / w > 1f * imgH / h) {
			dw = w;
			dh = (int) ((float) (imgH * w) / imgW);
		} else {
			dw = (int) ((float) (imgW * h) / imgH);
			dh = h;
		}
		int dx = (w - dw) / 2, dy = (h - dh) / 2;
		g2.drawImage(headerImg, dx, dy, dw, dh, null);
	}
}
