/*
 * Shows one image, whose URI arrives as the "photo_uri" string extra. onCreate parses the URI and
 * starts LoadPhotoTask. The task decodes the bitmap on a background thread and puts it into
 * photoView on the main thread. If the file cannot be opened or decoded, the view stays empty.
 */
package ru.dorvevio.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileDescriptor;

public class Photo extends AppCompatActivity {

    private ImageView   photoView;
    private Uri         linkPhoto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        photoView = this.findViewById(R.id.photoView);
        linkPhoto = Uri.parse(getIntent().getStringExtra("photo_uri"));
        if (linkPhoto != null) loadPhoto();
    }

    /**
     * Any error while starting the task is swallowed, leaving the screen without an image.
     */
    private void loadPhoto() {
        try {
            LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
            loadPhotoTask.execute(linkPhoto.toString());
        } catch (Exception ex){
        }
    }

    /**
     * image is written in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * main thread after the background work ends.
     */
    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {
        Bitmap image;

        /**
         * Opens the content read-only through the ContentResolver and decodes the full-size
         * bitmap; it returns null on any exception.
         */
        private Bitmap getBitmapFromUri(Uri uri) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
                return image;
            } catch (Exception ex){
                return null;
            }
        }

        @Override
        public void onPreExecute() {

        }
        @Override
        protected Boolean doInBackground(String... arg) {
            image = getBitmapFromUri(Uri.parse(arg[0]));
            // Always returns true; success is judged by whether image is non-null.
            return true;
        }
        @Override
        public void onProgressUpdate(Integer... progress) {

        }
        @Override
        public void onPostExecute(Boolean result) {
            if (image != null) photoView.setImageBitmap(image);
        }
    }
}
