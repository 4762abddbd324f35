package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixdadex.busapp.models.Photo;

/**
 * Shows one photo of the gallery, passed by GalleryActivity under SpacePhotoActivity.SPACE_PHOTO.
 */
public class PhotoActivity extends BaseLocaleAppCompactActivity {

    public static final String EXTRA_SPACE_PHOTO = "SpacePhotoActivity.SPACE_PHOTO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Photo photo = getIntent().getParcelableExtra(EXTRA_SPACE_PHOTO);

        ImageView imageView = (ImageView) findViewById(R.id.photo_image_view);
        // Glide shows the placeholder until the URL loads.
        Glide.with(this)
                .load(photo.getUrl())
                .placeholder(R.drawable.placeholder)
                .into(imageView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The manifest names no parent activity, so Up closes this screen like Back.
        finish();
        return true;
    }
}
