/*
 * Draws a sequence of styled text runs as one paragraph that wraps word by word, each run keeping
 * its own typeface, colour and optional offset stroke. Runs are added through addText, which
 * splits each into words and measures them, and calls to it or clear trigger a new measure and
 * draw. onMeasure lays every word out greedily into lines, storing per-line width, height and
 * largest stroke, and shrinks all runs by 5% per pass until the line count is within maxLines.
 * onDraw then walks the same words with the same break test, placing each line with
 * calculateXOffset and calculateYOffset, so drawing depends on the line lists filled by the latest
 * measure.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.Utilities;

import java.util.ArrayList;

public class MultiTextView extends View {

    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    /**
     * One metrics buffer reused for every run; each pass refills it from the current run's
     * foreground paint before reading top and bottom, so values never carry over between runs.
     */
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * Runs in insertion order; words of different runs flow onto shared lines, so one line may mix
     * several styles.
     */
    private ArrayList<Text> texts = new ArrayList<Text>();

    private int gravity = Gravity.LEFT;
    /**
     * A text that still needs more lines than this after layout is shrunk and laid out again, not
     * truncated.
     */
    private int maxLines = Integer.MAX_VALUE;

    /**
     * These three lists run in parallel, one entry per laid-out line: index i holds line i's
     * largest stroke, its width without trailing gap, and its height. onMeasure rebuilds them and
     * onDraw and both offset helpers read them.
     */
    private ArrayList<Integer> lineMaximumStrokes = new ArrayList<Integer>();
    private ArrayList<Integer> lineWidths = new ArrayList<Integer>();
    private ArrayList<Integer> lineHeights = new ArrayList<Integer>();

    /**
     * The fields from here down are scratch state for the line-filling loop in onMeasure; they are
     * reset at the start of every pass.
     */
    private int availableWidth;
    private int lineWidth;
    private int lineHeight;
    private int totalLineHeight;

    private int lineMaxStroke;

    private int spaceWidth;
    /**
     * The gap appended after the most recently placed word, subtracted when a line is closed so
     * recorded widths never include a trailing gap.
     */
    private int lastSpaceWidth;

    /*************************************************************************************************************************
     * CONSTRUCTOR
     *************************************************************************************************************************/

    public MultiTextView(Context context) {
        super(context);
    }

    /*************************************************************************************************************************
     * MEASURE
     *************************************************************************************************************************/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Natural width is everything on one line: each word plus one gap of its own run, then one
        // gap removed below. Example: two runs, words 40 and 30 with gap 5, and word 20 with gap
        // 4: 45+35+24, minus 4, gives 100 plus padding.
        int width = getPaddingLeft() + getPaddingRight();
        for(Text text : texts){
            spaceWidth = text.spaceWidth;
            width += text.spaceWidth * text.words.length;
            for(int wordWidth : text.wordWidths) {
                width += wordWidth;
            }
        }
        // Drops the gap counted after the final word, using the gap width of the last run seen in
        // the loop above.
        width -= spaceWidth;

        // Under UNSPECIFIED neither case matches and the natural single-line width is kept.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                width = Math.min(width, parentWidth);
                break;
            case MeasureSpec.EXACTLY:
                width = parentWidth;
                break;
        }

        availableWidth = width - getPaddingLeft() - getPaddingRight();
        // Lay the words out in lines, shrinking all texts until they fit in maxLines
        while(true) {
            lineMaximumStrokes.clear();
            lineWidths.clear();
            lineHeights.clear();
            lineMaxStroke = 0;
            lineWidth = 0;
            lineHeight = 0;
            spaceWidth = 0;
            lastSpaceWidth = 0;

            for (Text text : texts) {
                text.foreground.getFontMetrics(fontMetrics);
                spaceWidth = text.spaceWidth;
                for (int wordWidth : text.wordWidths) {
                    // lineWidth already includes the gap after the previous word, so this tests
                    // the gap plus the new word. Example: available 100, words 40 and 50 with gap
                    // 5: 0+40 fits (lineWidth 45), 45+50=95 fits (lineWidth 100), and the line is
                    // stored as 95.
                    if (lineWidth + wordWidth <= availableWidth) {
                        // The running maximum feeds the height below, so a single heavily stroked
                        // word makes the whole line taller.
                        lineMaxStroke = Math.max(lineMaxStroke, (int)text.strokeSize);
                        lineWidth += wordWidth + (lastSpaceWidth = spaceWidth);
                        // Line height is the tallest font extent on the line (bottom minus the
                        // negative top) plus the largest stroke.
                        lineHeight = Math.max(lineHeight, lineMaxStroke + (int) (-fontMetrics.top + fontMetrics.bottom));
                    }
                    else {
                        // The word does not fit: the current line is recorded and the word starts
                        // a new one with its own run's stroke and font height.
                        lineMaximumStrokes.add(lineMaxStroke);
                        lineWidths.add(lineWidth - lastSpaceWidth);
                        lineHeights.add(lineHeight);
                        lineMaxStroke = (int)text.strokeSize;
                        lineWidth = wordWidth + (lastSpaceWidth = spaceWidth);
                        lineHeight = lineMaxStroke + (int) (-fontMetrics.top + fontMetrics.bottom);
                    }
                }
            }

            // The last line is never closed inside the loop, so it is recorded here.
            lineMaximumStrokes.add(lineMaxStroke);
            lineWidths.add(lineWidth - lastSpaceWidth);
            lineHeights.add(lineHeight);

            // Example with maxLines 2: a layout of 3 lines shrinks every run to 95% and repeats;
            // after k passes sizes are 0.95 to the power k of the original.
            if(lineWidths.size() <= maxLines){
                break;
            }

            // Every run shrinks together, keeping their relative sizes.
            for(Text text : texts){
                text.shrink();
            }
        }

        totalLineHeight = 0;
        for(Integer height : lineHeights){
            totalLineHeight += height;
        }

        // Height is the sum of all line heights plus vertical padding, then clamped by the mode
        // the same way as width.
        int height = totalLineHeight + getPaddingTop() + getPaddingBottom();
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                height = Math.min(height, parentHeight);
                break;
            case MeasureSpec.EXACTLY:
                height = parentHeight;
                break;
        }

        setMeasuredDimension(width, height);
    }

    /*************************************************************************************************************************
     * DRAW
     *************************************************************************************************************************/

    @Override
    protected void onDraw(Canvas canvas) {
        // The background drawable is drawn onto the canvas here before any text.
        if(getBackground() != null){
            getBackground().draw(canvas);
        }

        int line = 0;
        int lineWidth = 0;
        // Start positions come from the line lists, so onMeasure must have run since the texts
        // last changed.
        int x = calculateXOffset(line);
        int y = calculateYOffset(line);

        for(Text text : texts){
            text.foreground.getFontMetrics(fontMetrics);
            spaceWidth = text.spaceWidth;
            for(int index = 0; index < text.words.length; ++index){
                String word = text.words[index];
                int wordWidth = text.wordWidths[index];
                // Mirrors the break test of onMeasure: the stored width excludes the trailing gap,
                // so with widths 40 and 50 and gap 5 (stored 95), 45+50=95 stays on the line and
                // any further word moves down. The size check keeps the index inside the stored
                // lines.
                if(lineWidth + wordWidth > lineWidths.get(line) && lineWidths.size() > line + 1){
                    ++line;
                    lineWidth = 0;
                    x = calculateXOffset(line);
                    y = calculateYOffset(line);
                }
                lineWidth += wordWidth + spaceWidth;
                if(text.background != null) {
                    // The stroke copy is drawn first, shifted by the stroke offsets, so the fill
                    // below lands on top of it. Paints are centre-aligned, hence x plus half the
                    // word width.
                    canvas.drawText(word, x + wordWidth / 2 + text.strokeXOffset, y - fontMetrics.bottom + text.strokeYOffset, text.background);
                }
                // y is the bottom of the line's box; subtracting the font's bottom extent gives
                // the baseline.
                canvas.drawText(word, x + wordWidth / 2, y - fontMetrics.bottom, text.foreground);
                x += wordWidth + spaceWidth;
            }
        }
    }

    /*************************************************************************************************************************
     * PUBLIC METHODS
     *************************************************************************************************************************/

    public void setGravity(int gravity){
        // The same value drives both axes, and each helper compares it to single constants: CENTER
        // centres both ways, LEFT or RIGHT leave vertical placement at top, BOTTOM leaves
        // horizontal at left, and combined flags use both defaults. Only draws that run after the
        // change use it.
        this.gravity = gravity;
    }

    /**
     * Only measure passes that run after the change use it, and it decides how far onMeasure
     * shrinks the runs.
     */
    public void setMaxLines(int maxLines){
        this.maxLines = maxLines;
    }

    /*************************************************************************************************************************
     * PRIVATE METHODS
     *************************************************************************************************************************/

    private int calculateXOffset(int line){
        int width = lineWidths.get(line);
        switch(gravity){
            case Gravity.LEFT:
            default:
                return getPaddingLeft();

            case Gravity.CENTER:
                // Centring uses the full view width, so left and right padding are not taken into
                // account here.
                return (getWidth() - width) / 2;

            case Gravity.RIGHT:
                return getWidth() - getPaddingRight() - width;

        }
    }

    private int calculateYOffset(int line){
        int offset = 0;
        for(int index = 0; index <= line; ++index){
            offset += lineHeights.get(index);
        }
        // Always half the first line's stroke, whichever line is being placed.
        offset -= lineMaximumStrokes.get(0) / 2;
        switch(gravity){
            case Gravity.TOP:
            default:
                return getPaddingTop() + offset;

            case Gravity.CENTER:
                // Centring splits the free space left after padding and all lines evenly above and
                // below the block.
                return getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - totalLineHeight) / 2 + offset;

            case Gravity.BOTTOM:
                return getMeasuredHeight() - getPaddingBottom() - totalLineHeight + offset;
        }
    }

    /*************************************************************************************************************************
     * UTILITY
     *************************************************************************************************************************/

    public void addText(String text, TextStyle textStyle){
        // Empty strings are skipped, so a run of zero words is never stored.
        if(!text.isEmpty()) {

            // Style sizes are scaled to device units and cut to whole pixels before the run is
            // built.
            texts.add(new Text(
                    text,
                    textStyle.getTypeface(),
                    (int) textStyle.getTextSize(scaler),
                    textStyle.getTextColor(),
                    textStyle.getStrokeColor(),
                    (int) textStyle.getStrokeSize(scaler),
                    (int) textStyle.getStrokeXOffset(scaler),
                    (int) textStyle.getStrokeYOffset(scaler))
            );
            // A new run changes word widths and line breaks, so both a new measure and a redraw
            // are needed.
            requestLayout();
            invalidate();
        }
    }

    public void clear(){
        texts.clear();
        requestLayout();
        invalidate();
    }

    /*************************************************************************************************************************
     * INNER CLASSES
     *************************************************************************************************************************/

    private class Text {

        /**
         * Factor applied per shrink pass; values compound because the fields are floats kept
         * between passes.
         */
        private static final float SHRINK_MULTIPLIER = 0.95f;

        private String[] words;
        private int[] wordWidths;
        private float textSize;
        private float strokeSize;
        private float strokeXOffset;
        private float strokeYOffset;
        private Paint foreground;
        private Paint background;
        private int spaceWidth;

        /**
         * Sizes arrive as ints but are kept as floats so repeated shrinking does not round down to
         * zero after each step.
         */
        public Text(String text, Typeface typeface, int textSize, int textColor, int strokeColor, int strokeSize, int strokeXOffset, int strokeYOffset){

            this.textSize = textSize;
            this.strokeSize = strokeSize;
            this.strokeXOffset = strokeXOffset;
            this.strokeYOffset = strokeYOffset;

            foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
            foreground.setTextAlign(Paint.Align.CENTER);
            foreground.setTypeface(typeface);
            foreground.setColor(textColor);

            // A stroke paint exists only for a non-zero stroke size; every user checks it for
            // null.
            if(strokeSize != 0) {
                background = new Paint(Paint.ANTI_ALIAS_FLAG);
                background.setTextAlign(Paint.Align.CENTER);
                background.setStyle(Paint.Style.STROKE);
                background.setTypeface(typeface);
                background.setColor(strokeColor);
            }

            // Words are split on single spaces; each word is measured and drawn separately with
            // the run's gap between them.
            words = text.split(" ");
            wordWidths = new int[words.length];

            update();
        }

        private void shrink(){
            // Stroke size and offsets shrink with the text so the outline keeps its proportions;
            // update then remeasures at the new size.
            textSize *= SHRINK_MULTIPLIER;
            strokeSize *= SHRINK_MULTIPLIER;
            strokeXOffset *= SHRINK_MULTIPLIER;
            strokeYOffset *= SHRINK_MULTIPLIER;
            update();
        }

        private void update(){
            foreground.setTextSize(textSize);
            if(background != null) {
                background.setTextSize(textSize);
                background.setStrokeWidth(strokeSize);
            }
            // A stroke extends each word on both sides, so words gain twice the stroke and the gap
            // loses one stroke. Example: space 10 and stroke 2 give gap 8, and a word measuring 20
            // gives 24.
            spaceWidth = (int) (foreground.measureText(" ") - strokeSize);
            for(int index = 0; index < words.length; ++index){
                wordWidths[index] = (int)(foreground.measureText(words[index]) + strokeSize * 2);
            }
        }
    }
}
