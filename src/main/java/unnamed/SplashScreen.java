/*
 * Shows the start-up pictures in phases, advancing on paint calls: each phase counts its own
 * paints and moves on after the 31st. The final phase drops every image, runs the garbage
 * collector and sets GameCanvas.screen to 1, which hands control to the menu. GameCanvas only
 * calls paint, so progress depends on repaints arriving.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen {

    private Image logo;
    private Image logoPublisher;
    private Image logoSponsor;
    private Image titleImage;
    private int[] offsets = new int[]{35, 88, 139};
    private int phase;
    /**
     * Counts paints within a phase and never goes past 31 before it is reset.
     */
    private byte frameTimer;

    public SplashScreen() {
        loadFirstImages();
    }

    private void loadFirstImages() {
        logo = GraphicsUtil.loadImage("/logo/logo2.png");
        titleImage = GraphicsUtil.loadImage("/logo/title.png");
    }

    private void loadPublisherLogos() {
        logoPublisher = GraphicsUtil.loadImage("/logo/logoCP.png");
        logoSponsor = GraphicsUtil.loadImage("/logo/logoSP.png");
    }

    private void release() {
        logo = null;
        logoPublisher = null;
        logoSponsor = null;
        titleImage = null;
        phase = 0;
        frameTimer = 0;
        System.gc();
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        switch (phase) {
            case 0:
                g.drawImage(titleImage, 0, 0, 0);
                // Anchor 17 is HCENTER plus TOP, so x 64 centers the image across the 128-pixel
                // width.
                g.drawImage(logo, 64, 90, 17);
                frameTimer++;
                if (frameTimer > 30) {
                    frameTimer = 0;
                    phase++;
                    loadPublisherLogos();
                }
                break;
            case 1:
                frameTimer++;
                if (frameTimer > 30) {
                    frameTimer = 0;
                    phase++;
                    loadPublisherLogos();
                }
                // 80 minus half the height centers the logo vertically on the 160-pixel screen.
                g.drawImage(logo, 64, 80 - (logo.getHeight() >> 1), 17);
                // Draws the caption in white, six characters per row, starting at y 125.
                GraphicsUtil.drawWrappedText(g, "\u624b\u673a\u6e38\u620f", 6, 125, 16777215, FontSet.smallFont, 128, 160);
                break;
            case 2:
                frameTimer++;
                if (frameTimer > 30) {
                    frameTimer = 0;
                    phase++;
                    titleImage = null;
                }
                g.drawImage(logoSponsor, 64, 80 - (logoSponsor.getHeight() >> 1), 17);
                break;
            case 3:
                frameTimer++;
                if (frameTimer > 30) {
                    frameTimer = 0;
                    phase++;
                    titleImage = null;
                }
                g.drawImage(logoPublisher, 64, 80 - (logoPublisher.getHeight() >> 1), 17);
                break;
            case 4:
                // Phase 4 runs on the first paint after phase 3 ends, and release resets phase to
                // 0.
                frameTimer = 0;
                release();
                GameCanvas.screen = 1;
                break;
        }
    }
}
