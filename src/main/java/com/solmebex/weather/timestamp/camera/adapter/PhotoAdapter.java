/*
 * Binds a RecyclerView strip of photo thumbnails whose rows read and change selection and position
 * state held on PhotoViewerActivity. Each bind colours the row by whether it is the activity's
 * current index, shows a check icon from selectedFlags in selection mode, and asks the ImageWorker
 * to load the thumbnail from the photo's id and orientation. A long press enters selection mode or
 * toggles a photo, and a tap toggles only in selection mode. Both then make that photo current,
 * move the activity's pager to it, and rebind every row so highlights and checks stay in step.
 */
package com.solmebex.weather.timestamp.camera.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gps.maps.weather.location.camera.R;
import com.image.loader.bitmap.util.ImageRequest;
import com.image.loader.bitmap.util.ImageWorker;
import com.solmebex.weather.timestamp.camera.activity.PhotoViewerActivity;
import com.solmebex.weather.timestamp.camera.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
	public static class PhotoViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout container; 
		ImageView thumbnail, selectIcon;
		
		public PhotoViewHolder(View itemView) {
			super(itemView);
		}
	}
	
	long lastClickTime = 0;
	
	ImageWorker imageLoader; 
	PhotoViewerActivity activity;
	int thumbnailSize;
	/**
	 * Each map must carry the keys "id", "orientation", "display_name" and "data". The activity's
	 * selectedFlags is indexed by the same positions, so it needs at least as many entries as this
	 * list.
	 */
	ArrayList<HashMap<String, String>> photos;
	
	public PhotoAdapter(PhotoViewerActivity activity, ArrayList<HashMap<String, String>> photos, ImageWorker imageLoader, 
			int thumbnailSize) {
	 	
		this.activity = activity;
		this.photos = photos;
		this.imageLoader = imageLoader;
		this.thumbnailSize = thumbnailSize;
	}
	 
	@Override
	public int getItemCount() {
		return photos.size();
	}
	
	@Override
	public void onBindViewHolder(final PhotoViewHolder pvh, final int position) {
		bindPhoto(pvh, position);
	}
	
	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {  
		return inflateViewHolder(viewGroup, viewType);
	}
	
	public PhotoViewHolder inflateViewHolder(ViewGroup viewGroup, final int viewType) {
		// The parent is passed so the row's layout params are resolved against it, while
		// attachToRoot false leaves attaching to the RecyclerView.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_view_item, viewGroup, false);
		final PhotoViewHolder pvh = new PhotoViewHolder(v);
		pvh.container = (RelativeLayout) v.findViewById(R.id.rl_root);
        pvh.thumbnail = (ImageView)v.findViewById(R.id.iv_image);
        pvh.selectIcon = (ImageView) v.findViewById(R.id.selectIcon);
        return pvh;
	}
	
	/**
	 * Listeners are set again on every bind, so each one captures the position the row currently
	 * shows and not one from an earlier binding.
	 */
	public void bindPhoto(PhotoViewHolder pvh, final int position) {
		// Every bind sets a colour, either yellow or dark grey, so a recycled row never keeps the
		// highlight of a photo it no longer shows.
		if (activity.currentIndex == position) 
			pvh.container.setBackgroundColor(Color.YELLOW);
		else
			pvh.container.setBackgroundColor(0xFF666666);
		
		if (activity.selectionMode) {
			if (activity.selectedFlags.get(position) != "0")
				ImageUtils.setButtonBackground(pvh.selectIcon, activity.getResources().getDrawable(R.drawable.check_enable));
			else
				ImageUtils.setButtonBackground(pvh.selectIcon, activity.getResources().getDrawable(R.drawable.check_disable));
		} else
			pvh.selectIcon.setBackgroundColor(0);
		
		ImageRequest imageSpec = new ImageRequest();
		imageSpec.id = photos.get(position).get("id");
		imageSpec.rotation = photos.get(position).get("orientation");
		imageLoader.loadImage(imageSpec, pvh.thumbnail);
		
		pvh.container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction(); 
				return false;
			}
		});
		
		// Selection flags: "0" = not selected, "1" = selected JPEG, "-2" = selected non-JPEG
		pvh.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {	
				// The first long press switches on selection mode, clears every flag so no earlier
				// selection survives, and selects the pressed photo; later long presses toggle
				// like a tap.
				if (!activity.selectionMode) {
					activity.selectionMode = true;
					for (int j = 0; j < photos.size(); j++)
						activity.selectedFlags.set(j, "0");
					
					String name = photos.get(position).get("display_name");
					// The extension is the text after the last dot: "IMG_1.JPG" gives "JPG", which
					// matches case-insensitively and gives flag "1", while a name with no dot
					// gives lastIndexOf -1, so the whole name is compared and the flag is "-2".
					String ext = name.substring(name.lastIndexOf('.') + 1);
					if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
						activity.selectedFlags.set(position, "1");
					else
						activity.selectedFlags.set(position, "-2");
				} else {
					if (activity.selectedFlags.get(position) != "0")
						activity.selectedFlags.set(position, "0");
					else {		
						String name = photos.get(position).get("display_name");
						String ext = name.substring(name.lastIndexOf('.') + 1);
						if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
							activity.selectedFlags.set(position, "1");
						else
							activity.selectedFlags.set(position, "-2");
					}
				}
				
				// Flags are updated before updateSelectionUi so the activity sees the new state,
				// and notifyDataSetChanged comes last so every row rebinds with the new current
				// index and flags.
				activity.updateSelectionUi();
				activity.currentIndex = position;
				activity.currentPath = photos.get(position).get("data");
				activity.pager.setCurrentItem(position);
				notifyDataSetChanged();
				
				// Returning true consumes the long press, so the row's click listener does not
				// also fire for the same gesture.
				return true;
			}
		});

		pvh.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside selection mode a tap only navigates: it makes the photo current and
				// moves the pager without touching any flag.
				if (activity.selectionMode) {
					if (activity.selectedFlags.get(position) != "0")
						activity.selectedFlags.set(position, "0");
					else {
						String name = photos.get(position).get("display_name");
						String ext = name.substring(name.lastIndexOf('.') + 1);
						if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
							activity.selectedFlags.set(position, "1");
						else
							activity.selectedFlags.set(position, "-2");
					}
					
					activity.updateSelectionUi();
				}
				activity.currentIndex = position;
				activity.currentPath = photos.get(position).get("data");
				activity.pager.setCurrentItem(position);
				notifyDataSetChanged(); 

			}
		});
	}
	
}
