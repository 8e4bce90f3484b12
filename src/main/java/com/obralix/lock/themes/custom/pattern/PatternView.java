/*
 * Draws a square grid of gridSize by gridSize cells and, in practice mode, records the cells a
 * finger passes over. Touched cells go into path and hitCells. Lines are drawn between the centers
 * of the path's cells, plus a live segment to the finger while drawing. On lift, the path is
 * styled for success if it equals demoPath and for error otherwise, then sent to the listener as
 * JSON. Outside practice mode, touches go to the default handler and demoPath is shown in the
 * default style. The cells are only created in onSizeChanged or setTheme, so before layout the
 * cell array is empty.
 */
package com.obralix.lock.themes.custom.pattern;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.data.model.PatternTheme;
import com.obralix.lock.themes.data.provider.ThemeHelper;
import com.obralix.lock.themes.data.prefs.LockSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PatternView extends View {

    /**
     * When true, touches build path; when false, demoPath is displayed. setPracticeMode also
     * changes this and replaces or restyles the paths.
     */
    protected boolean practiceMode = true;
    Context context;
    /**
     * Side length in pixels; onSizeChanged sets it to the view's width. The value 100 only lasts
     * until the first layout.
     */
    protected int size;
    protected int gridSize;
    /**
     * size divided by gridSize, using integer division. It maps touch pixels to grid indexes and
     * sets where cells are placed.
     */
    protected int cellSize;
    protected int hitRadius;
    /**
     * Indexed as [x][y], column first, to match PatternPoint.posX and posY.
     */
    protected PatternIndicatorDrawable[][] cells;
    protected List<PatternPoint> demoPath;
    protected CellStyle style;
    protected PatternPoint touchPoint;
    protected PatternPoint touchCell;
    protected boolean isDrawing;
    protected boolean finished;
    protected CellStyle errorStyle;
    protected CellStyle successStyle;
    protected Paint paint;
    /**
     * Holds grid indexes, not pixels; CellPathIterator turns them into cell centers for drawing.
     */
    protected List<PatternPoint> path;
    /**
     * Mirrors path for quick checks on whether a cell was already hit, so that no cell enters a
     * path twice.
     */
    protected Set<PatternPoint> hitCells;
    protected Handler handler;
    protected Vibrator vibrator;
    protected boolean vibrateEnabled;
    PatternTheme theme;
    private IndicatorListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        size = 100;
        gridSize = 3;
        cells = new PatternIndicatorDrawable[0][0];
        // With an empty demoPath, the resetCells and applyStyle calls made on it do nothing.
        demoPath = Collections.emptyList();
        style = new DefaultStyle();
        touchPoint = new PatternPoint(-1, -1);
        touchCell = new PatternPoint(-1, -1);
        isDrawing = false;
        finished = false;
        errorStyle = new ErrorStyle();
        successStyle = new SuccessStyle();
        handler = new Handler();
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Creates path and hitCells, which the touch and draw code use without null checks.
        setPracticeMode(true);

        theme = (PatternTheme) ThemeHelper.getInstance(context).selectTheme(0, 0);
    }

    /**
     * Marks the cell's drawable with state 1 as well as appending it, so cell state and path stay
     * in step.
     */
    private void addCell(List<PatternPoint> path, PatternPoint cell) {
        cells[cell.posX][cell.posY].setIndicatorState(1);
        path.add(cell);
    }

    /**
     * Example: a width of 300 gives cellSize 100, indicatorSize 75 and hitRadius 37. Cell (j, i)
     * is centered at (100j+50, 100i+50).
     */
    private void initCells() {
        cells = new PatternIndicatorDrawable[gridSize][gridSize];
        cellSize = size / gridSize;
        float indicatorSize = cellSize * 0.75f;
        hitRadius = (int) (indicatorSize / 2);

        // Half a cell, the offset from a cell's corner to its center.
        final int l = cellSize / 2;

        final Resources dr = getThemeResouces();

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // Row-major index into the theme's color arrays, so each array must hold gridSize
                // squared entries. For example, column 2 of row 1 uses index 5.
                int n = i * gridSize + j;
                cells[j][i] = new PatternIndicatorDrawable(context, dr, indicatorSize, new PatternPoint(
                        cellSize * j + l, cellSize * i + l), true, theme.buttonColors[n],
                        theme.activeButtonColors[n]);
            }
        }

        // The drawables were just replaced, so the demo styling has to be applied again.
        if (!practiceMode) {
            applyStyle(demoPath, style);
        }

        initPaint(indicatorSize);
    }

    private Resources getThemeResouces() {
        return context.getResources();
    }

    private void initPaint(float indicatorSize) {
        int color = getThemeResouces().getColor(theme.getColor());
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The line width is 5% of the indicator size; for example, 75 gives 3.75 pixels.
        paint.setStrokeWidth(indicatorSize * 0.05f);
    }

    /**
     * Sets each listed cell back to state 0; the list itself is left unchanged.
     */
    private void resetCells(List<PatternPoint> path) {

        for (PatternPoint cell : path) {
            cells[cell.posX][cell.posY].setIndicatorState(0);
        }
    }

    private void applyStyle(List<PatternPoint> path, CellStyle style) {

        for (int i = 0; i < path.size(); i++) {
            PatternPoint cell = path.get(i);
            PatternIndicatorDrawable indicator = cells[cell.posX][cell.posY];
            // The index and position are passed to the style, but the three styles here return one
            // fixed state for every cell.
            indicator.setIndicatorState(style.styleFor(indicator, i, path.size(), cell.posX, cell.posY, gridSize));
        }
    }

    private void onPathFinished() {
        finished = true;
        CellStyle patternStyle = errorStyle;
        // List equality compares the two lists in order, element by element, so the same cells in
        // a different order count as an error.
        if (path.equals(demoPath)) {
            patternStyle = successStyle;
        }

        applyStyle(path, patternStyle);

        if (listener != null) {
            // The listener gets the whole path as a Gson JSON string of its PatternPoint cells in
            // touch order.
            listener.onText(new Gson().toJson(path));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Practice mode draws what the user touched; otherwise the fixed demo path is drawn.
        List<PatternPoint> path = demoPath;
        if (practiceMode) {
            path = this.path;
        }

        // With pattern visibility off in LockSettings, no lines are drawn, but the cells still
        // are, and they still show their touched state.
        if (LockSettings.getSettings(context).isPatternVisible()) {
            // Yields cell centers in pixels instead of grid indexes, so lines join the middles of
            // the cells.
            Iterator<PatternPoint> it = new CellPathIterator(path.iterator());
            if (it.hasNext()) {
                PatternPoint alpha = it.next();
                while (it.hasNext()) {
                    PatternPoint beta = it.next();
                    canvas.drawLine(alpha.posX - 1, alpha.posY - 1, beta.posX - 1, beta.posY - 1, paint);
                    alpha = beta;
                }

                // While the finger is down, a further segment follows it from the last hit cell.
                if (isDrawing) {
                    canvas.drawLine(alpha.posX - 1, alpha.posY - 1, touchPoint.posX, touchPoint.posY, paint);
                }
            }
        }

        // Cells are drawn after the lines, so they cover the line ends.
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                cells[j][i].draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both sides keeps the view square, with its height following
        // its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cells are rebuilt for every new size, because their centers and hit radius depend on it.
        size = w;
        initCells();

        if (!practiceMode) {
            applyStyle(demoPath, style);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside practice mode no path is recorded.
        if (!practiceMode) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch after a finished attempt wipes the old path first.
                if (finished) {
                    clearPath();
                }
                if (listener != null) {
                    listener.isSpecialActivity();
                }
                isDrawing = true;
                // fall through to ACTION_MOVE
            case MotionEvent.ACTION_MOVE:
                float xRaw = event.getX();
                float yRaw = event.getY();
                touchPoint.posX = (int) xRaw;
                touchPoint.posY = (int) yRaw;

                // Example: a touch at (230, 40) with cellSize 100 gives cell (2, 0). Java integer
                // division rounds toward zero, so small negative values also map to index 0, and
                // the distance check below then rejects them.
                touchCell.posX = (int) (xRaw) / cellSize;
                touchCell.posY = (int) (yRaw) / cellSize;

                // Touches outside the grid move the live line but add no cell.
                if (touchCell.posX >= 0 && touchCell.posX < gridSize && touchCell.posY >= 0 && touchCell.posY < gridSize) {
                    PatternPoint p = cells[touchCell.posX][touchCell.posY].getCenter();
                    // Distance from the finger to the cell center. For (230, 40) against center
                    // (250, 50), it is about 22.4, which is below a hitRadius of 37, so the cell
                    // is hit.
                    double dc = Math.sqrt(Math.pow(xRaw - p.posX, 2) + Math.pow(yRaw - p.posY, 2));

                    // A cell counts only within hitRadius of its center, which keeps diagonal
                    // swipes from catching the corners of nearby cells.
                    if ((int) (dc) < hitRadius && !hitCells.contains(touchCell)) {
                        if (vibrateEnabled) {
                            vibrator.vibrate(35);
                        }

                        // touchCell is overwritten on every move, so a new PatternPoint built from
                        // it is stored instead.
                        addTouchCell(new PatternPoint(touchCell));
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                // Ending the touch finishes the path, whatever its length, even if it is empty.
                onPathFinished();
                break;
            // Other actions skip the invalidate below.
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /**
     * When the finger jumps over a cell in a straight line, that middle cell is added first. For
     * example, going from (0, 0) to (2, 2) adds (1, 1) and then (2, 2). Only jumps of exactly two
     * cells are filled, and a move such as (0, 0) to (2, 1) adds nothing in between.
     */
    private void addTouchCell(PatternPoint touchCell) {
        boolean inBetweenAdded = false;
        PatternPoint inBetweenCell = new PatternPoint(touchCell);

        if (path != null && !path.isEmpty()) {
            PatternPoint lastCell = path.get(path.size() - 1);
            // skipped one cell in the same row
            if (Math.abs(touchCell.posX - lastCell.posX) == 2 && touchCell.posY == lastCell.posY) {
                inBetweenCell.posX = (touchCell.posX + lastCell.posX) / 2;
                inBetweenAdded = true;
            } else if (Math.abs(touchCell.posY - lastCell.posY) == 2 && touchCell.posX == lastCell.posX) {
                // skipped one cell in the same column
                inBetweenCell.posY = (touchCell.posY + lastCell.posY) / 2;
                inBetweenAdded = true;
            } else if (Math.abs(touchCell.posX - lastCell.posX) == 2 && Math.abs(touchCell.posY - lastCell.posY) == 2) {
                // skipped one cell on a diagonal
                inBetweenCell.posX = (touchCell.posX + lastCell.posX) / 2;
                inBetweenCell.posY = (touchCell.posY + lastCell.posY) / 2;
                inBetweenAdded = true;
            }
        }

        // A middle cell that is already on the path is not added again.
        if (inBetweenAdded && !hitCells.contains(inBetweenCell)) {
            addCell(path, inBetweenCell);
            hitCells.add(inBetweenCell);
        }

        // The touched cell is always added; the caller has already checked that it is not in
        // hitCells.
        addCell(path, touchCell);
        hitCells.add(touchCell);
    }

    /**
     * Resets the cell states before clearing the list, because resetCells needs the listed cells.
     */
    public void clearPath() {
        resetCells(path);
        path.clear();
        hitCells.clear();
        finished = false;
    }

    /**
     * Switching to practice mode starts with new empty path and hitCells and clears the demo
     * styling. Switching away resets the touched cells and shows the demo path.
     */
    public void setPracticeMode(boolean mode) {
        finished = false;
        practiceMode = mode;
        if (mode) {
            path = new ArrayList<>();
            hitCells = new HashSet<>();

            resetCells(demoPath);
        } else {
            resetCells(path);
            applyStyle(demoPath, style);
        }
    }

    public void reset() {
        clearPath();
        invalidate();
    }

    public void setTheme(PatternTheme theme) {
        // A theme with the same id as the current one changes nothing. Otherwise the cells are
        // rebuilt with the new colors at the current size.
        if (theme.getId() != this.theme.getId()) {
            this.theme = theme;
            initCells();

            invalidate();
        }
    }

    public void setOnPasswordListener(IndicatorListener callback) {
        this.listener = callback;
    }

    /**
     * Maps one path cell to the state given to its drawable. The call receives its place in the
     * path and its grid position.
     */
    public interface CellStyle {
        int styleFor(PatternIndicatorDrawable cellDrawable, int index, int pathSize, int x, int y, int gridSize);
    }

    /**
     * Used for a path equal to demoPath; ErrorStyle is used for any other path, and DefaultStyle
     * for showing the demo.
     */
    public static class SuccessStyle implements CellStyle {

        @Override
        public int styleFor(PatternIndicatorDrawable cellDrawable, int index, int pathSize, int x, int y,
                            int gridSize) {
            return 3;
        }
    }

    public static class ErrorStyle implements CellStyle {

        @Override
        public int styleFor(PatternIndicatorDrawable cellDrawable, int index, int pathSize, int x, int y, int gridSize) {
            return 4;
        }
    }

    public static class DefaultStyle implements CellStyle {

        @Override
        public int styleFor(PatternIndicatorDrawable cellDrawable, int index, int pathSize, int x, int y, int gridSize) {
            return 1;
        }
    }

    /**
     * Wraps an iterator over grid indexes and returns, for each cell, its drawable's center in
     * pixels. The path list itself is never changed.
     */
    private class CellPathIterator implements Iterator {

        private Iterator<PatternPoint> pathIterator;

        public CellPathIterator(Iterator<PatternPoint> pathIterator) {
            this.pathIterator = pathIterator;
        }

        @Override
        public boolean hasNext() {
            return this.pathIterator.hasNext();
        }

        @Override
        public Object next() {
            return nextCell();
        }

        /**
         * Looks up the drawable in cells, so it depends on the current grid and only works after
         * the cells have been built.
         */
        public PatternPoint nextCell() {
            PatternPoint cell = this.pathIterator.next();

            return PatternView.this.cells[cell.posX][cell.posY].getCenter();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
