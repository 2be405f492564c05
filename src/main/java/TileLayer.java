import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells drawn from one tile sheet, with drawing limited by the current clip and by
 * mapRight/mapBottom.
 */
public class TileLayer
{

    int offsetX;
    int offsetY;
    int tileWidth;
    int tileHeight;
    int sheetColumns;
    int sheetRows;

    int mapPixelHeight;
    int mapPixelWidth;

    boolean visible = true;
    public Image sheet;
    Graphics graphics;
    int cellWidthHint;
    int cellHeightHint;
    int pendingCount;
    int pendingIndex;
    int scaleX;
    int scaleY;
    int tileCount;
    int tileCapacity;
    int rowCount;
    int lastRow;
    int columns;
    int rows;
    byte[] tileIndices;
    int mapRight;
    int mapBottom;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;

    /**
     * Constructs a TileLayer of columns x rows cells whose tiles are cut from
     * the specified image.
     *
     * @param columns
     * number of columns in the grid
     * @param rows
     * number of rows in the grid
     * @param tileW
     * the width of the tiles to use
     * @param tileH
     * the height of the tiles to use
     * @param initialCells
     * the tile of each cell, 1-based (0 leaves the cell empty), or null
     * for an empty grid.
     * @param mapRight
     * the right bound beyond which no tile is drawn.
     * @param mapBottom
     * the bottom bound beyond which no tile is drawn.
     */
    public TileLayer(
            int columns,
            int rows,
            Image image,
            int tileW,
            int tileH,
            byte[] initialCells, int mapRight, int mapBottom)
    {

        sheet = image;
        tileWidth = tileW;
        tileHeight = tileH;

        // the number of tiles in each direction for this tileset
        sheetColumns = image.getWidth() / tileW;
        sheetRows = image.getHeight() / tileH;

        this.columns = columns;
        this.rows = rows;

        if (initialCells == null)
        {
            // Zero-filled, so every cell starts empty.
            initialCells = new byte[rows * this.columns];
        }
        tileIndices = initialCells;

        this.mapRight = mapRight;
        this.mapBottom = mapBottom;
        mapPixelHeight = tileH * rows;
        mapPixelWidth = tileW * columns;

    }

    public void setVisible(boolean flag)
    {
        visible = flag;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public int getMapWidth()
    {
        return tileWidth * columns;
    }

    public int getMapHeight()
    {
        return tileHeight * rows;
    }

    public void draw(Graphics g)
    {
        drawMap(g, 0, 0);
    }

    /**
     * Draws numCols x numRows cells, starting at cell (leftCell, topCell), with the upper-left
     * corner of the map grid at the absolute position (mapX, mapY).
     */
    void drawTiles(Graphics g,
            int mapX, int mapY,
            int leftCell, int topCell,
            int numCols, int numRows)
    {

        int cellIndex = topCell * columns + leftCell;

        // the x-coordinate of the left edge, needed for starting each row
        int left = mapX;
        // Each drawn tile gets its own clip, so only that cell of the sheet shows; drawMap
        // restores the outer clip afterward.
        for (int r = 0; r < numRows; ++r)
        {
            int x = left;
            for (int c = 0; c < numCols; ++c)
            {
                // Draw the cell with the index specified for this grid position.
                int index = (tileIndices[cellIndex] & 255) - 1;
                // Stored values are 1-based and read as unsigned, so 0 means empty and at most 255
                // tiles are addressable.
                if (index != -1)
                {
                    // draw from the clipped position (max of the specified x and this
                    // layer's calculated canvas area) to the x and y plus the cell
                    // width/height, or the clip height/width, whichever is smaller
                    // (in other words, don't go outside the boundaries of the canvas).
                    g.setClip(
                            Math.max(clipLeft, Math.min(clipRight, x)),
                            Math.max(clipTop, Math.min(clipBottom, mapY)),
                            Math.max(clipLeft, Math.min(clipRight, x + tileWidth)) - Math.max(clipLeft, Math.min(clipRight, x)),
                            Math.max(clipTop, Math.min(clipBottom, mapY + tileHeight)) - Math.max(clipTop, Math.min(clipBottom, mapY)));
                    // Example: with sheetColumns 4, index 6 is sheet row 1, column 2, so the sheet
                    // is shifted left 2 tiles and up 1.
                    int row = index / sheetColumns;
                    g.drawImage(
                            sheet,
                            x - (index - row * sheetColumns) * tileWidth,
                            mapY - row * tileHeight, Graphics.TOP | Graphics.LEFT);
                }

                // prepare to render the next cell
                x += tileWidth;
                // cycle to the next cell
                ++cellIndex;
            }

            // Move rendering position to the first cell on the next row
            cellIndex += columns - numCols;

            // mapY is the parameter itself and is advanced one row per pass.
            mapY += tileHeight;
        }
    }

    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Renders the layer with its upper-left corner at the specified
     * coordinates shifted by the layer offset, drawing only the cells that
     * fall inside the current clip and the map bounds.
     *
     * @param graphics
     * The Graphics object to be used for rendering the layer.
     * @param leftX the absolute position of the left edge of the grid
     * @param topY the absolute position of the upper edge of the grid
     */
    public void drawMap(Graphics graphics, int leftX, int topY)
    {
        try
        {
            int x1 = mapRight;
            int y1 = mapBottom;

            leftX = leftX + offsetX;
            topY = topY + offsetY;
            // the leftmost left-hand edge of a visible tile in the grid, as a
            // cell column number *
            int startCol = Math.max(0, -leftX / tileWidth);
            // the highest upper edge of a visible tile in the grid, as a cell
            // row number *
            int startRow = Math.max(0, -topY / tileHeight);
            // the first (leftmost) visible column
            int startX = startCol;
            // the x position of the leftmost visible column's left edge
            // relative to the viewport
            if (leftX < 0)
            {
                // Keeps only the partial-tile offset: leftX -37 with tileWidth 16 becomes -5,
                // matching startCol 2.
                leftX %= tileWidth;
            }
            if (topY < 0)
            {
                topY %= tileHeight;
            }

            // save the current clip
            clipLeft = graphics.getClipX();
            clipTop = graphics.getClipY();
            clipRight = clipLeft + graphics.getClipWidth();
            clipBottom = clipTop + graphics.getClipHeight();

            // If the left edge of the layer is farther left, skip over the
            // excess cells.
            int excessCells = (clipLeft - leftX) / tileWidth;
            if (excessCells > 0)
            {
                leftX += excessCells * tileWidth;
                startCol += excessCells;
            }
            // If the top edge of the layer is farther up than the clip, skip
            // over the excess cells.
            excessCells = (clipTop - topY) / tileHeight;
            if (excessCells > 0)
            {
                topY += excessCells * tileHeight;
                startRow += excessCells;
            }
            // Number of columns and rows to draw, limited by the grid size
            // and by the clip and map bounds.
            int leftCols = Math.min(columns - startCol,
                    (Math.min(clipRight, mapRight) - leftX + tileWidth - 1) / tileWidth);
            int topRows = Math.min(rows - startRow,
                    (Math.min(clipBottom, mapBottom) - topY + tileHeight - 1) / tileHeight);

            drawTiles(graphics, leftX, topY, startCol, startRow, leftCols, topRows);
            // Restore the original clip
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
        catch (Exception ex)
        {

            ex.printStackTrace();
        }

    }

	public int getHeight() {
		return getMapHeight();
	}

	public int getWidth() {
		return getMapWidth();
	}
}
