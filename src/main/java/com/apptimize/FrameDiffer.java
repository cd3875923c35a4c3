/*
 * Finds the bounding rectangle of pixels that changed between successive bitmaps. getChangedRegion
 * copies each new frame into one of two byte buffers in turn, so the pair holds the previous and
 * current frames, and findChangedRect compares them byte by byte. When there are no buffers yet,
 * or the bitmap's size or byte count differs, capture reallocates both buffers, stores the frame
 * and the whole bitmap is reported as changed. Buffer positions must be rewound after every copy
 * and scan, because the copy and get() both advance them.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffer {
    private static final String TAG = FrameDiffer.class.getSimpleName();
    // Two frame buffers that are filled alternately
    private ByteBuffer[] buffers;
    /**
     * Index of the buffer the next frame is written into; it starts at 1 because capture always
     * fills buffer 0.
     */
    private int currentIndex;
    private Rect lastBounds;


    public FrameDiffer() {
        buffers = new ByteBuffer[2];
        this.currentIndex = 1;
        this.lastBounds = new Rect();
    }

    private void capture(Bitmap bitmap) {
        // Byte size of one frame, for example 100 rows of 400 row bytes gives 40000.
        int capacity = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(capacity);
        this.buffers[1] = ByteBuffer.allocate(capacity);
        bitmap.copyPixelsToBuffer(this.buffers[0]);
        // Rewound so later get() calls read this frame from its first byte.
        this.buffers[0].rewind();
        this.currentIndex = 1;
        this.lastBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Compares only width and height with the last captured bounds; getChangedRegion checks the
     * byte count separately.
     */
    private boolean sameSize(Bitmap bitmap) {
        boolean sameBounds = false;
        Rect boundsRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int lastWidth = this.lastBounds.width();
        int lastHeight = this.lastBounds.height();
        int newWidth = boundsRect.width();
        int newHeight = boundsRect.height();
        if(newWidth == lastWidth && newHeight == lastHeight) {
            sameBounds = true;
        }
        return sameBounds;
    }

    public Rect getChangedRegion(Bitmap compareWith) {
        int counter = DiffFlags.counter;
        int requiredCapacity = compareWith.getHeight() * compareWith.getRowBytes();
        if(this.buffers[0] != null && requiredCapacity == this.buffers[0].capacity() && this.sameSize(compareWith)) {
            compareWith.copyPixelsToBuffer(this.buffers[this.currentIndex]);
            this.buffers[this.currentIndex].rewind();
            // Flips between 0 and 1, so the next frame overwrites the older of the two buffers.
            this.currentIndex = 1 - this.currentIndex;
            // Bytes per pixel derived from the row stride, for example 400 / 100 = 4.
            int pixelWidth = compareWith.getRowBytes() / compareWith.getWidth();
            Rect diffRect = this.findChangedRect(compareWith.getWidth(), compareWith.getHeight(), compareWith.getRowBytes(), pixelWidth);
            // findChangedRect advanced both positions to the end, so both are reset for the next
            // comparison.
            this.buffers[0].rewind();
            this.buffers[1].rewind();
            if (RuntimeFlags.value != 0) {
                counter++;
                DiffFlags.counter = counter;
            }
            return diffRect;
        } else {
            // First frame or a size change: nothing comparable exists, so the full bitmap bounds
            // are returned.
            this.capture(compareWith);
            return new Rect(0, 0, compareWith.getWidth(), compareWith.getHeight());
        }
    }

    /**
     * For each differing byte, y = offset / rowBytes and x = (offset % rowBytes) / pixelWidth;
     * with rowBytes 400 and pixelWidth 4, offset 1205 gives y = 3 and x = 5 / 4 = 1.
     */
    private Rect findChangedRect(int width, int height, int rowBytes, int pixelWidth) {
        int counter = DiffFlags.counter;
        int left = Integer.MAX_VALUE;
        int right = 0;
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        int offset = 0;
        for(offset = 0; offset < this.buffers[0].capacity(); ++offset) {
            if(this.buffers[0].get() != this.buffers[1].get()) {
                int x = offset % rowBytes / pixelWidth;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = offset / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }

            if(counter != 0) {
                break;
            }
        }

        // Returns null when no byte differed, since left is still MAX_VALUE; otherwise right and
        // bottom become exclusive edges, clamped to width and height.
        return left<=right && top<=bottom?new Rect(left, top, Math.min(width, right + 1), Math.min(height, bottom + 1)):null;
    }
}
