/*
 * Shows the bitmap held in ReturnActivity.mTakeBitmap full screen, fitted on a black background,
 * and closes on a tap. The field is read only once, in onCreate, so it must be set before this
 * activity starts; if it is null the screen stays plain black.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 全屏查看回复所附的图片，点击关闭
 */
public class ImageViewAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(ReturnActivity.mTakeBitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(image);
    }
}
