/*
 * Shows one chat image full screen: a small preview is displayed at once, then the large image is
 * loaded through the shared ImageLoader into a zoomable view, and the preview and progress spinner
 * are hidden when loading ends. Arguments set by newInstance are read only in onActivityCreated,
 * after onCreateView has created the views the loader draws into. A tap closes the hosting
 * activity with a scale-out animation; a long press opens a dialog to forward the file or save the
 * image. Forwarding returns through onActivityResult, which reads the chosen contact from the host
 * activity. Saving passes through mSaveBitmap: a loader callback stores the bitmap, then calls
 * saveImage, which takes and clears it.
 */
package com.elvania.crm.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.notification.FileUploaded;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.senab.photoview.PhotoViewAttacher;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.im.MessagesAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.XGifImageView;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDetailFragment extends CommonFragment
{

    /**
     * arguments
     */
    private String smallImgUrl;
    private String bigImgUrl;
    private int mImagePosition;

    /**
     * content view
     */
    private XGifImageView mImageView;
    private ImageView smallImageView;
    private ProgressBar progressBar;
    private TextView tvProgress;

    private PhotoViewAttacher mAttacher;

    private Logger logger = LoggerFactory.getLogger(ImageDetailFragment.class);

    /**
     * Packs both URLs and the position under the keys "smallImgUrl", "url" and "position";
     * onActivityCreated reads them back by the same keys, so a key changed on one side only leaves
     * that value null or zero.
     */
    public static ImageDetailFragment newInstance(String smallImgUrl, String imageUrl, int position)
    {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("smallImgUrl", smallImgUrl);
        args.putString("url", imageUrl);
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutResID()
    {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.im_image_detail_fragment, container, false);
        smallImageView = (ImageView) v.findViewById(R.id.small_image);
        mImageView = (XGifImageView) v.findViewById(R.id.image_detail);
        // Zoom, pan, tap and long press on the large image are all handled by the attacher, so its
        // listeners are set here rather than on the view.
        mAttacher = new PhotoViewAttacher(mImageView);
        mAttacher.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View view)
            {
                showCustomDialog();
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
        {

            @Override
            public void onPhotoTap(View arg0, float arg1, float arg2)
            {
                getActivity().finish();
                // The enter animation of 0 and scale_out exit make the close look like the image
                // shrinking away.
                getActivity().overridePendingTransition(0, R.anim.scale_out);
            }
        });
        // Taps on the root view outside the photo close the screen the same way as a photo tap.
        v.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.scale_out);
            }
        });

        progressBar = (ProgressBar) v.findViewById(R.id.loading);
        tvProgress = (TextView) v.findViewById(R.id.tv_progress);
        return v;
    }

    ListDialog mDialog;

    private Bitmap mSaveBitmap;

    /**
     * Passed to transpondSelect and matched again in onActivityResult to recognise the forward
     * result.
     */
    public final int REQUEST_CODE_CREATE_CHAT = 0x00;

    List<Integer> mDialogItems = new ArrayList<Integer>();

    private void showCustomDialog()
    {
        // The list is rebuilt each time so repeated long presses do not add duplicates; its order
        // fixes the dialog positions, 0 for forward and 1 for save.
        mDialogItems.clear();
        mDialogItems.add(R.string.common_transbond);
        mDialogItems.add(R.string.common_save);
        if (mDialogItems.size() > 0)
        {
            mDialog = new ListDialog(getActivity());
            mDialog.setAdapter(new DialogItemIntAdapter(getActivity(), mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
                switch (arg2)
                {
                case 0:
                    // Forwards the file info held in the static field of MessagesAdapter; the
                    // chosen recipient comes back in onActivityResult with
                    // REQUEST_CODE_CREATE_CHAT.
                    IMManager.transpondSelect(ImageDetailFragment.this, MessagesAdapter.seletedFileInfo,
                            REQUEST_CODE_CREATE_CHAT);
                    break;

                case 1:
                    // Both outcomes call saveImage; on failure the field is set to null, so
                    // saveImage shows the "uncompleted" toast instead of writing.
                    ImageLoader.getInstance().loadImage(bigImgUrl, new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            mSaveBitmap = loadedImage;
                            saveImage();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            mSaveBitmap = null;
                            saveImage();
                        }
                    });
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With no arguments both URLs become null and the position 0.
        smallImgUrl = getArguments() != null ? getArguments().getString("smallImgUrl") : null;
        bigImgUrl = getArguments() != null ? getArguments().getString("url") : null;
        mImagePosition = getArguments() != null ? getArguments().getInt("position") : 0;
        // The preview skips the memory cache and decodes as RGB_565, two bytes per pixel instead
        // of four, scaled down by an integer sample size and turned per its EXIF orientation.
        DisplayImageOptions smallOptions = new DisplayImageOptions.Builder().cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).build();

        ImageLoader.getInstance().displayImage(smallImgUrl, smallImageView, smallOptions);
        // The large image is cached on disk but not in memory, shows the download placeholder for
        // a null URL or a failed load, and clears the view before loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.bg_file_download).showImageOnFail(R.mipmap.bg_file_download).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).build();
        ImageLoader.getInstance().displayImage(bigImgUrl, mImageView, options, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                // Hiding the preview and spinner lets the failure placeholder show on its own.
                smallImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
                if (FailReason.FailType.OUT_OF_MEMORY.equals(failReason.getType()))
                {
                    
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
            	smallImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
                // The attacher must recompute its bounds for the new drawable, or zoom and pan
                // keep the size of the previous image.
                mAttacher.update();
                ImageUtil.parseAnimateImage(imageUri,mImageView);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                super.onLoadingCancelled(imageUri, view);
                // A cancelled load releases the view's drawing cache.
                view.destroyDrawingCache();
            }
        }, new ImageLoadingProgressListener()
        {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total)
            {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker result is ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
            case REQUEST_CODE_CREATE_CHAT:
                Activity activity = getActivity();
                // The recipients are read from the host activity's selected data set, not from the
                // result intent; only the file info comes from the intent extra "fileInfo".
                if(activity != null && activity instanceof SearchDataSetAccessible){
                    List<Employee> dataSet = ((SearchDataSetAccessible<Employee>) activity).getSelectedDataSet();
                    FileUploaded fileInfo = (FileUploaded) data.getSerializableExtra("fileInfo");
                    // Exactly one recipient is required; zero or several, or missing file info,
                    // sends nothing. The message goes to a one-to-one session with that employee.
                    if(dataSet != null && dataSet.size() == 1 && fileInfo != null){
                        Employee employee = dataSet.get(0);
                        Bundle extras = new Bundle();
                        extras.putSerializable("fileInfo", fileInfo);
                        IMManager.transpond(getActivity(), employee.getImAccountId(), employee.getDisplayName(), SessionTypeEnum.P2P, extras);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality of 100 has no effect; the whole
     * encoded image is held in memory.
     */
    public byte[] Bitmap2Bytes(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    public void onDestroyView()
    {
        try
        {
            // The large image is dropped from the loader's memory cache by its URL and the view is
            // emptied; any exception is only logged so super.onDestroyView still runs.
            MemoryCacheUtils.removeFromCache(bigImgUrl, ImageLoader.getInstance().getMemoryCache());
            if (mImageView != null)
            {
                mImageView.setImageBitmap(null);
                mImageView.clear();
            }
        }
        catch (Exception e)
        {
            logger.error(Utils.getStackTrace(e));
        }
        super.onDestroyView();
    }

    private void saveImage()
    {
        FileOutputStream fos = null;
        try
        {
            // The bitmap is loaded in the background before this runs. The check
            // below covers both a null URL and a failed decode.
            Bitmap bitmap = mSaveBitmap;
            // Taking and clearing the field keeps a later save from reusing this bitmap.
            mSaveBitmap = null;
            if (bigImgUrl == null || bitmap == null)
            {
                Utils.showToast(R.string.file_image_uncompleted);
                return;
            }
            String sdCard = Environment.getExternalStorageState();
            String path = null;
            // A removed card shows its own toast; any state other than removed or mounted leaves
            // path null and ends at the "not enough space" toast.
            if (sdCard.equals(Environment.MEDIA_REMOVED))
            {
                Utils.showToast(R.string.sd_tips);
                return;
            }
            else if (sdCard.equals(Environment.MEDIA_MOUNTED))
            {
                // The space check uses one row's bytes: a bitmap 1000 pixels wide in RGB_565 gives
                // 2000, whatever its height.
                int size = bitmap.getRowBytes();
                File sdPath = Environment.getExternalStorageDirectory();
                long availableSize = FileUtils.getDirAvailableSize(sdPath);
                if (availableSize > size)
                {
                    path = sdPath.getPath();
                }
                else
                {
                    // fall back to another storage volume with enough free space
                    File[] storages = FileUtils.getStorageDirectory();
                    if (storages != null && storages.length>0)
                    {
                        for (File file : storages)
                        {
                            // Skips the primary volume and takes the first other one with more
                            // free bytes than size.
                            if (!sdPath.getAbsolutePath().equals(file.getAbsolutePath())&&FileUtils.getDirAvailableSize(file) > size)
                            {
                                path = file.getPath();
                                break;
                            }
                        }
                    }
                }
            }
            if (path == null)
            {
                Utils.showToast(R.string.sdnotenough_tips);
                return;
            }
            String fullPath = null;
            // Images go into a folder named by app_name_en on the chosen volume; a plain file with
            // that name is deleted and replaced by a directory.
            File saveDir = new File(path, getResources().getString(R.string.app_name_en));
            if(!saveDir.exists()){
                saveDir.mkdirs();
            }else if(!saveDir.isDirectory()){
                saveDir.delete();
                saveDir.mkdirs();
            }

            File f = null;
            if (bigImgUrl.contains("file://"))
            {
                int localFilePathIndex = bigImgUrl.indexOf("file://") + "file://".length();
                String localFilePath = bigImgUrl.substring(localFilePathIndex, bigImgUrl.length());
                f = new File(localFilePath);
            }
            else
            {
                // For a remote URL the last path segment becomes the file name in saveDir, so a
                // URL ending in "/img/p.png" gives "p.png".
                String fileNameWithSuffix = bigImgUrl.substring(bigImgUrl.lastIndexOf("/") + 1);
                f = new File(saveDir, fileNameWithSuffix);
            }
            fullPath = f.getPath();
            // An existing file is never overwritten; the toast shows its full path.
            if (f.exists())
            {
                Utils.showToast(String.format(getResources().getString(R.string.file_exists),fullPath));
                return;
            }
            fos = new FileOutputStream(f);
            // The bitmap is written as JPEG at quality 90 whatever suffix the file name carries.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            String msg = new StringBuilder(getResources().getString(R.string.downloadSavePath)).append(saveDir).toString();
            // The new file is registered with the gallery; the toast names the folder, not the
            // file.
            ImageUtil.galleryAddPic(fullPath);
            Utils.showToast(msg);
        }
        catch (Exception e)
        {
            // Any failure while saving shows a generic error toast and is logged; the stream is
            // still closed below.
            Utils.showToast(R.string.server_error);
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                }
            }
        }
    }
}
