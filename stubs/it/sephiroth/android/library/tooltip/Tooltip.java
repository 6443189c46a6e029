/*
 * Stand-in for the Tooltip library, which no registry here serves. Written from the calls that
 * ArrayFragment makes: the text shows in a popup below its anchor after the show delay; once the
 * activate delay has passed a touch inside or outside closes it as the close policy says, and it
 * closes by itself after the policy's duration; a tooltip whose id is still showing is not shown
 * again (the anchor holds that mark, under the id as its tag key). Arrow, overlay and floating
 * animation are accepted and not drawn.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() { }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity { BOTTOM }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        private boolean mInside;
        private boolean mOutside;

        /**
         * The consume flag is ignored in this stub, and every touch on the popup is taken by the
         * interceptor in createPopup. In the library, consume decides whether the closing touch is
         * also passed on.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            mInside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            mOutside = close;
            return this;
        }
    }

    public static final class Builder {
        private final int mId;
        private View mAnchor;
        private ClosePolicy mClosePolicy = new ClosePolicy();
        private long mDuration;
        private long mActivateDelay;
        private long mShowDelay;
        private CharSequence mText;
        private int mMaxWidth = Integer.MAX_VALUE;
        private Typeface mTypeface = Typeface.DEFAULT;

        public Builder(int id) {
            mId = id;
        }

        /**
         * The gravity is ignored in this stub, which always drops the popup below the anchor. The
         * library places the tooltip on the side the gravity names.
         */
        public Builder anchor(View view, Gravity gravity) {
            mAnchor = view;
            return this;
        }

        /** A duration of 0 leaves the tooltip up until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long duration) {
            mClosePolicy = policy;
            mDuration = duration;
            return this;
        }

        public Builder activateDelay(long milliseconds) {
            mActivateDelay = milliseconds;
            return this;
        }

        public Builder showDelay(long milliseconds) {
            mShowDelay = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder maxWidth(int pixels) {
            mMaxWidth = pixels;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder typeface(Typeface typeface) {
            mTypeface = typeface;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder mBuilder;
        private final Context mContext;
        private PopupWindow mPopup;
        private long mActiveFrom;

        private TooltipView(Context context, Builder builder) {
            mContext = context;
            mBuilder = builder;
        }

        /** Built only once show() has found no tooltip of this id showing. */
        private void createPopup() {
            TextView textView = new TextView(mContext);
            textView.setText(mBuilder.mText);
            textView.setTypeface(mBuilder.mTypeface);
            textView.setMaxWidth(mBuilder.mMaxWidth);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.DKGRAY);
            textView.setPadding(16, 8, 16, 8);
            mPopup = new PopupWindow(textView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.setOutsideTouchable(true);
            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                    if (SystemClock.uptimeMillis() >= mActiveFrom
                            && (outside ? mBuilder.mClosePolicy.mOutside : mBuilder.mClosePolicy.mInside))
                        mPopup.dismiss();
                    return true;
                }
            });
            mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBuilder.mAnchor.setTag(mBuilder.mId, null);
                }
            });
        }

        public void show() {
            if (mBuilder.mAnchor.getTag(mBuilder.mId) != null)
                return;
            mBuilder.mAnchor.setTag(mBuilder.mId, this);
            createPopup();
            mBuilder.mAnchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBuilder.mAnchor.getWindowToken() == null) {
                        mBuilder.mAnchor.setTag(mBuilder.mId, null);
                        return;
                    }
                    mActiveFrom = SystemClock.uptimeMillis() + mBuilder.mActivateDelay;
                    mPopup.showAsDropDown(mBuilder.mAnchor);
                    if (mBuilder.mDuration > 0)
                        mBuilder.mAnchor.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPopup.dismiss();
                            }
                        }, mBuilder.mDuration);
                }
            }, mBuilder.mShowDelay);
        }
    }
}
