/*
 * Feeds a photo-picker grid from a list of image URIs, where the first cell is always a camera
 * tile and every later cell is a checkable photo. getView reuses cell views through ViewHolder,
 * reads the selection from selectedUrls, and hands each URI to the shared ImageLoader with options
 * built once in the constructor. When a photo finishes loading, its EXIF rotation is read from the
 * file and the bitmap is rotated before a fade-in. Callers swap data with setUrls and read or
 * change the selection through the live list from getSelectedUrls.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoChildAdapter extends BaseAdapter {

    /**
     * Image URIs; getView never reads index 0 because position 0 draws the camera tile instead.
     * Null is allowed and counts as empty in getCount.
     */
    private List<String> urls;

    private LayoutInflater mInflater;

    private String currentGroup;

    private DisplayImageOptions.Builder builder;

    private DisplayImageOptions.Builder cameraBuilder;

    /**
     * A third of the window width in pixels, e.g. a 1080 px wide window gives 360.
     */
    private int columnWith;

    /**
     * The selection is kept as URI strings; getView checks membership here each time a cell is
     * bound, so a change shows only after the grid redraws.
     */
    private ArrayList<String> selectedUrls = new ArrayList<String>();

    public PhotoChildAdapter(Context context, List<String> urls) {
        super();

        this.urls = urls;
        this.mInflater = LayoutInflater.from(context);
        columnWith = DisplayUtil.getWindowWidth() / 3;
        // Photo options: no memory or disk caching, exact scaling to the view, RGB_565 for two
        // bytes per pixel, and the same placeholder for loading, empty URI and failure.
        builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.mipmap.photo_album_child_null)
                .showImageForEmptyUri(R.mipmap.photo_album_child_null)
                .showImageOnFail(R.mipmap.photo_album_child_null);

        // Camera options use the camera icon for empty URI and failure, and set no loading image.
        cameraBuilder = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.mipmap.icon_camera)
                .showImageOnFail(R.mipmap.icon_camera);

    }

    public String getCurrentGroup() {
        return currentGroup;
    }

    public void setCurrentGroup(String currentFolder) {
        this.currentGroup = currentFolder;
    }

    /**
     * Only replaces the reference; call notifyDataSetChanged afterwards so the grid redraws.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    /**
     * Returns the live list, not a copy, so adding or removing URIs here changes which cells
     * render as checked.
     */
    public ArrayList<String> getSelectedUrls() {
        return selectedUrls;
    }

    @Override
    public int getCount() {
        return urls != null ? urls.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_album_child_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is the camera entry: no checkbox, and the icon is centred without cropping.
        // Because cells are recycled, the else branch must undo each of these settings.
        if (position == 0) {
            viewHolder.mCheckBox.setVisibility(View.GONE);
            viewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Sets the icon directly, then also routes it through the loader as a drawable URI
            // with the camera options.
            viewHolder.mImageView.setImageBitmap(ImageUtil.readBitmap(R.mipmap.icon_camera));
            ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.icon_camera,
                    viewHolder.mImageView, cameraBuilder.build());
        }
        else {
            viewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.mCheckBox.setVisibility(View.VISIBLE);
            // A null entry skips binding, leaving the recycled cell's previous image and checkbox
            // state.
            final String url = getItem(position);
            if (url != null) {
                // Stores the URI on the checkbox so the cell's photo can be read back from the
                // view.
                viewHolder.mCheckBox.setTag(url);
                boolean contains = false;
                // Assigns and tests in one step; contains also drives the shade overlay below,
                // which shows only for selected photos.
                if ((contains = selectedUrls.contains(url))) {
                    viewHolder.mCheckBox.setChecked(true);
                }
                else {
                    viewHolder.mCheckBox.setChecked(false);
                }
                viewHolder.mshare.setVisibility(contains ? View.VISIBLE : View.GONE);
                // Any exception while starting the load is printed and the cell keeps its current
                // image.
                try {
                    ImageLoader.getInstance().displayImage(url, viewHolder.mImageView,
                            builder.build(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    String path = url.replace("file://", "");
                                    int degree = ImageUtil.readPictureDegree(path);
                                    // Only a positive rotation produces a new rotated bitmap; 0
                                    // keeps the loaded one.
                                    if (degree > 0) {
                                        Bitmap rotaingImageView = ImageUtil.rotaingImageView(
                                                degree, loadedImage);
                                        ((ImageView) view).setImageBitmap(rotaingImageView);
                                    }
                                    // Fades the view in over 500 ms whether or not it was rotated.
                                    FadeInBitmapDisplayer.animate(view, 500);
                                }
                            });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the three child views looked up once per inflated cell: image, checkbox and the
     * selection shade.
     */
    class ViewHolder {
        private ImageView mImageView;

        private CheckBox mCheckBox;

        private View mshare;

        public ViewHolder(View convertView) {
            mImageView = (ImageView) convertView.findViewById(R.id.child_image);
            mCheckBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
            mshare = convertView.findViewById(R.id.shade);
        }
    }

}
