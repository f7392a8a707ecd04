/*
 * Lays out and draws a scrollable grid of image cells and/or text labels with an optional wrapped
 * caption, and moves a selection through it in response to key codes. A constructor runs setup to
 * fix cell size and the row count, then focus or setVisible makes the grid drawable; paint reads
 * the selection, scroll and marquee state that handleKey and tickMarquee change. The static
 * focused field is shared by every instance, so only the most recently focused grid draws its
 * highlight. Confirm keys and moves past an edge are passed to the game through dispatch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageGrid
{
    public String[] tooltips;

    public int columns;

    public Image[] images;

    public int left;

    public int top;

    public int rows;

    public int cellWidth;

    public int cellHeight;

    public String[] labels;

    /**
     * Starts at -1, so a grid built with the image constructor has no selection until
     * resetSelection is called.
     */
    int selected = -1;

    /**
     * Index of the first row drawn; paint shows rows scrollRow through scrollRow + rows - 1.
     */
    int scrollRow;

    /**
     * Number of rows needed for all items, rounded up in setup; it can be larger than the visible
     * rows.
     */
    int totalRows;

    public boolean enabled = true;

    public boolean bordered = true;

    public String[] captionLines = null;

    public boolean marquee;

    /**
     * Pixel shift subtracted from every cell's y position while the marquee scrolls; tickMarquee
     * keeps it below cellHeight.
     */
    int marqueeOffset;

    int marqueeReset;

    public int itemCount;

    public byte centerText;

    int textColor = 0x727272;

    boolean visible;

    int animTick;

    /**
     * Shared by all instances: focus() stores the grid here, and paint draws the selection frame
     * only for the grid held here.
     */
    static ImageGrid focused;

    boolean stopAtEnd;

    /**
     * Optional per-row cell rectangles set by setCellBounds; when cellX is non-null, paint places
     * images from these arrays, indexed by the row y, instead of from the computed grid.
     */
    int[] cellX;
    int[] cellY;
    int[] cellW;
    int[] cellH;

    boolean pulsing;

    boolean autoCenter = true;

    /**
     * One entry per image, turned into a marker color by colorFor.
     */
    public byte[] cellColors;

    /**
     * Pixels cut from the width and height of each cell's background fill, which leaves a gap
     * between adjacent cells.
     */
    int inset = 2;

    /**
     * Set by the constructor when the caption contains 元 after its first character.
     */
    boolean wideFont = false;

    /**
     * Uses getWidth, so cellWidth and columns must be final before this runs; setVisible calls it
     * each time autoCenter is set.
     */
    public void centerHorizontally()
    {
        left = (Screen.screenWidth - getWidth()) / 2;
    }

    public void centerVertically()
    {
        top = (Screen.screenHeight - getHeight()) / 2;
    }

    public void setCellBounds(int[] x, int[] y, int[] w, int[] h)
    {
        cellX = x;
        cellY = y;
        cellW = w;
        cellH = h;
    }

    /**
     * Eight pixels are added for the frame; e.g. cellWidth 35 and 3 columns give 113.
     */
    public int getWidth()
    {
        return cellWidth * columns + 8;
    }

    /**
     * Caption lines take 26 pixels each in game state 101 and 16 otherwise, plus a fixed 16; e.g.
     * 2 caption lines, cellHeight 16, 3 rows outside state 101 give 48 + 32 + 16 = 96.
     */
    public int getHeight()
    {
        int h = 0;
        if (captionLines != null)
        {
            if (Game.gameState == 101)
            {
                h = 26 * captionLines.length;
            } else
            {
                h = 16 * captionLines.length;
            }
        }
        return cellHeight * rows + h + 16;
    }

    /**
     * Always sets cellWidth to 35, so callers needing another width assign it afterwards.
     * cellHeight is 26 in state 101, or 23 when the screen is 115 or 116 pixels high, and 16
     * otherwise.
     */
    private void setup(int itemCount, int x, int y, int rows, int columns)
    {
        left = x;
        top = y;
        this.rows = rows;
        this.columns = columns;
        cellWidth = 35;
        if (Game.gameState == 101)
        {
            cellHeight = 26;
            if ((Screen.screenHeight >= 115) && (Screen.screenHeight <= 116))
            {
                cellHeight = 23;
            }
        } else
        {
            cellHeight = 16;
        }
        this.itemCount = itemCount;
        // Ceiling division done by hand: 7 items in 3 columns give 7 / 3 = 2, then 2 * 3 < 7 bumps
        // it to 3.
        totalRows = (this.itemCount / this.columns);
        if (totalRows * this.columns < itemCount)
        {
            totalRows++;
        }
    }

    /**
     * Item count comes from labels, and a null labels array gives zero items. On screens 115 or
     * 116 pixels high the given cellWidth is reduced by 2.
     */
    public ImageGrid(String caption, String[] labels, int x, int y, int rows, int columns, int cellWidth)
    {
        this.labels = labels;
        int itemCount = 0;
        if (this.labels != null)
        {
            itemCount = this.labels.length;
        }
        if ((caption != null)&&(caption.indexOf("元")>0))
            wideFont = true;

        // Must run before cellWidth is overwritten, since setup always resets cellWidth to 35; the
        // caption wrap and the centering in focus() both read getWidth, so they have to come
        // after the final cellWidth is set.
        setup(itemCount, x, y, rows, columns);
        if ((Screen.screenHeight >= 115) && (Screen.screenHeight <= 116))
        {
            this.cellWidth = (cellWidth -2);
        } else
        {
            this.cellWidth = cellWidth;
        }

        if (caption != null)
        {
            captionLines = Game.wrapText(caption, getWidth());
        }
        resetSelection();
        focus();
    }

    /**
     * Unlike the label constructor, this one neither resets the selection nor calls focus, so the
     * grid stays invisible and unselected until the caller does both.
     */
    public ImageGrid(Image[] images, int x, int y, int rows, int columns)
    {
        this.images = images;
        setup(this.images.length, x, y, rows, columns);
    }

    public void resetSelection()
    {
        scrollRow = 0;
        selected = 0;
    }

    /**
     * Event 0 is sent for a confirm key, -1 and -2 when a stopAtEnd grid is left upward or
     * downward.
     */
    protected final void dispatch(int event, int sel)
    {
        App.game.handleMenuAction(this, event, sel);
    }

    public void focus()
    {
        focused = this;
        setVisible(true);
    }

    /**
     * Recenters before changing visibility, so a grid whose width changed is placed again when it
     * is shown.
     */
    public void setVisible(boolean v)
    {
        if (autoCenter)
        {
            centerHorizontally();
        }
        visible = v;
    }

    public boolean isFocused()
    {
        return focused == this;
    }

    /**
     * Values other than 1 to 4 map to white, and paint draws no marker for white, so a 0 entry in
     * cellColors shows nothing.
     */
    public int colorFor(int v)
    {
        switch (v)
        {
            case 1:
                return 0x347F22;
            case 2:
                return 0x0000FF;
            case 3:
                return 0xFFFF00;
            case 4:
                return 0xBE0707;
        }
        return 0xFFFFFF;
    }

    /**
     * Nothing is drawn until setVisible(true) or focus() has run. Each call also advances the
     * pulse counter, so the highlight animates only as often as paint is called.
     */
    public void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        // Wraps past 10000; with pulsing on, animTick % 255 sets both red and green, so the frame
        // cycles through shades of yellow.
        animTick += 70;
        if (animTick > 10000)
        {
            animTick = 0;
        }
        // Vertical space taken by caption lines above the cells; it is always 16 per line plus 2,
        // whatever the game state.
        int capsOffset = captionLines == null ? 0 : captionLines.length * 16 + 2;
        if (bordered)
        {
            int yOffset = rows == 0 || columns == 0 || labels == null ? 6 : 8;
            // In game states 104 and 101 no panel is drawn even when bordered is set.
            if ((Game.gameState != 104) && (Game.gameState != 101))
            {
                App.game.drawPanel(g, left - 1, top - 1, cellWidth * columns + 14, cellHeight * rows + yOffset + capsOffset + 8, false);
            }
        }
        if (captionLines != null)
        {
            int capCount = captionLines.length;
            for (int i = 0; i < capCount; i++)
            {
                // Each line is drawn first in black one pixel lower and then in textColor, giving
                // a drop shadow.
                g.setColor(0);
                g.drawString(captionLines[i], left + 8, top + (i * 16) + 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(textColor);
                g.drawString(captionLines[i], left + 8, top + (i * 16) + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (marquee)
        {
            // Limits drawing to the inner area so cells shifted by marqueeOffset do not paint over
            // the frame; the clip is reset to the whole screen at the end of paint.
            g.setClip(left + 3, top + 3, getWidth() - 6, getHeight() - 6);
        }
        int rowStart = 0;
        for (int y = scrollRow; y < scrollRow + rows; y++)
        {
            for (int x = 0; x < columns; x++)
            {
                int cellLeft = left + (cellWidth * x) + rowStart;
                int cellTop;
                if (Game.gameState == 104)
                {
                    // In state 104 every cell sits at one fixed height below the title image; e.g.
                    // screen height 128 and title height 60 give (128 - 60) / 2 + 240 / 5 = 82.
                    if (Screen.screenHeight <= 128)
                    {
                        cellTop = ((Screen.screenHeight - App.game.titleImageHeight) / 2) + (App.game.titleImageHeight * 4) / 5;
                    } else
                    {
                        cellTop = ((Screen.screenHeight - App.game.titleImageHeight) / 2) + (App.game.titleImageHeight * 5) / 6;
                    }
                } else
                {
                    cellTop = top + (cellHeight * (y - scrollRow)) + rowStart;
                }
                int cellIndex = y * columns + x;
                int markerColor = -1;
                // Cells past the end of images are padding slots on the last row and get no
                // background or image.
                if ((images != null) && (cellIndex < images.length))
                {
                    if (cellColors != null)
                    {
                        markerColor = colorFor(cellColors[cellIndex]);
                    }
                    if (cellX == null)
                    {
                        g.setColor(0x525252);
                        // The background is offset 7 right and 8 down from the cell origin to
                        // clear the frame.
                        g.fillRect(cellLeft + rowStart + 7, (cellTop + capsOffset - marqueeOffset) + 8, cellWidth - inset, cellHeight - inset);
                        if (images[cellIndex] != null)
                        {
                            // Centers the image in the cell; e.g. cellWidth 35 and an image 24
                            // wide give (35 - 24 - 1) / 2 = 5, so the image starts 12 pixels right
                            // of cellLeft.
                            App.game.drawImage(g, images[cellIndex], cellLeft + rowStart + ((cellWidth - images[cellIndex].getWidth() - 1) / 2) + 7, (cellTop + capsOffset - marqueeOffset) + ((cellHeight - images[cellIndex].getHeight() - 1) / 2) + 8);
                            g.setColor(markerColor);
                            // The 3x3 marker is drawn only for a positive, non-white color; with
                            // no cellColors, markerColor stays -1 and no marker is drawn.
                            if ((markerColor > 0) && (markerColor != 0xffffff))
                            {
                                g.fillRect(cellLeft + rowStart + 8 + ((cellWidth - images[cellIndex].getWidth() - 1) / 2), (cellTop + capsOffset - marqueeOffset) + 10 + ((cellHeight - images[cellIndex].getHeight() - 1) / 2), 3, 3);
                            }
                        }
                        if ((selected == cellIndex) && (focused == this))
                        {
                            if (pulsing)
                            {
                                g.setColor(animTick % 255, animTick % 255, 0);
                            } else
                            {
                                g.setColor(0xffff00);
                            }
                            g.drawRoundRect(cellLeft + rowStart + 6, (cellTop + capsOffset - marqueeOffset) + 7, cellWidth -1, cellHeight - 1, 3, 3);
                        }
                    } else
                    {
                        // Uses row y to index the bounds arrays, so each row of custom cells has
                        // one rectangle.
                        if (images[cellIndex] != null)
                        {
                            App.game.drawImage(g, images[cellIndex], cellX[y] + ((cellW[y] - images[cellIndex].getWidth() - 1) / 2)+1, (cellY[y] + ((cellH[y] - images[cellIndex].getHeight()) / 2)+1));
                            g.setColor(markerColor);
                            if ((markerColor > 0) && (markerColor != 0xffffff))
                            {
                                g.fillRect(cellX[y] + ((cellW[y] - images[cellIndex].getWidth() - 1) / 2) + 4, cellY[y] + ((cellH[y] - images[cellIndex].getHeight()) / 2) + 6, 3, 3);
                            }
                        }
                        if ((selected == cellIndex) && (focused == this))
                        {
                            // With pulsing on, two frames are drawn: a larger one in the pulse
                            // color and then the normal one.
                            if (pulsing)
                            {
                                g.setColor(animTick % 255, animTick % 255, 0);
                                g.drawRoundRect(cellX[y] - 1, cellY[y], cellW[y]+2, cellH[y]+2, 3, 3);
                            } else
                            {
                                g.setColor(0xffff00);
                            }
                            g.drawRoundRect(cellX[y], cellY[y] + 1, cellW[y], cellH[y], 3, 3);
                        }
                    }
                }
                if (labels != null)
                {
                    int alignMent = 0;
                    g.setColor(0xffffff);
                    if (centerText == 1 && cellIndex < labels.length)
                    {
                        // Centers the label across the full grid width, minus 5; e.g. cellWidth
                        // 35, 1 column and a label 20 wide give (35 - 20) / 2 - 5 = 2.
                        alignMent = ((cellWidth * columns - Screen.font.stringWidth(labels[cellIndex])) / 2) - 5;
                    }
                    if (cellIndex < labels.length)
                    {

                        // In state 104 only the selected label is drawn, and it is then drawn
                        // again outlined just below.
                        if (Game.gameState == 104)
                        {
                            if (selected == cellIndex)
                            {
                                if ((Screen.screenHeight >= 115) && (Screen.screenHeight <= 116))
                                {
                                    g.drawString(labels[cellIndex], cellLeft + rowStart + alignMent + 8, cellTop + 8, Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    g.drawString(labels[cellIndex], cellLeft + rowStart + alignMent + 8, cellTop + 6, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else
                        {
                            g.drawString(labels[cellIndex], cellLeft + rowStart + alignMent + 8, (cellTop + capsOffset - marqueeOffset) + 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The selected label is drawn a second time, outlined in yellow, over the
                    // plain white text.
                    if (selected == cellIndex)
                    {
                        if (centerText == 1 && cellIndex < labels.length)
                        {
                            alignMent = ((cellWidth * columns - Screen.font.stringWidth(labels[cellIndex])) / 2) - 5;
                        }
                        if (cellIndex < labels.length)
                        {
                            if (Game.gameState == 104)
                            {
                                if ((Screen.screenHeight >= 115) && (Screen.screenHeight <= 116))
                                {
                                    App.game.drawOutlinedString(g, labels[cellIndex], cellLeft + rowStart + alignMent + 8, (cellTop + capsOffset - marqueeOffset) + 7, 0, 0xffff00);
                                } else
                                {
                                    App.game.drawOutlinedString(g, labels[cellIndex], cellLeft + rowStart + alignMent + 8, (cellTop + 5), 0, 0xffff00);
                                }
                            } else
                            {
                                App.game.drawOutlinedString(g, labels[cellIndex], cellLeft + rowStart + alignMent + 8, (cellTop + capsOffset - marqueeOffset) + 9, 0, 0xffff00);
                            }
                        }
                    }
                }
                // The tooltip is drawn 16 pixels above the selected cell, shifted down by any
                // caption height.
                if ((selected == y*columns+x)&&(tooltips!=null))
                {
                    App.game.drawOutlinedString(g, tooltips[y*columns+x], cellLeft, cellTop + capsOffset - 16, 0, 0xffffff);
                }
            }
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Returns -1 for an empty grid or when the selection sits on a padding cell past itemCount;
     * e.g. 7 items in 3 columns allow selected 8, which reports -1.
     */
    public int getSelected()
    {
        if ((itemCount > 0) && (selected < itemCount))
        {
            return selected;
        }
        return -1;
    }

    /**
     * Confirm is sent before the movement keys are checked. With stopAtEnd off, each direction
     * wraps to the opposite end and moves scrollRow to match; with it on, leaving an edge sends -1
     * or -2 to the game instead.
     */
    public void handleKey(int key)
    {
        if (!enabled)
        {
            return;
        }
        if (App.game.isConfirmKey(key) && ((getSelected() >= 0) || (getSelected() < itemCount)))
        {
            dispatch(0, getSelected());
        }
        switch (key)
        {
            // The raw code -4 is treated the same as KEY_NUM6; the other directions pair their raw
            // codes the same way.
            case Canvas.KEY_NUM6:
            case -4:
                if (columns > 1)
                {
                    if (focused == App.game.reviveMenu)
                    {
                        // The limit counts padding cells, so the selection can reach the last slot
                        // of the final row even past itemCount.
                        if (selected < totalRows * columns - 1)
                        {
                            selected++;

                            if (stopAtEnd)
                            {
                                // After the increment, a multiple of columns means the move
                                // crossed into a new row; it is undone and reported as a move
                                // down.
                                if (selected % columns == 0)
                                {
                                    selected--;
                                    dispatch(-2, 0);//down
                                }
                            }
                        } else if (!stopAtEnd)
                        {
                            selected = 0;
                            scrollRow = 0;
                        }
                    } else
                    {
                        if (selected < totalRows * columns - 1)
                        {
                            selected++;
                            if (stopAtEnd)
                            {
                                if (selected % columns == 0)
                                {
                                    selected--;
                                    dispatch(-2, 0);//down
                                }
                            }
                        } else if (!stopAtEnd)
                        {
                            selected = 0;
                            scrollRow = 0;
                        }
                    }
                    
                }
                break;
            case Canvas.KEY_NUM4:
            case -3:
                if (columns > 1)
                {
                    // At index 0 with stopAtEnd set, -1 is sent and the selection does not move.
                    if (selected == 0)
                    {
                        if (stopAtEnd)
                        {
                            dispatch(-1, 0);//up
                        }
                    }
                    if (selected >= 1)
                    {
                        selected--;
                        if (stopAtEnd)
                        {
                            // Stepping back from the first column lands on the previous row's last
                            // column; that move is undone and reported as up.
                            if (selected % columns == columns - 1)
                            {
                                selected++;
                                dispatch(-1, 0);
                            }
                        }
                    } else if (!stopAtEnd)
                    {
                        selected = itemCount - 1;
                        // Scrolls so the last page is shown; e.g. 5 total rows and 3 visible give
                        // scrollRow 2, and fewer rows than the page gives 0.
                        scrollRow = Math.max(0, totalRows - rows);
                    }
                }
                break;
            case Canvas.KEY_NUM2:
            case -1:
                if (totalRows > 1)
                {
                    // Scrolls up only when the selection is in the upper half of the page; e.g.
                    // rows 4, selected 9 in 3 columns and scrollRow 2 give 3 - 2 = 1 <= 2, so
                    // scrollRow becomes 1 and selected becomes 6.
                    if (scrollRow > 0 && ((selected / columns) - scrollRow) <= (rows / 2))
                    {
                        scrollRow--;
                    }
                    if (selected >= columns)
                    {
                        selected -= columns;
                    } else if (!stopAtEnd)
                    {
                        // Wrapping from the top row lands on the first column of the last row.
                        selected = (totalRows - 1) * columns;
                        if (rows > totalRows)
                        {
                            scrollRow = 0;
                        } else
                        {
                            scrollRow = totalRows - rows;
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                if (totalRows > 1)
                {
                    // Scrolls down only when rows remain below the page and the selection is at or
                    // below the middle row.
                    if ((totalRows - scrollRow) > rows)
                    {
                        if (((selected / columns) - scrollRow) >= (rows / 2))
                        {
                            scrollRow++;
                        }
                    }

                    if (focused == App.game.reviveMenu)
                    {
                        if (selected < (totalRows - 1) * columns)
                        {
                            // In the revive menu, the move is also limited by totalRows * columns.
                            if (selected + columns < totalRows * columns)
                            {
                                selected += columns;
                            }
                        } else if (!stopAtEnd)
                        {
                            selected = 0;
                            scrollRow = 0;
                        }
                    } else
                    {
                        if (selected < (totalRows - 1) * columns)
                        {
                            selected += columns;
                        } else if (!stopAtEnd)
                        {
                            selected = 0;
                            scrollRow = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Meant to be called once per frame: the offset grows by 6 until it reaches cellHeight, then
     * the view advances a row; e.g. with cellHeight 16 the steps are 6, 12, 18, then the reset.
     * Once the last page shows, marquee is cleared.
     */
    public void tickMarquee()
    {
        if (marquee && scrollRow < totalRows - rows)
        {
            marqueeOffset += 6;
            if (marqueeOffset >= cellHeight)
            {
                marqueeOffset = 0;
                scrollRow++;
                marqueeReset = 0;
            }
        }
        if (scrollRow >= totalRows - rows)
        {
            marquee = false;
        }
    }

    /**
     * After this, paint skips all image cells, while labels, captions and tooltips are still
     * drawn.
     */
    public void clearImages()
    {
        images = null;
    }
}
