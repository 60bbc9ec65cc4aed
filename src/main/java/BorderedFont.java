/*
 * Draws text and single characters with a MIDP Font in a fill colour, optionally ringed by a
 * one-pixel outline built from four offset copies in a second colour. When the outline is on, the
 * measuring methods add 2 pixels to width and height, and both draw methods nudge the anchor point
 * one pixel inward so the ring stays inside that measured box. Each draw sets the font and puts
 * back the colour the Graphics held before.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BorderedFont {
   private Font font;
   private int color;
   private int outlineColor;
   private boolean outlined;

   public BorderedFont(Font font, int color, int outlineColor) throws IOException {
      this.font = font;
      this.color = color;
      this.outlineColor = outlineColor;
      // -1 is the only value that turns the outline off; any other colour, black (0) included,
      // turns it on.
      this.outlined = outlineColor != -1;
   }

   public final int measureWidth(String text) {
      int width = this.font.stringWidth(text);
      int inset = 0;
      if (this.outlined) {
         inset = 2;
      }

      return width + inset;
   }

   public final int measureChar(char ch) {
      // No outline inset is added here, unlike measureWidth and getHeight.
      return this.font.charWidth(ch);
   }

   public final int getOutlineInset() {
      return this.outlined ? 2 : 0;
   }

   public final int getHeight() {
      int height = this.font.getHeight();
      int inset = 0;
      if (this.outlined) {
         inset = 2;
      }

      return height + inset;
   }

   public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setFont(this.font);
      int previousColor = graphics.getColor();
      if (this.outlined) {
         // shift inward so the one-pixel outline stays inside the anchor box
         if ((anchor & 4) != 0) {
            ++x;
         } else if ((anchor & 8) != 0) {
            --x;
         }

         if ((anchor & 16) != 0) {
            ++y;
         } else if ((anchor & 32) != 0) {
            --y;
         }

         graphics.setColor(this.outlineColor);
         graphics.drawString(text, x, y - 1, anchor);
         graphics.drawString(text, x - 1, y, anchor);
         graphics.drawString(text, x + 1, y, anchor);
         graphics.drawString(text, x, y + 1, anchor);
      }

      graphics.setColor(this.color);
      // The fill is drawn last so it covers the inner edge of the four outline copies.
      graphics.drawString(text, x, y, anchor);
      graphics.setColor(previousColor);
   }

   public final void drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
      graphics.setFont(this.font);
      int previousColor = graphics.getColor();
      if (this.outlined) {
         // Same inward shift as drawText, using the MIDP anchor bits LEFT (4), RIGHT (8), TOP (16)
         // and BOTTOM (32).
         if ((anchor & 4) != 0) {
            ++x;
         } else if ((anchor & 8) != 0) {
            --x;
         }

         if ((anchor & 16) != 0) {
            ++y;
         } else if ((anchor & 32) != 0) {
            --y;
         }

         graphics.setColor(this.outlineColor);
         graphics.drawChar(ch, x, y - 1, anchor);
         graphics.drawChar(ch, x - 1, y, anchor);
         graphics.drawChar(ch, x + 1, y, anchor);
         graphics.drawChar(ch, x, y + 1, anchor);
      }

      graphics.setColor(this.color);
      graphics.drawChar(ch, x, y, anchor);
      graphics.setColor(previousColor);
   }
}
