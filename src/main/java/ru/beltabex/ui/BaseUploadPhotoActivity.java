/*
 * Base for screens that let the user take or pick a photo and upload it. openCamera and
 * openGallery start external activities. onActivityResult turns the result into a sized bitmap
 * through resizeImage, re-encodes it as JPEG into the app's pictures folder with the source's EXIF
 * orientation, and uploads that file on a background task. mPhotoFile carries the current image
 * between these steps and is cleared after the upload ends. Subclasses react through the three
 * empty hooks, called as started, then finished or failed.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.beltabex.util.DateParser;
import ru.beltabex.util.LPAsyncTask;

abstract class BaseUploadPhotoActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult switches on to choose the camera or gallery branch.
     */
    protected static final int CAMERA_PICTURE = 1000;

    protected static final int GALLERY_PICTURE = 1001;
    
    /**
     * Points in turn to the camera output or gallery copy, then to the re-encoded upload file, and
     * is set to null after an upload or a failed decode.
     */
    protected File mPhotoFile;

    /**
     * Saved across recreation so the camera's output path can be rebuilt in onCreate.
     */
    protected String filename;
    
    protected User user;
    
    /**
     * Set to the newest upload task just before it runs; nothing here clears it.
     */
    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;

    /**
     * Called on the UI thread from onPostExecute with the photo built from the server's "photo"
     * object.
     */
    public void onPhotoUploadFinished(Photo uploadedPhoto) {

    }

    public void onPhotoUploadStarted() {

    }

    /**
     * Also called without a preceding onPhotoUploadStarted when decoding or writing fails before
     * the upload begins.
     */
    public void onPhotoUploadFailed() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPhotoFile is rebuilt only on recreation, from the saved name or a new date-based one,
        // so a camera result that arrives after the activity was destroyed still finds its file.
        if (savedInstanceState != null) {
            String f = savedInstanceState.getString("filename");
            if (f != null) {
                filename = f;
            }

            File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
            if (!dirPicture.exists()) {
                dirPicture.mkdirs();
            }

            if (filename == null) {
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(dirPicture, filename);
        }

    }

    protected void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ChocoApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
    }

    protected void openCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // CAMERA CAPTURE
        File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
        if (!dirPicture.exists()) {
            dirPicture.mkdirs();
        }

        // The name is kept in filename so onSaveInstanceState can preserve it while the camera
        // activity is in front.
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

        mPhotoFile = new File(dirPicture, filename);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(intent, CAMERA_PICTURE);
    }

    @Override
    @SuppressWarnings("resource")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns without calling any hook.
        if(resultCode != RESULT_OK) {
            Log.e("BaseActivity", "onActivityResult, bad resultCode " + resultCode);
            return;
        }

        Bitmap bitmap = null;

        System.gc();
        switch (requestCode) {

            case CAMERA_PICTURE: {
                bitmap = resizeImage();
                break;
            }
            case GALLERY_PICTURE: {

                Uri mImageUri = data.getData();

                File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
                if (!dirPicture.exists()) {
                    dirPicture.mkdirs();
                }

                // The picked content is copied to a real file because resizeImage and
                // ExifInterface read file paths. The copy is deleted once its orientation is read,
                // or at once if it can't be decoded.
                String uploadFileName = dirPicture.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

                try {
                    InputStream is = getContentResolver().openInputStream(mImageUri);
                    Log.v("TEST", "uploadFileName:" + uploadFileName);

                    // Copied in 1024-byte chunks. An exception deletes the partial copy and leaves
                    // bitmap null, so the failure path below runs.
                    FileOutputStream output = new FileOutputStream(uploadFileName);
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }

                    is.close();
                    output.close();

                    mPhotoFile = new File(uploadFileName);

                    bitmap = resizeImage();

                    if (bitmap == null) {
                        mPhotoFile.delete();
                    }

                } catch (Exception e) {
                    new File(uploadFileName).delete();
                    e.printStackTrace();
                }

                break;
            }
            default: {
                Log.e("BaseActivity", "onActivityResult, requestCode " + requestCode);
                return;
            }
        }

        // The failure path shows a toast and clears mPhotoFile before calling the failed hook.
        if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            mPhotoFile = null;
            onPhotoUploadFailed();
            return;
        }

        //Сжимаем изображение для отправки на сервер
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 100 keeps the resized pixels with the least JPEG loss; the bytes stay in memory
        // until they are written below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

        //Сохраняем уменьшенную версию фото на sdcard, перед загрузкой на сервер
        //Все локальные фото храним в этом формате
        File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
        if (!dirPicture.exists()) {
            dirPicture.mkdirs();
        }

        String uploadFileName = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

        // carry the source photo's EXIF orientation over to the re-encoded file
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // Orientation is read from the source before the new file is written, as that file
            // may take the name of a gallery pick's copy. Any failure leaves it normal.
            if(mPhotoFile != null) {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException e) {
            Log.e("TEST", e.getLocalizedMessage());
        }

        // Only the gallery copy is removed; for a camera shot the capture file stays where the
        // camera wrote it.
        if (requestCode == GALLERY_PICTURE) {
            mPhotoFile.delete();
        }

        try {

            File uploadFile = new File(dirPicture, uploadFileName);
            uploadFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(uploadFile);

            os.writeTo(fo);
            os.flush();
            fo.flush();

            os.close();
            fo.close();

            // From here on, the upload and its cleanup use the re-encoded file.
            mPhotoFile = uploadFile;

            // A failure to write EXIF is only logged; the upload still proceeds without the
            // orientation tag.
            try {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            // A write failure removes the partial file and ends with the failed hook, with no
            // upload.
            new File(dirPicture, uploadFileName).delete();
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();
            return;
        }

        LPAsyncTask<Void, Void, Photo> uploadTask = new LPAsyncTask<Void, Void, Photo>(this) {

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Photo doInBackground(Void... params) {

                Photo photo = null;

                // Blocking network call on the worker thread; addPhoto's second argument is passed
                // as 0.
                final ChocoResponse result = ChocoApplication.getInstance().getAccountService().addPhoto(mPhotoFile, 0);
                Log.v("TEST", "result.jsResponse:" + result.jsResponse);

                // A photo is returned only when the response is ok and has "photo"; if that value
                // isn't an object, the photo keeps its default id and url.
                if (result.ok && result.jsResponse.has("photo")) {
                    photo = new Photo();

                    JSONObject photoData = result.jsResponse.optJSONObject("photo");
                    if (photoData != null) {
                        photo.id = photoData.optInt("id");
                        photo.setUrl(photoData.optString("url"));
                    }

                } else if (result != null) {

                    // Toasts must run on the UI thread, so the message is posted there. Errors 7
                    // and 8 use the bad-data text and 21 the too-small text. -1 shows nothing, and
                    // any other code shows the server's error string.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                            if (result.errno == 8 || result.errno == 7) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                            } else if (result.errno == 21) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                            } else if(result.errno != -1){
                                ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            }
                        }
                    });

                }

                return photo;
            }


            @Override
            protected void onPostExecute(Photo uploadedPhoto) {
                super.onPostExecute(uploadedPhoto);

                // Hook exceptions are caught and only printed; if one is thrown, the file is not
                // deleted and mPhotoFile stays set.
                try {
                    if (uploadedPhoto != null) {
                        onPhotoUploadFinished(uploadedPhoto);
                    } else {
                        onPhotoUploadFailed();
                    }
                    // The re-encoded file is deleted whether or not the upload succeeded.
                    mPhotoFile.delete();
                    mPhotoFile = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        this.currentUploadingTask = uploadTask;
        onPhotoUploadStarted();
        uploadTask.executeInThreadPool();
    }

    /**
     * Reads the file in mPhotoFile and returns a bitmap sized for upload, or null after a toast on
     * any error. Bounds are decoded first, without pixels, to choose between enlarging and
     * subsampling.
     */
    private Bitmap resizeImage() {
        Bitmap bitmap = null;
        try {

            if (mPhotoFile == null) {
                throw new FileNotFoundException("file not found");
            }

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(mPhotoFile);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            System.gc();

            // Example: 800x600 doubles once to 1600x1200, and 1280x600 doubles once to 2560x1200.
            // A 2000x500 image enters this branch but skips the loop, so it is decoded at its own
            // size.
            if (o.outWidth < 1280 || o.outHeight < 720) {

                // upscale small images until they are wider than 1280
                while (o.outWidth > 0 && o.outWidth <= 1280) {
                    o.outWidth = o.outWidth * 2;
                    o.outHeight = o.outHeight * 2;
                }

                int outWidth = o.outWidth;
                int outHeight = o.outHeight;

                // The full-size decode is then scaled to the computed size with filtering.
                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath()), outWidth, outHeight, true);
            } else {

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                // largest power-of-two subsampling that keeps the image at least 1280x720
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // Example: 5000x3000 moves to scale 2 because 2500 and 1500 still fit. It stops
                // there because 5000/2/2 is 1250, under 1280, giving about 2500x1500.
                while (true) {
                    if (width_tmp / scale / 2 < 1280 || height_tmp / scale / 2 < 720) {
                        break;
                    }
                    scale *= 2;
                }
                o2.inSampleSize = scale;

                System.gc();
                // decodeFile returns null when the file can't be decoded, and the caller treats
                // that as a failure.
                bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), o2);
            }

        } catch (Exception e) {
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }

        return bitmap;

    }
}
