// Stand-in for the outside gesture-lock library's view: a 3x3 pattern input drawn with Canvas.
package com.gesture.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    public static class Cell {
        private final int row;
        private final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Cell[][] cells = new Cell[3][3];
    private boolean[][] selected = new boolean[3][3];
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float fingerX;
    private float fingerY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                cells[r][c] = new Cell(r, c);
            }
        }
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        selected = new boolean[3][3];
        inProgress = false;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (addCellAt(fingerX, fingerY)) {
                    inProgress = true;
                    if (listener != null) {
                        listener.onPatternStart();
                    }
                    notifyCellAdded();
                } else if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int h = 0; h <= event.getHistorySize(); h++) {
                    float x = h < event.getHistorySize() ? event.getHistoricalX(h) : fingerX;
                    float y = h < event.getHistorySize() ? event.getHistoricalY(h) : fingerY;
                    if (addCellAt(x, y)) {
                        if (!inProgress) {
                            inProgress = true;
                            if (listener != null) {
                                listener.onPatternStart();
                            }
                        }
                        notifyCellAdded();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void notifyCellAdded() {
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    /** Adds the cell under (x, y) when the point is near its centre and the cell is not yet used. */
    private boolean addCellAt(float x, float y) {
        float w = getWidth() / 3f;
        float h = getHeight() / 3f;
        if (w <= 0 || h <= 0) {
            return false;
        }
        int c = (int) (x / w);
        int r = (int) (y / h);
        if (r < 0 || r > 2 || c < 0 || c > 2 || selected[r][c]) {
            return false;
        }
        float dx = x - (c + 0.5f) * w;
        float dy = y - (r + 0.5f) * h;
        float radius = Math.min(w, h) * 0.35f;
        if (dx * dx + dy * dy > radius * radius) {
            return false;
        }
        // A stroke that jumps straight between two cells in line, such as from one corner to the
        // opposite one, adds only the cells it passes near. Android's own LockPatternView also
        // adds the skipped cell midway between the last cell and the new one when that cell is not
        // yet in the pattern.
        selected[r][c] = true;
        pattern.add(cells[r][c]);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f;
        float h = getHeight() / 3f;
        float radius = Math.min(w, h) * 0.3f;
        paint.setStrokeWidth(radius / 6);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                paint.setStyle(selected[r][c] ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(selected[r][c] ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.LTGRAY);
                canvas.drawCircle((c + 0.5f) * w, (r + 0.5f) * h, radius, paint);
            }
        }
        paint.setColor(Color.rgb(0x3d, 0x8b, 0xe8));
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, (b.column + 0.5f) * w, (b.row + 0.5f) * h, paint);
        }
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine((last.column + 0.5f) * w, (last.row + 0.5f) * h, fingerX, fingerY, paint);
        }
    }
}
