/*
 * Shows a two-column grid of photos from Photo.getSpacePhotos. Glide loads each image by URL, with
 * a placeholder drawable until it arrives. Tapping a cell opens PhotoActivity with that photo. The
 * inner adapter keeps the activity context and the photo array. Each view holder listens for
 * clicks on its own cell and maps its adapter position back to the array to build the intent.
 */
package com.ixdadex.busapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixdadex.busapp.models.Photo;

public class GalleryActivity extends BaseLocaleAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Two columns, in the layout manager's default vertical orientation.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        //Get the recycler view
        RecyclerView imagesRecyclerView = (RecyclerView) findViewById(R.id.imagesRecyclerView);
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip a
        // full relayout when items change.
        imagesRecyclerView.setHasFixedSize(true);
        imagesRecyclerView.setLayoutManager(layoutManager);
        imagesRecyclerView.setAdapter(new ImageGalleryAdapter(this, Photo.getSpacePhotos()));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class, so that its holders can call GalleryActivity.this.startActivity.
     */
    private class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.MyViewHolder> {
        private Context mContext;
        private Photo[] mSpacePhotos;
        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View photoView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_photo, parent, false);
            final MyViewHolder holder = new MyViewHolder(photoView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // The position indexes the array directly. getItemCount returns the array length, so
            // bound positions stay in range.
            final Photo flickrPhoto = mSpacePhotos[position];
            final ImageView mPhotoImageView = holder.mPhotoImageView;
            // When a holder is recycled, the new request targets the same ImageView, and the
            // placeholder shows until the new URL loads.
            Glide.with(mContext)
                    .load(flickrPhoto.getUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(mPhotoImageView);
        }

        @Override
        public int getItemCount() {
            return mSpacePhotos.length;
        }

        public ImageGalleryAdapter(final Context context, final Photo[] spacePhotos) {
            mContext = context;
            mSpacePhotos = spacePhotos;

        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView mPhotoImageView;
            public MyViewHolder(final View itemView) {
                super(itemView);
                mPhotoImageView = (ImageView) itemView.findViewById(R.id.iv_photo);
                // Each holder is its own click listener, so the click handler can read the
                // holder's current adapter position.
                itemView.setOnClickListener(this);

            }


            @Override
            public void onClick(final View v) {
                final int position = this.getAdapterPosition();
                // Check if an item was deleted, but the user clicked it before the UI removed it
                if (position != RecyclerView.NO_POSITION) {
                    final Photo flickrPhoto = mSpacePhotos[position];
                    final Intent intent = new Intent(mContext, PhotoActivity.class);
                    // Photo must be Parcelable or Serializable for this putExtra overload to
                    // compile. The key must match the one PhotoActivity reads.
                    intent.putExtra("SpacePhotoActivity.SPACE_PHOTO", flickrPhoto);
                    GalleryActivity.this.startActivity(intent);
                }
            }

        }

    }
}
