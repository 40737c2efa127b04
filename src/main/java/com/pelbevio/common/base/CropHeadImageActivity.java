/*
 * Screen that loads an image from the path in the headimag_path extra. It downsamples the image to
 * about the screen's pixel count, rotates it by the degree readPictureDegree reports for the file,
 * and shows it in a CropImageView locked to a 1:1 ratio. Each tap on the rotate button turns the
 * displayed bitmap 90 degrees. The done menu item asks the view for the cropped bitmap's path and
 * returns it as cropped_path with RESULT_OK, while the home button goes back without a result.
 */
package com.pelbevio.common.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widgets.CropImageView;

public class CropHeadImageActivity extends AppCompatActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private ActionBar actionBar;
    private boolean menuInflated = false;
    private TextView rotateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cropper_main);

        initViews();
        initFont();
        String path = getIntent().getStringExtra("headimag_path");
        try {
            // The pixel budget is the screen area. For example, 1080 x 1920 gives 2,073,600 pixels
            // as the maximum for decodeSampledBitmap.
            int maxNumOfPixels = this.getResources().getDisplayMetrics().widthPixels * this.getResources().getDisplayMetrics().heightPixels;
            Bitmap bmp = BitmapCompressor.decodeSampledBitmap(path, -1, maxNumOfPixels);
            int degree = BitmapCompressor.readPictureDegree(path);
            bmp = BitmapCompressor.rotateBitmap(bmp, degree);
            cropImageView.setImageBitmap(bmp);
        } catch (OutOfMemoryError outOfMemoryError) {
            //图片过大时不显示
        }catch (NullPointerException exception){
            // A NullPointerException during loading closes the screen with a toast. finish does
            // not stop onCreate, so the lines below still run.
            Toast.makeText(this, R.string.user_head_image_path_null, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Set after loading, so the crop frame is square whether or not the image loaded.
        cropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);

        Toolbar mToolbar = (Toolbar) findViewById(com.pelbevio.common.R.id.toolbar);
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the crop menu only on the first call. Later calls return false, which tells the
        // framework not to show the menu.
        if (!menuInflated) {
            getMenuInflater().inflate(R.menu.menu_crop, menu);
            menuInflated = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.done) {
            // An empty or null path means cropping failed; the screen stays open with a toast so
            // the user can try again.
            String bitmapPath = cropImageView.getCroppedBitmapPath();
            if (!TextUtils.isEmpty(bitmapPath)) {
                Intent intent = new Intent();
                intent.putExtra("cropped_path", bitmapPath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, R.string.crop_head_image_error, Toast.LENGTH_SHORT).show();
            }
        }
        // Done reaches the superclass call after it is handled, whether or not finish was called.
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        rotateButton = (TextView) findViewById(R.id.id_fa_rota);
        rotateButton.setOnClickListener(this);
    }

    private void initFont() {
        IconFontUtil.setIconFont(this, rotateButton, "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.id_fa_rota:
                // Rotates whatever bitmap the view holds right now, so four taps bring it back to
                // where it started.
                cropImageView.setImageBitmap(BitmapCompressor.rotateBitmap(cropImageView.getImageBitmap(), 90.0F));
                break;
        }
    }
}
