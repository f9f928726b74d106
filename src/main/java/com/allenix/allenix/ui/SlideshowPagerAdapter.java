package com.allenix.allenix.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.components.data.DataManager;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;

/**
 * Serves slideshow pages for a ViewPager, one zoomable PhotoView per file name, each loaded from
 * the downloaded media folder.
 */
class SlideshowPagerAdapter extends PagerAdapter {

        private List<String> mSlideShowPhotos;

        public SlideshowPagerAdapter(List<String> slideShowPhotos) {
            this.mSlideShowPhotos = slideShowPhotos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflates with the application context rather than the container's.
            LayoutInflater inflater = LayoutInflater.from(AllenixApp.get());
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.slideshow_image_item, container, false);
            // Entries are file names relative to the downloaded media folder.
            String filePath = DataManager.getInstance().getDownloadedMediaFilePath()
                    + "/"
                    + mSlideShowPhotos.get(position);
            PhotoView pv = layout.findViewById(R.id.pv_image);
            // Lets users zoom up to four times the fitted size.
            pv.setMaximumScale(4);
            pv.setImageURI(Uri.fromFile(new File(filePath)));
            container.addView(layout);
            // The page view itself is the key object, so isViewFromObject can compare by identity
            // and destroyItem removes that same view.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mSlideShowPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
