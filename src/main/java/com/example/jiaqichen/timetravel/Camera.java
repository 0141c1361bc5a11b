/*
 * Takes a photo with a camera app into a temporary file in the external cache directory, shows it
 * in an ImageView, and uploads it when the button is clicked. onCreate prepares the file Uri and
 * starts the capture, onActivityResult decodes the file at that Uri, and onClick sends the same
 * file as a multipart POST from a background thread. mImageUri links these three steps, so onClick
 * depends on onCreate having set it. The server reply carries separate file and database success
 * codes, and the activity finishes when either code is 1.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Camera extends Activity {
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final String FILE_UPLOAD_URL = "https://upload-host.example/webservice/fileupload.php";
    JSONParser jsonParser;
    File photo;
    MultipartEntityBuilder multipartEntityBuilder;
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        PackageManager packageManager = getPackageManager();
        String defaultCameraPackage = null;
        // Looks for a system app labelled Camera (any case) to pin the capture intent to; if none
        // matches, the package stays null and setPackage(null) leaves the intent open to any
        // camera app.
        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        // find default camera
        for (int n = 0; n < list.size(); n++) {
            ApplicationInfo ai = list.get(n);
            // FLAG_SYSTEM is bit 0, so the masked value is 1 only for system apps.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                String app = ai.loadLabel(packageManager).toString();
                if (app.equalsIgnoreCase("Camera")) {
                    defaultCameraPackage = ai.packageName;
                    break;
                }
            }
        }

        // define intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.setPackage(defaultCameraPackage);

        try {
            // createTempFile reserves a unique name such as image123.jpg; the empty file is then
            // deleted and only its path is kept as the camera output target.
            photo = createTemporaryFile("image", ".jpg");
            photo.delete();
        } catch (Exception e) {
            Log.e("Camera", "Can't create file to take picture!");
            Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mImageUri = Uri.fromFile(photo);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // If no activity can handle the intent, no capture starts and the image view stays empty.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private File createTemporaryFile(String part, String ext) throws Exception {
        // getExternalCacheDir returns null when external storage is unavailable; createTempFile
        // then uses the default temporary directory.
        File tempDir = getExternalCacheDir();
        return File.createTempFile(part, ext, tempDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            getContentResolver().notifyChange(mImageUri, null);
            ContentResolver cr = getContentResolver();
            Bitmap bitmap;
            try {
                // Decodes the full file written at mImageUri; a failure only shows a toast and
                // leaves the activity open.
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, mImageUri);
                ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
                imageView1.setImageBitmap(bitmap);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", "Failed to load", e);
            }
        }
    }

    // onclick function for upload button
    public void onClick(View view) {
        // A file Uri's path is the temp file path itself, so the file uploaded is the one that was
        // just captured.
        File file1 = new File(mImageUri.getPath());
        new UploadFileToServer().execute(file1);
    }

    private class UploadFileToServer extends AsyncTask<File, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(File... arg0) {
            try {
                Log.d("request!", "starting");
                JSONObject json = null;
                jsonParser = new JSONParser();

                // sharedPreferences shows who login
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Camera.this);
                // The user name comes from default SharedPreferences, with unknown when no value
                // is stored.
                String username = sharedPreferences.getString("username", "unknown");

                // file name
                String file_name = arg0[0].getName();

                multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));


                // add parameters for php
                multipartEntityBuilder.addPart("image", new FileBody(arg0[0]));
                // The name always ends in .jpg from createTemporaryFile, so dropping four
                // characters removes exactly that suffix, e.g. image123.jpg gives image123.
                file_name = file_name.substring(0, file_name.length() - 4);
                multipartEntityBuilder.addPart("imagename", new StringBody(file_name));
                multipartEntityBuilder.addPart("username", new StringBody(username));

                // build entity
                HttpEntity httpEntity = multipartEntityBuilder.build();

                // requesting to server
                json = jsonParser.makeHttpRequest(FILE_UPLOAD_URL, "POST", null, httpEntity);
                // A null reply returns null, which onPostExecute only logs.
                if (json == null) {
                    return null;
                }
                Log.d("File upload attempt", json.toString());

                // receive messages
                int file_success = json.getInt("file_success");
                // The file and database codes are read separately; finish() here does not stop the
                // method, which still reads the database fields.
                if (file_success == 1) {
                    Log.d("File uploaded!", json.toString());
                    finish();
                } else {
                    Log.d("Upload Failure!", json.getString("file_message"));
                }
                String file_message = json.getString("file_message");
                String db_message = json.getString("db_message");
                int db_success = json.getInt("db_success");

                // Both branches return the file and database messages joined together; the result
                // is only logged.
                if (db_success == 1) {
                    Log.d("File info inserted!", json.toString());
                    finish();
                    return file_message + db_message;
                } else {
                    Log.d("Database Failure!", json.getString("db_message"));
                    return file_message + db_message;
                }


            } catch (JSONException e) {
                // JSON error
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                // encoding error
                e1.printStackTrace();
            }

            // Reached only after a JSON or encoding error, so the logged result is null.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("Server", "Response from server: " + result);
            super.onPostExecute(result);
        }

    }
}
