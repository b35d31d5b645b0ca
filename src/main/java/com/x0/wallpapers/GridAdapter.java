/*
 * Supplies the grid of wallpaper thumbnails, one cell per image-name string in the list. The
 * constructor sizes every cell once from the screen metrics, and getView reuses recycled views
 * through a ViewHolder tag. Each image name is appended to a fixed base address, and Universal
 * Image Loader fetches that address into the cell.
 */
package com.x0.wallpapers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GridAdapter extends ArrayAdapter<String> {

    /**
     * Cached in each inflated view's tag so that recycled views skip the findViewById lookup.
     */
    static class ViewHolder {
        ImageView image;
    }

    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    private float mRatio;
    private int mViewWidth;
    private int mViewHeight;
    private int mWidth;

    public GridAdapter(Context context, List<String> objects, DisplayMetrics displayMetrics) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = ImageLoader.getInstance();
        mWidth = displayMetrics.widthPixels;
        // The screen's height-to-width ratio gives each cell the screen's shape. For example, a
        // 720x1280 screen gives a ratio of about 1.778, a width of 720 / 3 = 240 and a height of
        // (int)(240 * 1.778) = 426.
        mRatio = (float) displayMetrics.heightPixels / mWidth;
        mViewWidth = mWidth / 3;
        mViewHeight = (int) (mViewWidth * mRatio);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.grid_item_wallpaper, parent, false);

            final ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
            // The layout params are set only when the view is first inflated, because every cell
            // has the same size.
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(mViewWidth, mViewHeight));

            holder = new ViewHolder();
            holder.image = imageView;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // The recycled view's old bitmap is cleared so that it doesn't show the previous
            // item's image while the new one loads.
            holder.image.setImageBitmap(null);
        }

        final String url = "http://media.example/s/" + getItem(position);
        mImageLoader.displayImage(url, holder.image);

        return view;
    }

}
