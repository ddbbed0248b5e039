/*
 * Feeds a grid of video rows, each a square tile with a thumbnail, name, resolution, duration,
 * size and a delete icon. The adapter keeps its own copy of the list it is given. The hosting
 * activity, chosen by mode, supplies pixel sizing and receives row taps through openCutter or
 * openVideo. After each deletion the activity's removeVideo is called so its list stays in step. A
 * delete runs from the icon's stored position through a confirmation dialog that removes the file,
 * its MediaStore row and the adapter entry. Thumbnails load through the passed ImageLoader with a
 * pre-processor that shrinks each bitmap.
 */
package video.format.converter.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.videocut.MediaInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import com.mivoro.revertvideo.R;

import java.io.File;
import java.util.ArrayList;

import video.format.converter.view.SelectVideoActivity;
import video.format.converter.view.VideoListActivity;

public class VideoRowAdapter extends BaseAdapter {
	/**
	 * Filled from the constructor's list in the same order, so an index here matches the
	 * activity's list as long as both get the same removals.
	 */
	ArrayList<MediaInfo> items = new ArrayList<MediaInfo>();
	private final Context context;
	private LayoutInflater inflater;
	/**
	 * Chooses which activity type the context is cast to; any value other than 1 or 2 leaves
	 * itemWidth at 0 and makes row taps do nothing.
	 */
	int mode;
	/**
	 * Side of each square tile in pixels, 172 dp converted by the host activity.
	 */
	int itemWidth;
	ImageLoader imageLoader;

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		ImageView thumbnail, deleteButton;
		TextView nameText, resolutionText, durationText, sizeText;
		RelativeLayout container;
	}

	/*
	 * constructor
	 * 
	 * params context : activity which adapts this adapter videoInfo : list of
	 * scanned videos mode : 1 - video selection, 2 - video list
	 */
	public VideoRowAdapter(Context context, ArrayList<MediaInfo> videoInfo, ImageLoader imageLoader, int mode) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.mode = mode;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items.addAll(videoInfo);

		// The context must be the activity that matches mode, or the cast throws
		// ClassCastException; at density 2.0 itemWidth becomes 344 px.
		if (mode == 1) {
			itemWidth = ((SelectVideoActivity) this.context).dpToPx(172);
		} else if (mode == 2) {
			itemWidth = ((VideoListActivity) this.context).dpToPx(172);
		}

	}

	/**
	 * The index must lie in 0..getCount()-1 or ArrayList throws; notifyDataSetChanged makes the
	 * grid redraw without the entry.
	 */
	public void removeItem(int position) {
		this.items.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * The position is read only when Yes is pressed, so it must still point at the same entry by
	 * then.
	 */
	public void confirmDelete(final Integer position, String filepath) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					MediaInfo delVideo = items.get(position);
					File videoFile = new File(delVideo.dataPath);
					// If the file is already gone, Yes does nothing: no row is removed and no
					// toast is shown.
					if (videoFile.exists()) {
						videoFile.delete();
						// Removes the MediaStore row whose DATA column equals the path, so later
						// queries of the store no longer list the deleted video.
						Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " =?", new String[] { delVideo.dataPath });
						removeItem(position);
						if (VideoRowAdapter.this.items == null)
							break;
						int nPos = position.intValue();
						VideoRowAdapter.this.items.remove(position);
						// The host activity's list drops the same index so its positions keep
						// matching this adapter's.
						if (VideoRowAdapter.this.mode == 1) {
							((SelectVideoActivity) VideoRowAdapter.this.context).removeVideo(nPos);
						} else if (VideoRowAdapter.this.mode == 2) {
							((VideoListActivity) VideoRowAdapter.this.context).removeVideo(nPos);
						}

						Toast.makeText(context, "Video Deleted Successfully.", Toast.LENGTH_LONG).show();
					} // end if
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			} // end onClick...
		};

		String message = context.getResources().getString(R.string.str_delete, filepath);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View vi = convertView;
		if (convertView == null) {
			// Inflated without a parent; the container's size is set explicitly below instead.
			vi = inflater.inflate(R.layout.select_video_row, null);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi.findViewById(R.id.image_preview);
			holder.nameText = (TextView) vi.findViewById(R.id.file_name);
			holder.resolutionText = (TextView) vi.findViewById(R.id.vid_resolution);
			holder.durationText = (TextView) vi.findViewById(R.id.vid_duration);
			holder.sizeText = (TextView) vi.findViewById(R.id.vid_size);
			holder.deleteButton = (ImageView) vi.findViewById(R.id.vid_delete);
			holder.container = (RelativeLayout) vi.findViewById(R.id.rl_main);

			// Makes the tile square, itemWidth by itemWidth.
			holder.container.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));

			vi.setTag(holder);
			// Attached once per new view; it reads the position from the icon's tag rather than
			// capturing it, because the view is reused for other rows.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row this view shows now, set on every bind, as recycled views move.
					int position = (Integer) v.getTag();
					// A tag set before deletions can point past the end of the list; such a tap is
					// ignored.
					if (position >= items.size()) {
						return;
					}

					MediaInfo videoInfo = items.get(position);
					File vidFile = new File(videoInfo.dataPath);
					String path = null;
					// Only a file still on disk gets the confirmation dialog; otherwise the tap
					// does nothing.
					if (vidFile.exists()) {
						path = videoInfo.dataPath;
						confirmDelete(position, path);
					}
				}
			});
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		// Refreshed on every bind so the listener above sees the row this view now shows.
		holder.deleteButton.setTag(position);

		// Thumbnail display options; the pre-processor scales each bitmap to fit 150 px
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.showImageOnLoading(R.color.trans);
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisc(true);
		optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
		optionsBuilder.delayBeforeLoading(100);
		optionsBuilder.preProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(Bitmap bmp) {
				int width = bmp.getWidth();
				int height = bmp.getHeight();

				// A zero side would divide by zero below, so it is treated as 150.
				if (width < 1) {
					width = 150;
				}
				if (height < 1) {
					height = 150;
				}
				int newWidth = 150;
				int newHeight = 150;
				// The longer side becomes 150 and the other keeps the ratio with integer division:
				// 320x180 gives 150x84, 180x320 gives 84x150, a square stays 150x150.
				if (width > height) {
					newHeight = (newWidth * height) / width;
				} else {
					newWidth = (newHeight * width) / height;
				}

				Bitmap resized = null;
				// createScaledBitmap rejects a zero side, which a very thin frame yields: 2000x10
				// gives height 1500/2000 = 0, so the bundled placeholder is returned instead.
				try {
					resized = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
				} catch (IllegalArgumentException e) {
					resized = BitmapFactory.decodeResource(VideoRowAdapter.this.context.getResources(), R.drawable.video_dummy_150);
				}

				return resized;
			}
		});
		optionsBuilder.displayer(new SimpleBitmapDisplayer());
		DisplayImageOptions options = optionsBuilder.build();

		MediaInfo mediaInfo = items.get(position);
		// Loads from the item's content URI string with the options built for this call.
		imageLoader.displayImage(mediaInfo.uri.toString(), holder.thumbnail, options);

		// A fresh listener on each bind captures this call's position, so a tap goes to the row
		// now shown.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 1) { // video select mode
					((SelectVideoActivity) VideoRowAdapter.this.context).openCutter(position);
				} else if (mode == 2) { // video list mode
					((VideoListActivity) VideoRowAdapter.this.context).openVideo(position);
				}
			}
		});

		holder.nameText.setText(mediaInfo.name);

		String resolution = mediaInfo.resolution;
		if (resolution.isEmpty()) {
			// An empty resolution collapses the line rather than leaving a blank gap. A recycled
			// row gets its height back.
			holder.resolutionText.setHeight(0);
		} else {
			holder.resolutionText.setMinHeight(0);
			holder.resolutionText.setMaxHeight(Integer.MAX_VALUE);
			holder.resolutionText.setText(resolution);
		}

		// "00:00" is shown as "Undef.".
		String duration = mediaInfo.duration;

		if (duration.equals("00:00")) {
			holder.durationText.setText("Undef.");
		} else {
			holder.durationText.setText(duration);
		}

		holder.sizeText.setText(mediaInfo.size);

		return vi;
	}

}
