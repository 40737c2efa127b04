/*
 * Shows a list of images in a ViewPager with a "position / count" label, and animates between a
 * thumbnail's screen rectangle and full screen. newInstance packs the paths, start index and
 * thumbnail geometry into arguments, and onCreate copies them back into fields. onCreateView
 * builds the pager and clamps the start index. On a fresh creation only, it runs the enter
 * animation just before the first draw, when sizes are known. runExitAnimation reverses the scale
 * and translation, fades the root out, then runs the caller's action. Each page decodes Base64
 * text in place or hands any other path to Glide.
 */
package com.pelbevio.common.photopicker.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows images full screen in a ViewPager, starting at a given one. The pager grows out of the
 * tapped thumbnail (its screen position and size) and shrinks back into it on
 * {@link #runExitAnimation(Runnable)}. A tap on an image asks the host activity to go back.
 * Paths may be URLs, file paths, or "Base64" followed by the image bytes in Base64.
 */
public class ImagePagerFragment extends Fragment {

    public static final String ARG_PATHS = "PATHS";
    public static final String ARG_CURRENT_ITEM = "ARG_CURRENT_ITEM";
    public static final String ARG_THUMBNAIL_LEFT = "THUMBNAIL_LEFT";
    public static final String ARG_THUMBNAIL_TOP = "THUMBNAIL_TOP";
    public static final String ARG_THUMBNAIL_WIDTH = "THUMBNAIL_WIDTH";
    public static final String ARG_THUMBNAIL_HEIGHT = "THUMBNAIL_HEIGHT";

    /**
     * A path starting with this text holds Base64 image bytes after it, rather than a location to
     * load.
     */
    private static final String BASE64_PREFIX = "Base64";
    /**
     * Milliseconds, shared by the grow/shrink and the fade so they finish together.
     */
    private static final long ANIMATION_DURATION = 200;

    private ArrayList<String> paths;
    private int currentItem;
    private int thumbnailLeft;
    private int thumbnailTop;
    /**
     * The size fields are 0 when not given, which turns the grow and shrink off (see
     * hasThumbnail).
     */
    private int thumbnailWidth;
    private int thumbnailHeight;

    private View rootView;
    private ViewPager viewPager;
    private TextView indexView;

    /**
     * @param paths           the images
     * @param currentItem     the one shown first
     * @param screenLocation  the tapped thumbnail's position on screen (x, y), or null
     * @param thumbnailWidth  the thumbnail's width
     * @param thumbnailHeight the thumbnail's height
     */
    public static ImagePagerFragment newInstance(List<String> paths, int currentItem, int[] screenLocation,
                                                 int thumbnailWidth, int thumbnailHeight) {
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because Bundle stores ArrayList<String>; later changes to the
        // caller's list do not reach the arguments.
        args.putStringArrayList(ARG_PATHS, new ArrayList<>(paths));
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        // Without a location, left and top are not stored and read back as 0 in onCreate.
        if (screenLocation != null) {
            args.putInt(ARG_THUMBNAIL_LEFT, screenLocation[0]);
            args.putInt(ARG_THUMBNAIL_TOP, screenLocation[1]);
        }
        args.putInt(ARG_THUMBNAIL_WIDTH, thumbnailWidth);
        args.putInt(ARG_THUMBNAIL_HEIGHT, thumbnailHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /** newInstance under the name some callers use. */
    public static ImagePagerFragment a(List<String> paths, int currentItem, int[] screenLocation,
                                       int thumbnailWidth, int thumbnailHeight) {
        return newInstance(paths, currentItem, screenLocation, thumbnailWidth, thumbnailHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // paths is never null after this, so missing arguments just give an empty pager.
        paths = new ArrayList<>();
        if (args != null) {
            ArrayList<String> argPaths = args.getStringArrayList(ARG_PATHS);
            if (argPaths != null) {
                paths.addAll(argPaths);
            }
            currentItem = args.getInt(ARG_CURRENT_ITEM);
            thumbnailLeft = args.getInt(ARG_THUMBNAIL_LEFT);
            thumbnailTop = args.getInt(ARG_THUMBNAIL_TOP);
            thumbnailWidth = args.getInt(ARG_THUMBNAIL_WIDTH);
            thumbnailHeight = args.getInt(ARG_THUMBNAIL_HEIGHT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.photopicker_image_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.photopicker_pager);
        indexView = (TextView) rootView.findViewById(R.id.photopicker_pager_index);
        viewPager.setAdapter(new ImageAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Clamps the start into the list: currentItem 5 with 3 paths starts at 2, -1 starts at 0,
        // and an empty list gives max(0, -1) = 0.
        int start = Math.max(0, Math.min(currentItem, paths.size() - 1));
        viewPager.setCurrentItem(start);
        showIndex(start);

        // After a restore the animation is skipped, so the pager shows at full size at once.
        if (savedInstanceState == null) {
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the animation runs only on the first draw. By then the
                    // pager has its size and screen position, which the scale math needs.
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    runEnterAnimation();
                    return true;
                }
            });
        }
        return rootView;
    }

    private void showIndex(int position) {
        indexView.setText(getString(R.string.photopicker_pager_index, position + 1, paths.size()));
        indexView.setVisibility(paths.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private boolean hasThumbnail() {
        // Also needs a laid-out pager, since its width and height are divisors in the scale math.
        return thumbnailWidth > 0 && thumbnailHeight > 0 && viewPager.getWidth() > 0 && viewPager.getHeight() > 0;
    }

    /** Places the pager over the thumbnail (or makes it transparent) and animates it to full size. */
    private void runEnterAnimation() {
        rootView.setBackgroundColor(Color.BLACK);
        if (hasThumbnail()) {
            int[] location = new int[2];
            viewPager.getLocationOnScreen(location);
            // Pivot at the top-left corner, so scaling keeps that corner fixed and the translation
            // alone moves it onto the thumbnail.
            viewPager.setPivotX(0);
            viewPager.setPivotY(0);
            // E.g. a 270x270 thumbnail at (40, 600) over a 1080x1920 pager at (0, 0) gives scale
            // 0.25 x 0.140625 and translation (40, 600); both then animate back to 1 and 0.
            viewPager.setScaleX((float) thumbnailWidth / viewPager.getWidth());
            viewPager.setScaleY((float) thumbnailHeight / viewPager.getHeight());
            viewPager.setTranslationX(thumbnailLeft - location[0]);
            viewPager.setTranslationY(thumbnailTop - location[1]);
            viewPager.animate().setDuration(ANIMATION_DURATION).scaleX(1).scaleY(1).translationX(0).translationY(0);
        }
        // The fade runs with or without a thumbnail, so a preview without one just fades in over
        // black.
        rootView.setAlpha(0);
        rootView.animate().setDuration(ANIMATION_DURATION).alpha(1);
    }

    /**
     * Shrinks the pager back into the thumbnail and fades it out, then runs endAction (which
     * usually pops this fragment).
     */
    public void runExitAnimation(final Runnable endAction) {
        // Before the view exists there is nothing to animate, so endAction runs at once.
        if (rootView == null || viewPager == null) {
            endAction.run();
            return;
        }
        if (hasThumbnail()) {
            int[] location = new int[2];
            viewPager.getLocationOnScreen(location);
            viewPager.setPivotX(0);
            viewPager.setPivotY(0);
            // getLocationOnScreen includes the current translation, so it is added back to reach
            // the same offset from the untranslated position that runEnterAnimation starts from.
            viewPager.animate().setDuration(ANIMATION_DURATION)
                    .scaleX((float) thumbnailWidth / viewPager.getWidth())
                    .scaleY((float) thumbnailHeight / viewPager.getHeight())
                    .translationX(thumbnailLeft - location[0] + viewPager.getTranslationX())
                    .translationY(thumbnailTop - location[1] + viewPager.getTranslationY());
        }
        // endAction runs when the fade finishes. The shrink has the same duration, so both are
        // done by then.
        rootView.animate().setDuration(ANIMATION_DURATION).alpha(0).withEndAction(endAction);
    }

    /** runExitAnimation under the name some callers use. */
    public void a(Runnable endAction) {
        runExitAnimation(endAction);
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is its own ImageView, so pages match by identity.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String path = paths.get(position);
            // Decoded on the main thread. decodeByteArray returns null for bytes that are not an
            // image, which leaves the page empty.
            if (path.startsWith(BASE64_PREFIX)) {
                byte[] bytes = Base64.decode(path.substring(BASE64_PREFIX.length()), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                imageView.setImageBitmap(bitmap);
            } else {
                Glide.with(ImagePagerFragment.this).load(path).into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap goes through the activity's back handling, which in
                    // PhotoPickerActivity plays the exit animation. The null check covers a tap
                    // after the fragment is detached.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the ImageView that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
