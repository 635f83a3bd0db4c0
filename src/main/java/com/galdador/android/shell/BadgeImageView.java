/*
 * Paints a number bubble over an ImageView, along the top edge and flush with the right edge. The
 * bubble is a private TextView that is not added to any layout, so setBadgeCount measures and lays
 * it out by hand, and onDraw draws it straight onto the image's canvas after shifting by the
 * stored offset. The offset comes from getWidth(), so setBadgeCount needs the view to have been
 * laid out; repaintBadgeCount reruns it with the stored count.
 */
package com.galdador.android.shell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.shell.utils.L;

public class BadgeImageView extends ImageView
{
    private final static String TAG = "BadgeImageView";

    /**
     * Created once in init and reused for every count; it is only ever drawn by onDraw.
     */
    private TextView mBadge;
    /**
     * View width minus badge width, so the badge's right edge meets the view's right edge.
     */
    private int bubbleOffsetX = 0;
    /**
     * Badge height in pixels, and also the fixed width for counts below 10.
     */
    private int mBadgeSize;
    /**
     * Extra pixels on each side of the text for counts of 10 and above.
     */
    private int mBadgePadding;
    /**
     * Zero hides the badge in onDraw; values above 99 are kept as given.
     */
    private int mCount;

    public BadgeImageView(Context context)
    {
        super(context);
        init();
    }

    public BadgeImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BadgeImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sizes are 19dp and 4dp converted to pixels and truncated by the int cast: at density 2.0
     * that is 38 px and 8 px.
     */
    private void init()
    {
        if (mBadge == null)
        {
            mBadge = new TextView(getContext());
        }

        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        mBadge.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        mBadge.setBackgroundResource(R.drawable.bg_badge);

        mBadge.setLayoutParams(lParams);

        mBadgeSize = (int) (19.0f * getContext().getResources()
            .getDisplayMetrics().density);
        mBadgePadding = (int) (4.0f * getContext().getResources()
            .getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        if (mCount == 0)
            return;

        if (mBadge == null)
            return;

        // save and restore keep the translation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.translate(bubbleOffsetX, 0);
        mBadge.draw(canvas);
        canvas.translate(bubbleOffsetX, 0);
        canvas.restore();

    }

    /**
     * Width is fixed at mBadgeSize for one digit, otherwise text width plus two paddings; e.g.
     * text 20 px with padding 8 gives 36 px and 8 px padding per side, while text 10 px in a 38 px
     * badge gets 14 px per side.
     */
    public void setBadgeCount(int count)
    {
        mCount = count;
        String num;
        if (mCount > 99)
            num = "99";
        else
            num = Integer.toString(mCount);

        mBadge.setBackgroundResource((mCount > 99) ? R.drawable.bg_badge_plus
            : R.drawable.bg_badge);

        // Measured with the badge's own paint, so it uses the 13dip size set in init.
        float numWidth = mBadge.getPaint().measureText(num);

        int badgeWidth;
        if (mCount > 9)
            badgeWidth = (int) (numWidth + mBadgePadding * 2);
        else
            badgeWidth = mBadgeSize;

        // RECALC OFFSET
        mBadge.setPadding((int) (badgeWidth - numWidth) / 2, 0,
            (int) (badgeWidth - numWidth) / 2, 0);

        mBadge.setText(num);

        mBadge.measure(badgeWidth, mBadgeSize);
        // The bounds start at the origin, so onDraw's translate alone decides where the badge
        // appears.
        mBadge.layout(0, 0, badgeWidth, mBadgeSize);

        // Before layout getWidth() is 0 and the offset goes negative; calling repaintBadgeCount
        // later recomputes it.
        bubbleOffsetX = getWidth() - badgeWidth;

        postInvalidate();
    }

    public void repaintBadgeCount()
    {
        setBadgeCount(mCount);
    }

    /**
     * Returns the stored count rather than the displayed text, so 150 is returned as 150.
     */
    public int getBadgeCount()
    {
        L.t(TAG, "unread badge count %d", mCount);
        return mCount;
    }

}
