/*
 * Handles three image commands, chosen by the message "id": GET_IMAGE_INFO, RESIZE_IMAGE and
 * ROTATE_IMAGE. Each reads its options from the "param" object and resolves every path with
 * FileUtil.resolvePath. Info reads image bounds without decoding pixels, adds the file size and,
 * for JPEG extensions, GPS and orientation from EXIF. Resize re-encodes each image, then scales it
 * to a fixed size or shrinks it in 20% steps until it fits a byte limit, copying EXIF after each
 * rewrite. Rotate turns the pixels upright from the source EXIF, applies the requested orientation
 * and writes a JPEG tagged with it. callbackName, showProgress, mirrored and transposed are
 * instance state shared across calls.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlugin extends BMCPlugin {
    /**
     * Holds the last "param" object so the error path in executeRequest can build its error
     * response from it.
     */
    JSONObject params;
    JSONObject defaults = new JSONObject();
    /**
     * Each command sets this from its "callback" option; a request without one reuses the previous
     * value, or an empty string if none was ever set.
     */
    String callbackName = "";
    /**
     * Only RESIZE_IMAGE's "progress" option changes this, and the value persists, so it also
     * governs the dialog for later rotations.
     */
    boolean showProgress = true;

    // Rotate
    boolean mirrored = false;
    /**
     * rotationForOrientation sets mirrored and transposed, and applyOrientation reads them;
     * rotateImage clears both between the source step and the requested step.
     */
    boolean transposed = false;

    /**
     * A message without "param", or with an unknown id, delivers an empty JSON object to the
     * callback. Any exception that escapes a handler, such as a JSON error or an IOException
     * rethrown by resize, goes to the "error" channel instead.
     */
    @Override
    protected void executeRequest(JSONObject message) {
        try {
            final String cmd = message.getString("id");
            JSONObject ret = new JSONObject();
            JSONArray retArray = new JSONArray();
            if (message.has("param")) {
                params = message.getJSONObject("param");
                if (cmd.equals("GET_IMAGE_INFO")) {
                    retArray = getImageInfo(params);
                    ret.put("result", true);
                    ret.put("list", retArray);
                } else if (cmd.equals("RESIZE_IMAGE")) { // Resize
                    retArray = resizeImages(params);
                    ret.put("result", true);
                    ret.put("list", retArray);
                } else if (cmd.equals("ROTATE_IMAGE")) { // Rotate
                    // Rotate shows the dialog here, but resize shows it inside resizeImages once
                    // its options have been parsed.
                    showProgressDialog();
                    ret = rotateImage(params);
                    dismissProgressDialog();
                }
            }
            callback.deliver("callback", callbackName, ret);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // This is safe to call when no dialog was shown, because it only posts work when
                // showProgress is true.
                dismissProgressDialog();
                final JSONObject error = AppUtils
                        .buildErrorResponse(params, e.getMessage());
                callback.deliver("error", "", error);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Orientation is an EXIF orientation code from 1 to 8, given as a string, and defaults to 1
     * (normal). The result is {result, path}. An IOException gives result false and an empty path;
     * other exceptions propagate to executeRequest.
     */
    private JSONObject rotateImage(JSONObject message) throws JSONException {
        JSONObject ret = new JSONObject();

        String source_path_type = "";
        String source_path = "";
        String targetPathType = "";
        String targetPath = "";
        int orientation = 1;

        if (message.has("callback"))
            callbackName = message.getString("callback");
        if (message.has("source_path_type"))
            source_path_type = message.getString("source_path_type");
        if (message.has("source_path"))
            source_path = message.getString("source_path");
        if (message.has("target_path_type"))
            targetPathType = message.getString("target_path_type");
        if (message.has("target_path"))
            targetPath = message.getString("target_path");
        if (message.has("orientation"))
            orientation = Integer.parseInt(message
                    .getString("orientation"));

        String sourcePath = FileUtil.resolvePath(source_path_type, source_path);
        targetPath = FileUtil.resolvePath(targetPathType, targetPath);
        try {
            // The source EXIF is read before anything is written, so its original tags can be
            // copied onto the output later.
            ExifInterface exif = new ExifInterface(sourcePath);
            int origin_orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Read image
            Bitmap src = BitmapFactory.decodeFile(sourcePath);
            // Rotate image upright according to its original EXIF orientation
            int angle = rotationForOrientation(origin_orientation);
            // Example: a source tagged 6 (ROTATE_90) gives an angle of 90, so the pixels are
            // turned 90 degrees clockwise and become upright.
            Bitmap result = rotateBitmap(src, angle);
            // A source stored mirrored is mirrored back here, so its flags don't reach the new orientation
            if (mirrored || transposed)
                result = applyOrientation(result, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
            // Both flags are cleared so that the second call below sets them only from the
            // requested orientation.
            mirrored = transposed = false;
            // Apply orientation
            angle = rotationForOrientation(orientation);
            if (angle != 0) {
                // Example: a requested code of 6 gives 90, so 270 is applied. The stored pixels
                // lie a quarter turn counter-clockwise, and a viewer honouring tag 6 turns them
                // back upright.
                angle = 360 - angle; // Clockwise to Counter clockwise
                result = rotateBitmap(result, angle);
            }

            // Codes 2 and 4 always flip left-right and codes 5 and 7 always flip top-bottom. Codes
            // 1, 3, 6 and 8 flip only when the flags set by the previous line demand it.
            result = applyOrientation(result, orientation);

            // Takes the directory part up to and including the last "/". When there is no "/",
            // lastIndexOf returns -1 and the prefix is empty.
            File targetDir = new File(targetPath.substring(0,
                    targetPath.lastIndexOf("/") + 1));
            if (!targetDir.exists())
                targetDir.mkdirs();

            FileOutputStream out = new FileOutputStream(targetPath);
            // The output is always JPEG at quality 100, whatever the target file's extension.
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            result.recycle();
            out.close();

            // Copy the attribute(include EXIF) to the new file
            ExifInterface exif2 = new ExifInterface(targetPath);
            // Width and length are not copied, so the new file keeps its own dimensions; the
            // orientation tag is then overwritten with the requested code.
            copyExifAttributes(exif, exif2);
            exif2.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(orientation));
            exif2.saveAttributes();

            // Registers the written file with the media scanner; the completion listener does
            // nothing.
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{targetPath},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            ret.put("result", true);
            ret.put("path", targetPath);
        } catch (IOException e) {
            e.printStackTrace();
            ret.put("result", false);
            ret.put("path", "");
        }
        return ret;
    }

    /**
     * "flip" mirrors left-right (scale -1,1) and "tran" mirrors top-bottom (scale 1,-1). "none"
     * keeps the identity matrix, and createBitmap can then return the input itself, hence the
     * identity check before recycling. Codes outside 1 to 8 stay "none". A null bitmap is returned
     * as is, and on OutOfMemoryError the input is returned unflipped.
     */
    private Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        String flipMode = "none"; // none, flip, tran
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
                // mirrored is true here only if rotationForOrientation just handled code 2 or 4.
                if (mirrored) {
                    flipMode = "flip";
                }
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                flipMode = "flip";
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                flipMode = "tran";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                if (transposed) {
                    flipMode = "tran";
                }
                break;
        }

        if (bitmap != null) {
            Matrix matrix = new Matrix();
            if (flipMode.equals("flip")) {
                matrix.setScale(-1, 1);
            } else if (flipMode.equals("tran")) {
                matrix.setScale(1, -1);
            }

            try {
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                if (bitmap != bmp) {
                    bitmap.recycle();
                    bitmap = bmp;
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return bitmap;
    }

    /**
     * Copies all possible EXIF tags from the given `source` ExifInterface instance to the given `destination`.
     *
     * @param source:      old exif.
     * @param destination: new exif.
     */
    private void copyExifAttributes(ExifInterface source, ExifInterface destination) {
        // getFields lists public fields, and the TAG_ prefix picks out the static tag-name
        // constants this platform version defines. field.get(null) reads each static value; a
        // field that cannot be read or cast to String is logged and skipped.
        final Field[] fields = ExifInterface.class.getFields();
        for (Field field : fields) {
            if (field.getName().startsWith("TAG_")) {
                final String tag;
                try {
                    tag = (String) field.get(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (tag == null || tag.equals(ExifInterface.TAG_IMAGE_LENGTH)
                        || tag.equals(ExifInterface.TAG_IMAGE_WIDTH))
                    continue; // Width & Height already rotated
                // A tag missing from the source returns null and is left untouched on the
                // destination.
                String value = source.getAttribute(tag);
                if (value != null) {
                    destination.setAttribute(tag, value);
                }
            }
        }
    }

    /**
     * Maps an EXIF code to clockwise degrees. As a side effect it sets mirrored for 2 and 4 and
     * transposed for 5 and 7, and it never clears either flag. Codes 5, 4 and 7 fall through to
     * share the angle of 6, 3 and 8. Unknown codes return 0.
     */
    private int rotationForOrientation(int orientation) {
        int angle = 0;
        switch (orientation) {
            // Rotate 90 degree
            case ExifInterface.ORIENTATION_TRANSPOSE:
                transposed = true;
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            // Mirror without rotation
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mirrored = true;
                break;
            // Rotate 180 degree
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mirrored = true;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            // Rotate 270 degree
            case ExifInterface.ORIENTATION_TRANSVERSE:
                transposed = true;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                angle = 0;
            default:
                break;
        }
        return angle;
    }

    /**
     * Rotates about the bitmap's centre. createBitmap sizes the output to the rotated bounds, so
     * 90 and 270 swap width and height: a 4000x3000 image becomes 3000x4000. An angle of 0, a null
     * bitmap or an OutOfMemoryError returns the input unchanged.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        if (angle != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            try {
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap != bmp) {
                    bitmap.recycle();
                    bitmap = bmp;
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return bitmap;
    }

    // ########################################################
    // Get Image Info
    // ########################################################

    private JSONArray getImageInfo(JSONObject message) throws JSONException {
        // Each entry of "file_path" yields {path, detail, index, file_size, result}, where detail
        // carries width, height and, for JPEGs, latitude, longitude and orientation.
        JSONArray array = new JSONArray();
        JSONArray retArray = new JSONArray();
        if (message.has("callback"))
            callbackName = message.getString("callback");
        if (message.has("file_path"))
            array = message.getJSONArray("file_path");

        for (int i = 0; i < array.length(); i++) {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // Only the bounds are decoded and no pixels are allocated. A file that cannot be
            // decoded reports -1 for outWidth and outHeight.
            bfo.inJustDecodeBounds = true;
            String source_path_type = "";
            String source_path = "";
            String _index = "";
            JSONObject path = array.getJSONObject(i);
            if (path.has("source_path_type"))
                source_path_type = path.getString("source_path_type");
            if (path.has("source_path"))
                source_path = path.getString("source_path");
            if (path.has("index"))
                _index = path.getString("index");
            String sourcePath = FileUtil.resolvePath(source_path_type, source_path);

            JSONObject detail = new JSONObject();
            JSONObject obj = new JSONObject();
            // The entry is built before the try, so a failing file still reports its path and
            // index.
            obj.put("path", sourcePath);
            obj.put("detail", detail);
            obj.put("index", _index);

            try {
                BitmapFactory.decodeFile(sourcePath, bfo);
                int imgWidth = bfo.outWidth;
                int imgHeight = bfo.outHeight;
                detail.put("width", imgWidth);
                detail.put("height", imgHeight);
                File file = new File(sourcePath);
                String FileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                long fileSize = 0;
                if (file.exists()) {
                    fileSize = file.length();
                }
                obj.put("file_size", fileSize);

                // Only these JPEG extensions read EXIF. Other types still get result true, with
                // just width, height and file size.
                if (FileExtension.equalsIgnoreCase("jpg")
                        || FileExtension.equalsIgnoreCase("jpeg")
                        || FileExtension.equalsIgnoreCase("jpe")
                        || FileExtension.equalsIgnoreCase("jfif")
                        || FileExtension.equalsIgnoreCase("jif")) {
                    ExifInterface exif = new ExifInterface(sourcePath);
                    String latRef = exif.getAttribute("GPSLatitudeRef");
                    String lonRef = exif.getAttribute("GPSLongitudeRef");
                    // The latitude and longitude values
                    double latitude = 0;
                    double longitude = 0;

                    // Convert the latitude to a double
                    if ((latRef != null) && (latRef.equals("N")))
                        latitude = parseGpsCoordinate(exif.getAttribute("GPSLatitude"));
                    else if ((latRef != null) && (latRef.equals("S")))
                        latitude = 0 - parseGpsCoordinate(exif.getAttribute("GPSLatitude"));

                    // Convert the longitude to a double
                    if ((lonRef != null) && (lonRef.equals("E")))
                        longitude = parseGpsCoordinate(exif.getAttribute("GPSLongitude"));
                    else if ((lonRef != null) && (lonRef.equals("W")))
                        longitude = 0 - parseGpsCoordinate(exif.getAttribute("GPSLongitude"));

                    detail.put("latitude", latitude);
                    detail.put("longitude", longitude);
                    // A file without an orientation tag gets no "orientation" key, because
                    // JSONObject.put with a null value removes the key.
                    detail.put("orientation",
                            exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                    obj.put("result", true);
                } else {
                    obj.put("result", true);
                }

                retArray.put(obj);
            } catch (Exception e) {
                obj.put("result", false);
                retArray.put(obj);
                e.printStackTrace();
            }
        }

        return retArray;
    }

    // ########################################################
    // Resize
    // ########################################################

    private JSONArray resizeImages(JSONObject message) throws Exception {
        // Shared options are parsed once and applied to every "image_paths" entry, giving
        // {origin_path, target_path} for each. The first exception from resizeImage ends the whole
        // batch, and executeRequest's error path then dismisses the dialog.
        JSONArray image_paths = new JSONArray();
        String targetPath = "";
        String targetPathType = "";
        JSONArray retArray = new JSONArray();
        if (message.has("callback"))
            callbackName = message.getString("callback");
        if (message.has("image_paths"))
            image_paths = message.getJSONArray("image_paths");

        boolean copy_flag = false;
        if (message.has("copy_flag"))
            copy_flag = message.getBoolean("copy_flag");

        if (message.has("progress"))
            showProgress = message.getBoolean("progress");

        // Width and height accept a number or a numeric string. An absent or empty value stays 0,
        // which disables fixed-size scaling.
        int width = 0;
        if (message.has("width")) {
            Object wType = message.get("width");
            if (wType instanceof Double) {
                width = (int) message.getDouble("width");
            } else if (wType instanceof Integer) {
                width = message.getInt("width");
            } else if (wType instanceof String) {
                if (!message.getString("width").equals(""))
                    width = Integer.parseInt(message.getString("width"));
            }
        }

        int height = 0;
        if (message.has("height")) {
            Object hType = message.get("height");
            if (hType instanceof Double) {
                height = (int) message.getDouble("height");
            } else if (hType instanceof Integer) {
                height = message.getInt("height");
            } else if (hType instanceof String) {
                if (!message.getString("height").equals(""))
                    height = Integer.parseInt(message.getString("height"));
            }
        }

        int image_quality = 100;
        if (message.has("compress_rate")) {
            Object image_qualityType = message.get("compress_rate");
            if (image_qualityType instanceof Double) {
                // A double is read as a fraction, so 0.8 becomes 80; an integer or string is read
                // as a percentage already, so 80 stays 80 and 1 means quality 1.
                image_quality = (int) (message.getDouble("compress_rate") * 100);
            } else if (image_qualityType instanceof Integer) {
                image_quality = message.getInt("compress_rate");
            } else if (image_qualityType instanceof String) {
                if (!message.getString("compress_rate").equals(""))
                    image_quality = Integer.parseInt(message.getString("compress_rate"));
            }
        }

        // file_size is a byte limit, and 0 means no limit. A value parsed as a Double matches no
        // branch and also leaves 0.
        long maxlength = 0;
        if (message.has("file_size")) {
            Object maxlengthType = message.get("file_size");
            if (maxlengthType instanceof Long) {
                maxlength = message.getLong("file_size");
            } else if (maxlengthType instanceof Integer) {
                maxlength = message.getInt("file_size");
            } else if (maxlengthType instanceof String) {
                if (!message.getString("file_size").equals(""))
                    maxlength = Long.parseLong(message.getString("file_size"));
            }
        }

        if (message.has("target_path_type"))
            targetPathType = message.getString("target_path_type");
        if (message.has("target_path"))
            targetPath = message.getString("target_path");

        targetPath = FileUtil.resolvePath(targetPathType, targetPath);
        // One dialog covers the whole batch.
        showProgressDialog();
        for (int i = 0; i < image_paths.length(); i++) {
            String sourcePath = "";
            String sourcePathType = "";
            JSONObject path = image_paths.getJSONObject(i);
            if (path.has("source_path_type"))
                sourcePathType = path.getString("source_path_type");
            if (path.has("source_path"))
                sourcePath = path.getString("source_path");
            sourcePath = FileUtil.resolvePath(sourcePathType, sourcePath);

            String target = resizeImage(copy_flag, sourcePath, targetPath, width, height, image_quality, maxlength);
            JSONObject retObj = new JSONObject();
            retObj.put("origin_path", sourcePath);
            retObj.put("target_path", target);
            retArray.put(retObj);
        }
        dismissProgressDialog();
        return retArray;
    }

    private String resizeImage(boolean copy_flag, String sourcePath, String targetPath, int width, int height, int image_quality,
                               long maxlength) throws Exception {
        // newPath defaults to the source, so without copy_flag the source file is rewritten in
        // place. With copy_flag the output is <target>/<title>_resize<ext>.
        String newPath = sourcePath;
        String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1,
                sourcePath.length());
        try {
            // A file name with no "." makes lastIndexOf return -1. The substring call then throws,
            // and the catch below logs and rethrows it.
            int strLen = fileName.lastIndexOf(".");
            String fileTitle = fileName.substring(0, strLen);
            String fileExt = fileName.substring(strLen, fileName.length());
            // Only a ".png" extension (in any case) keeps PNG; every other extension is encoded as
            // JPEG.
            Bitmap.CompressFormat format = 
                    (fileExt.toLowerCase().equals(".png"))?
                            Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            
            if (copy_flag) {
                File f = new File(targetPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                newPath = targetPath + "/" + fileTitle + "_resize" + fileExt;
            }
            
            // The orientation is read from the source before compressImage can overwrite that same
            // file in place.
            ExifInterface exif = new ExifInterface(sourcePath);
            int origin_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Re-encode the image at the requested quality first
            if (compressImage(sourcePath, newPath, format, image_quality)) {
                File temp = new File(newPath);
                long tempMaxlength = 0;
                if (temp.exists()){
                    tempMaxlength = temp.length();
                }

                // The fixed-size branch runs only when both dimensions are positive and no byte
                // limit is set. The aspect ratio is not kept: 4000x3000 asked for 800x800 becomes
                // 800x800.
                if ((height > 0) && (width > 0) && (maxlength <= 0)) {
                    Bitmap result = BitmapFactory.decodeFile(newPath);
                    result = Bitmap.createScaledBitmap(result, width, height, true);
            
                    FileOutputStream out = new FileOutputStream(newPath);
                    result.compress(format, image_quality, out);
                    result.recycle();
                    out.close();
                    
                    // Copy the attribute(include EXIF) to the new file
                    ExifInterface exif2 = new ExifInterface(newPath);
                    copyExifAttributes(exif, exif2);
                    
                    // copyExifAttributes has already copied the source orientation, so this writes
                    // the same code read at the start.
                    exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + origin_orientation);
                    exif2.saveAttributes();
                } else if (maxlength > 0 && tempMaxlength > maxlength) {
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bfo.inScaled = false;
                    Bitmap result = BitmapFactory.decodeFile(newPath, bfo);
                    float m_width = 0;
                    float m_height = 0;
                    // Each pass decodes the current file and scales it to 80% per side, then
                    // writes it and measures it again. Example: 4000x3000 becomes 3200x2400, then
                    // 2560x1920, and so on until the length is at or below maxlength.
                    while (tempMaxlength > maxlength) {
                        Bitmap bitmap = BitmapFactory.decodeFile(newPath, bfo);
                        // A full decode fills outWidth and outHeight too, so these hold the
                        // current file's dimensions before the 0.8 factor.
                        m_width = bfo.outWidth;
                        m_height = bfo.outHeight;

                        m_width = (float) (m_width * 0.8);
                        m_height = (float) (m_height * 0.8);
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) m_width, (int) m_height, true);
                        FileOutputStream out = new FileOutputStream(newPath);
                        bitmap.compress(format, image_quality, out);
                        bitmap.recycle();
                        out.close();
                        
                        // Copy the attribute(include EXIF) to the new file
                        ExifInterface exif2 = new ExifInterface(newPath);
                        copyExifAttributes(exif, exif2);

                        exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + origin_orientation);
                        exif2.saveAttributes();

                        File newFile = new File(newPath);
                        if (newFile.exists()) {
                            tempMaxlength = newFile.length();
                        }

                    }

                    // result was decoded once before the loop, at the post-compression size. Here
                    // it is scaled straight to the last computed dimensions and written over the
                    // file, and the resulting length is not measured again.
                    result = Bitmap.createScaledBitmap(result, (int) m_width, (int) m_height, true);
                    FileOutputStream out = new FileOutputStream(newPath);
                    result.compress(format, image_quality, out);
                    result.recycle();
                    out.close();
                    
                    // Copy the attribute(include EXIF) to the new file
                    ExifInterface exif2 = new ExifInterface(newPath);
                    copyExifAttributes(exif, exif2);

                    exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + origin_orientation);
                    exif2.saveAttributes();
                }
            } else {
                // Copy the attribute(include EXIF) to the new file
                ExifInterface exif2 = new ExifInterface(newPath);
                // Reached when compressImage returns false, for example when the source cannot be
                // decoded. Nothing was written, so without copy_flag this only rewrites the
                // source's own EXIF.
                copyExifAttributes(exif, exif2);

                exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + origin_orientation);
                exif2.saveAttributes();
            }
            
            MediaScannerConnection.scanFile(getActivity(),new String[] { newPath }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            // Both catches log and rethrow the same exception, which ends the batch in
            // resizeImages.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return newPath;
    }

    private boolean compressImage(String sourcePath, String newPath, Bitmap.CompressFormat format, int image_quality) {
        // Decodes at full size as ARGB_8888 without density scaling, then writes the given format
        // and quality. Only the orientation tag is set on the new file. When neither scaling
        // branch in resizeImage runs, that tag is the only EXIF the output carries. Returns what
        // compress returned; any exception is logged and yields false.
        boolean ret = false;
        try {
            ExifInterface exif = new ExifInterface(sourcePath);
            int origin_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bfo.inScaled = false;
            Bitmap result = BitmapFactory.decodeFile(sourcePath, bfo);
            if (result == null)
                return ret; // not a picture it can read: nothing is written (newPath may be the source itself)
            FileOutputStream out = new FileOutputStream(newPath);
            ret = result.compress(format, image_quality, out);
            result.recycle();
            out.close();
            ExifInterface exif2 = new ExifInterface(newPath);
            exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + origin_orientation);
            exif2.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Expects three comma-separated rationals for degrees, minutes and seconds. Example:
     * "40/1,26/1,4632/100" gives 40 + 26/60 + 46.32/3600, about 40.4462. A null input or fewer
     * than three parts throws, which getImageInfo's per-entry catch turns into result false.
     */
    private double parseGpsCoordinate(String coordinate) {
        // Separates the different components of the coordinates
        String[] coordinateParts = coordinate.split(",", 3);
        // Retrieves the degree part and calculates the value
        String degreePart = coordinateParts[0];
        String[] degreeParts = degreePart.split("/", 2);
        Double degree = new Double(degreeParts[0]).doubleValue() / new Double(degreeParts[1]).doubleValue();
        // Retrieves the minute part and calculates the value
        String minutePart = coordinateParts[1];
        String[] minuteParts = minutePart.split("/", 2);
        Double minute = new Double(minuteParts[0]).doubleValue() / new Double(minuteParts[1]).doubleValue();
        // Retrieves the second part and calculates the value
        String secondPart = coordinateParts[2];
        String[] secondParts = secondPart.split("/", 2);
        Double second = new Double(secondParts[0]).doubleValue() / new Double(secondParts[1]).doubleValue();
        // The sum passes through float, so only about seven significant digits survive.
        return new Float(degree + (minute / 60) + (second / 3600)).floatValue();
    }

    /**
     * The work is posted to handler, so the dialog appears after this method returns.
     * getAlertDialog must return a ProgressDialog for the cast to succeed, and the message text is
     * looked up by the resource name "txt_image_converting".
     */
    private void showProgressDialog() throws JSONException {
        if (showProgress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getAlertDialog() != null) {
                        getAlertDialog().setTitle("");
                        String message = getActivity().getString(
                                ResourceUtil.getStringId(getActivity(),
                                        "txt_image_converting"));
                        ((ProgressDialog) getAlertDialog()).setMessage(message);
                        getAlertDialog().show();
                    }
                }
            });
        }

    }

    /**
     * Posted to the same handler as the show, so a dismiss queued after a show runs after it.
     */
    private void dismissProgressDialog() throws JSONException {
        if (showProgress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getAlertDialog() != null) {
                        getAlertDialog().dismiss();
                    }
                }
            });
        }
    }

}
