package com.common.android.moregame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The more-games screen: the apps of the last fetch, each with its icon and name.
 * Tapping an app opens its url.
 */
public class MoreGamesActivityForJNI extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(this);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list.addView(close);

        MoreGames moreGames = MoreGames.getInstance();
        if (moreGames != null && moreGames.moreGameBean != null && moreGames.moreGameBean.apps != null) {
            for (int i = 0; i < moreGames.moreGameBean.apps.size(); i++) {
                final MoreGameBean.AppsBean app = moreGames.moreGameBean.apps.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(this);
                String iconPath = moreGames.moreGamesReultBean.IconsPath.get(i);
                Bitmap bitmap = iconPath == null ? null : BitmapFactory.decodeFile(iconPath);
                if (bitmap != null) {
                    icon.setImageBitmap(moreGames.getRoundRectBitmap(bitmap, bitmap.getWidth() / 8));
                }
                row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView name = new TextView(this);
                name.setText(app.name);
                name.setPadding(iconSize / 4, 0, 0, 0);
                row.addView(name);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.url)));
                        } catch (ActivityNotFoundException e) {
                            Log.e("MoreGames", "no app opens " + app.url);
                        }
                    }
                });
                list.addView(row);
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && MoreGames.getInstance() != null) {
            MoreGames.getInstance().moreGamesClosed();
        }
    }
}
