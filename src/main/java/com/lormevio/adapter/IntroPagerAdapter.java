/*
 * Shows three fixed intro pages, each pairing a picture with a text image taken from two parallel
 * drawable arrays. Each page is tagged with its position as view id, so destroyItem can find it
 * again.
 */
package com.lormevio.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.fundnj.R;

public class IntroPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    /**
     * Parallel to textResIds: index i of both arrays makes page i, so the two must keep the same
     * length. getCount uses this array's length.
     */
    int[] imageResIds = {R.drawable.gjj_intro_1_img, R.drawable.gjj_intro_2_img, R.drawable.gjj_intro_3_img};
    int[] textResIds = {R.drawable.gjj_intro_1_text, R.drawable.gjj_intro_2_text, R.drawable.gjj_intro_3_text};

    public IntroPagerAdapter(LayoutInflater inflater) {
        this.inflater = inflater;

    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are tagged with their position as view id
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Only the first child with a matching id is removed.
            if (child.getId() == position) {
                container.removeViewAt(i);
                break;
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position indexes both arrays directly, so it must be between 0 and 2.
        View view = inflater.inflate(R.layout.view_intro_type1, container, false);
        ImageView introImg = (ImageView) view.findViewById(R.id.intro_img);
        ImageView introText = (ImageView) view.findViewById(R.id.intro_text);
        introImg.setImageResource(imageResIds[position]);
        introText.setImageResource(textResIds[position]);

        view.setId(position);
        container.addView(view);


        return view;
    }
}
